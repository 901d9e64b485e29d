package com.melsanor.util;

import com.melsanor.core.WIN_INIENTRY;

/**
 * Hold and manage all settings related to Java memory settings.
 */
public class MemoryDisplaySettings {

  // Public constants.
  public static final int MEGABYTE = 1024 * 1024;

  // Public members.
  public static int tileCount = 0;

  // Private variables.
  private static int MIN_LIMIT = MEGABYTE;
  /**
   * The 10 MB default is used both at first load and in place of any stored limit below 1 MB.
   */
  private static int DEFAULT_LIMIT = 10 * MEGABYTE;

  public static int limit = DEFAULT_LIMIT;
  public static boolean minimum = true;
  public static double rate = .5;
  public static int stacks = 5;
  public static int tiles = 9;
  public static final int DEFAULT_UNUSED = 6;

  // Place where to keep max memory value
  public static long maxMemoryCache = -1;

  // CIM Ini file key strings.
  public static final String SECTION_KEY = "DisplayMemory";
  public static final String LIMIT_KEY = "LIMIT";
  public static final String MINIMUM_KEY = "MINIMUM";
  public static final String RATE_KEY = "RATE";
  public static final String STACKS_KEY = "STACKS";
  public static final String TILES_KEY = "TILES";

  /**
   * Return the amount of RAM currently available for use in bytes
   * 
   * @return the available memory in bytes
   */
  public static long getAvailableMemory() {
    Runtime r = Runtime.getRuntime();
    long total = r.totalMemory();
    long free = r.freeMemory();
    long max = getMaxMemory();
    // Memory that can still be claimed is the heap growth left, max - total, plus free space in
    // the current heap, for example 512 - 256 + 40 = 296 MB.
    long available = max + free - total;
    return available;
  }

  /**
   * Return the max memory in bytes.
   * 
   * @return the max memory in bytes
   */
  public static long getMaxMemory() {
    if(maxMemoryCache == -1)
      maxMemoryCache = Runtime.getRuntime().maxMemory();
    return maxMemoryCache;
  }

  public static WIN_INIENTRY[] getIniEntries() {
    WIN_INIENTRY[] entries = new WIN_INIENTRY[5];
    entries[0] = new WIN_INIENTRY(SECTION_KEY, LIMIT_KEY, Integer.toString(limit));
    entries[1] = new WIN_INIENTRY(SECTION_KEY, MINIMUM_KEY, new Boolean(minimum).toString());
    entries[2] = new WIN_INIENTRY(SECTION_KEY, RATE_KEY, Profile.formatDouble(rate));
    entries[3] = new WIN_INIENTRY(SECTION_KEY, STACKS_KEY, Integer.toString(stacks));
    entries[4] = new WIN_INIENTRY(SECTION_KEY, TILES_KEY, Integer.toString(tiles));
    return entries;
  }

  public static void loadSettings(Profile profile) {
    limit = profile.getInteger(SECTION_KEY, LIMIT_KEY, limit);
    if(limit < MIN_LIMIT) limit = DEFAULT_LIMIT;
    minimum = profile.getBoolean(SECTION_KEY, MINIMUM_KEY, minimum);
    rate = profile.getDouble(SECTION_KEY, RATE_KEY, rate);
    stacks = profile.getInteger(SECTION_KEY, STACKS_KEY, stacks);
    int tiles_ = profile.getInteger(SECTION_KEY, TILES_KEY, tiles);
    // A stored tile count of 1 or less is ignored and the current value is kept, whereas a bad
    // limit is reset to the default.
    if(tiles_ > 1) tiles = tiles_;
  }

}
