/*
 * The four states a dependency rebuild can report: active, inactive, started or stopped.
 */
package com.esri.gw.data;

public enum GWDependenciesRebuildStateType {
  ACTIVE, INACTIVE, STARTED, STOPPED;
}
