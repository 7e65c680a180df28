/*
 * ProviderHiveInfo subtype that adds no fields or methods of its own.
 */
package com.esri.gw.data.hive;

public class AmazonHiveInfo extends ProviderHiveInfo {
  private static final long serialVersionUID = 1L;

}
