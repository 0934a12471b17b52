/*
 * Gathers eight raw resource ids as constants in one final class, one for each count from two
 * through nine; each constant copies the matching R.raw id.
 */
package com.renmeren.crossfade;

import com.renmeren.crossfade.basic.R;

// Resource ids of the templates, by photo count.
public final class TemplateIds {
  public static final int templates_2 = R.raw.templates_2;
  public static final int templates_3 = R.raw.templates_3;
  public static final int templates_4 = R.raw.templates_4;
  public static final int templates_5 = R.raw.templates_5;
  public static final int templates_6 = R.raw.templates_6;
  public static final int templates_7 = R.raw.templates_7;
  public static final int templates_8 = R.raw.templates_8;
  public static final int templates_9 = R.raw.templates_9;
}
