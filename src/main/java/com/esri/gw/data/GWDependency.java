/*
 * An immutable pair of dependency ends. Because the constructor is private, the only way to build
 * one is newDependency.
 */
package com.esri.gw.data;

import java.io.Serializable;

/**
 * A dependency of one item on another item or url.
 */
public class GWDependency implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * Both ends are final and stored as given, and null is not rejected.
   */
  private final GWDependencyItem from;
  private final GWDependencyItem to;

  private GWDependency(GWDependencyItem from, GWDependencyItem to) {
    this.from = from;
    this.to = to;
  }

  public GWDependencyItem getFrom() {
    return from;
  }

  public GWDependencyItem getTo() {
    return to;
  }

  public static GWDependency newDependency(GWDependencyItem from, GWDependencyItem to) {
    return new GWDependency(from, to);
  }
}
