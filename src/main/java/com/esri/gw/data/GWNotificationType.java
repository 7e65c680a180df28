/*
 * Notification kinds, one for each create method in GWNotification.
 */
package com.esri.gw.data;

public enum GWNotificationType {
  group_join, group_application_accepted, group_application_declined, user_invite, user_invitation_accepted,
  user_invitation_declined;
}
