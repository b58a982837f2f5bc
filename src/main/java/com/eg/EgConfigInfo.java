package com.eg;

/**
 * The configuration of one eG component, such as "agent".
 */
public class EgConfigInfo {
  private String component = null;

  /**
   * The name is stored as given; null is not rejected.
   */
  public EgConfigInfo(String component)
  {
    this.component = component;
  }
}
