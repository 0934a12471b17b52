package com.renmeren.crossfade;

// Resource ids of the templates, by photo count.
public final class TemplateIds {
  public static final int templates_2 = 2131623936;
  public static final int templates_3 = 2131623937;
  public static final int templates_4 = 2131623938;
  public static final int templates_5 = 2131623939;
  public static final int templates_6 = 2131623940;
  public static final int templates_7 = 2131623941;
  public static final int templates_8 = 2131623942;
  public static final int templates_9 = 2131623943;
}
