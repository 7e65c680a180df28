package com.esri.gw.data;

import java.io.Serializable;

/**
 * One end of a dependency: an item named by its id, or a resource named by its url.
 */
public class GWDependencyItem implements Serializable {
  private static final long serialVersionUID = 1L;
  private final Type type;
  private final String value;

  public enum Type { id, url }

  private GWDependencyItem(Type type, String value) {
    this.type = type;
    this.value = value;
  }

  public Type getType() {
    return type;
  }

  public String getValue() {
    return value;
  }

  public static GWDependencyItem newIdItemType(String id) {
    return new GWDependencyItem(Type.id, id);
  }

  public static GWDependencyItem newUrlItemType(String url) {
    return new GWDependencyItem(Type.url, url);
  }
}
