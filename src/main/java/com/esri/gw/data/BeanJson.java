package com.esri.gw.data;

import com.esri.gw.util.GWUtil;
import com.esri.gw.util.json.JSONObject;

import java.lang.reflect.Method;
import java.util.Date;

/**
 * The JSON form of a data object: one member for each of its getters, named after the getter;
 * its dates as milliseconds, like the other JSON forms of this package.
 */
final class BeanJson {

  private BeanJson() {
  }

  static JSONObject of(Object bean) {
    JSONObject json = new JSONObject(new org.json.JSONObject(bean).toMap());
    for (Method getter : bean.getClass().getMethods()) {
      String name = getter.getName();
      if (getter.getParameterCount() == 0 && Date.class.isAssignableFrom(getter.getReturnType())
          && name.startsWith("get") && name.length() > 3) {
        try {
          Date date = (Date) getter.invoke(bean);
          if (date != null) {
            json.put(Character.toLowerCase(name.charAt(3)) + name.substring(4), GWUtil.datemillis(date));
          }
        } catch (ReflectiveOperationException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    return json;
  }
}
