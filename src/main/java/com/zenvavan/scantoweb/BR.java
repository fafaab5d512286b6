package com.zenvavan.scantoweb;

/**
 * A convenient access to layout variable IDs.
 */
public class BR {

  /**
   * _all is ID 0, the data binding ID that stands for every variable at once.
   */
  public static final int _all = 0;

}
