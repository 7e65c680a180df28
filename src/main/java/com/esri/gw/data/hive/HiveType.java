package com.esri.gw.data.hive;

public enum HiveType {
  ;

  /** The value that stands for this type in the database. */
  public String getDbValue() {
    return name();
  }
}
