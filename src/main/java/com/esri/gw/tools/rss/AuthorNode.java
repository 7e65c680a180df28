/*
 * Reads an author element in one of two shapes: its own trimmed text, or child elements read by
 * NameNode and EmailNode. While a child is active, every start and end event goes to that child.
 * When the child reports its tag closed, its value is copied into name or email and the child is
 * dropped.
 */
package com.esri.gw.tools.rss;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AuthorNode extends Node
{
  String author = "";
  String name = "";
  String email = "";

  private static final String[] tagNames = { "", "", "", "" };

  /** The author's text (RSS), or the name and e-mail of its child tags (Atom). */
  public String getAuthorAndEmail()
  {
    // Child values win: if a name or an email was read, the plain text is ignored. For example,
    // name "N" with an empty email gives "N", and both give "N E".
    if (this.name.isEmpty() && this.email.isEmpty()) {
      return this.author;
    }
    return (this.name + " " + this.email).trim();
  }

  @Override
  public void startElement(String strName, Attributes attr) throws SAXException
  {
    if (strName.equalsIgnoreCase(tagNames[0]) && isTagClosed() && this.child == null)
    {
      // All three values are cleared for each new author element, so text from an earlier one
      // cannot leak in.
      this.author = "";
      this.name = "";
      this.email = "";
      OpenTag();
      return;
    }
    // Only one child exists at a time; while it is active, a start tag for the other child goes to
    // it as well.
    if (this.child == null) {
      if (strName.equalsIgnoreCase(tagNames[2])) {
        this.child = new NameNode();
      } else if (strName.equalsIgnoreCase(tagNames[3])) {
        this.child = new EmailNode();
      }
    }
    if (this.child != null) {
      this.child.startElement(strName, attr);
    }
  }

  @Override
  public void endElement(String strName) throws SAXException {
    if (this.child != null) {
      this.child.endElement(strName);
      if (this.child.isTagClosed()) {
        if (this.child instanceof NameNode) {
          this.name = ((NameNode) this.child).getName();
        }
        if (this.child instanceof EmailNode) {
          this.email = ((EmailNode) this.child).getEmail();
        }
        // Dropping the child here lets the next name or email start tag create a fresh node.
        this.child = null;
      }
      return;
    }
    // Reached only when no child is active; this keeps the last trimmed text seen.
    if (this.text != null) {
      this.author = this.text.toString().trim();
    }
    if (strName.equalsIgnoreCase(tagNames[1]) && isTagOpen())
      CloseTag();
  }
}
