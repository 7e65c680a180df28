/*
 * Notification target kinds; user is the only one defined.
 */
package com.esri.gw.data;

public enum GWNotificationTargetType {
  user;
}
