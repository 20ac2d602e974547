package com.soltania.live;

/**
 * Ids of the bindable properties; 0 means every property.
 */
public class BR {
  public static final int _all = 0;

  /**
   * Must match the index of the same name in DataBinderMapperImpl.BR_NAMES.
   */
  public static final int message = 1;
}
