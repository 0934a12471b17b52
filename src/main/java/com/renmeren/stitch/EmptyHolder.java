/*
 * Declares a package-private class with no members and no behaviour.
 */
package com.renmeren.stitch;

class EmptyHolder {
}
