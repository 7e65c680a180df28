/*
 * Two item kinds, file and url; name() returns these lower-case words.
 */
package com.esri.gw.data;

public enum GWItemType {
  file, url;
}
