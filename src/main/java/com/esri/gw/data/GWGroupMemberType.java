/*
 * Four membership roles with lower-case names: admin, member, none and owner.
 */
package com.esri.gw.data;

public enum GWGroupMemberType {
  admin, member, none, owner;
}
