/*
 * Collects dependencies in insertion order. getList returns the live list, and duplicates and null
 * entries are kept as added.
 */
package com.esri.gw.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GWItemDependencyList implements Serializable {
  private static final long serialVersionUID = 1L;

  private final List<GWDependency> list = new ArrayList<GWDependency>();

  public List<GWDependency> getList() {
    return list;
  }

  public void addDependency(GWDependency dependency) {
    list.add(dependency);
  }
}
