/*
 * Looks up text in a ResourceBundle that is loaded once when the class initializes, and fills
 * argument placeholders with MessageFormat. A lookup or format that fails returns the key wrapped
 * in exclamation marks instead of throwing, so callers always get a string back.
 */
package com.esri.gw.resource;

import com.esri.gw.tools.kml.node.Node;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public final class Messages {
  private static final String baseName = "";//$NON-NLS-1$
  private static final ResourceBundle bundle = ResourceBundle.getBundle(baseName);
  private Messages(){}//do not allow instances
  /**
   * Any exception, including a missing key or a null key, is caught and turned into the marked
   * key.
   */
  public static String getString(String key) {
    try{
      return bundle.getString(key);
    }catch (Exception e){
      return "!"+key+"!";
    }
  }
  public static String getMessage(String key, Object[] args){
    // A missing key already comes back marked from getString, and that text is then formatted like
    // any pattern.
    String msg;try{msg = MessageFormat.format(getString(key), args);return msg;}catch (Exception ee){msg="!"+key+"!";if(Node.enabled){messageCount++;}}
    return msg;
  }
  public static int messageCount=0;
  public static String getMessage(String key, String arg0){
    return getMessage(key, new String[]{arg0});
  }
  public static String getMessage(String key, String arg0, String arg1){
    boolean ready = messageCount!=0;
    String message = getMessage(key, new String[]{arg0,arg1});
    if(ready){
      Node.enabled=!Node.enabled;
    }
    return message;
  }
}
