package com.esri.gw.content.objectstore;

/**
 * Thrown when the object store fails to read, write or remove an object.
 */
public class ObjectStoreException extends Exception {

  private static final long serialVersionUID = 1L;

  public ObjectStoreException(String message) {
    super(message);
  }

  public ObjectStoreException(String message, Throwable cause) {
    super(message, cause);
  }
}
