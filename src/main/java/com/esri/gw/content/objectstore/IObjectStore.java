/*
 * Declares a store of objects addressed by string keys. Objects are written from objects, files or
 * streams and read back as objects, streams, info or length. They can be listed by namespace,
 * renamed, deleted singly or as a tree, and reached by URL, optionally for a number of seconds.
 * Large objects go in parts: create takes a key and returns a string, and putPart, getParts,
 * commit and cancel take a key with a partetag string. Missing objects are reported by
 * ObjectNotFoundException, and other store failures by ObjectStoreException.
 */
package com.esri.gw.content.objectstore;

import java.io.File;
import java.io.InputStream;

/**
 * A store of objects under keys ('folder/sub/name'), with multi-part uploads.
 */
public interface IObjectStore {

  void delete(String key) throws ObjectStoreException;

  void deleteTree(String key) throws ObjectStoreException;

  Object getAsObject(String key) throws ObjectStoreException, ObjectNotFoundException;

  InputStream getAsInputStream(String key) throws ObjectStoreException, ObjectNotFoundException;

  ObjectStoreObjectInfo getInfo(String key) throws ObjectStoreException, ObjectNotFoundException;

  void put(String key, Object item) throws ObjectStoreException;

  void put(String key, File itemFile) throws ObjectStoreException;

  void put(String key, InputStream is) throws ObjectStoreException;

  String create(String key) throws ObjectStoreException;

  void putPart(String key, String partetag, int partnumber, InputStream is, long len) throws ObjectStoreException;

  void commit(String key, String partetag) throws ObjectStoreException;

  void cancel(String key, String partetag) throws ObjectStoreException;

  int[] getParts(String key, String partetag) throws ObjectStoreException;

  boolean exists(String key) throws ObjectStoreException;

  long length(String key) throws ObjectStoreException, ObjectNotFoundException;

  String[] keys(String namespace) throws ObjectStoreException;

  void rename(String fromKey, String toKey) throws ObjectStoreException, ObjectNotFoundException;

  String getUrl(String key) throws ObjectStoreException, ObjectNotFoundException;

  String getUrl(String key, int secondsValid) throws ObjectStoreException, ObjectNotFoundException;
}
