/*
 * Empty class with no fields or methods; only its type exists.
 */
package com.renmeren.crossfade;

class EmptyMarker {
}
