/*
 * Checked exception that carries only a message, passed up to Exception.
 */
package com.esri.gw.index.elasticsearch;

class SearchException extends Exception {
  private static final long serialVersionUID = 1L;

  public SearchException(String error) {
    super(error);
  }
}
