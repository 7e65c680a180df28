/*
 * Builds a channel record from SAX parse events. A caller passes each start and end event to
 * startElement and endElement. This node either tracks its own open and closed state or hands the
 * event to one active child node. A recognised channel-level tag creates a matching child, which
 * receives every event until it reports itself closed. The child's text is then copied into one of
 * the string fields here, or an item child is appended to the list. Tag names are compared
 * case-insensitively against a static table built once at class load by an XOR routine.
 */
package com.esri.gw.tools.rss;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ChannelNode extends Node
{
  /**
   * Each channel value stays null until a child element of the matching kind closes. A repeated
   * element overwrites the earlier value, because each close calls the setter again.
   */
  String title;

  String language;

  String copyright;

  String publisher;

  String managingEditor;

  String webMaster;

  String pubDate;

  String lastBuildDate;

  String category;

  String generator;

  String docs;

  String cloud;

  String ttl;

  String image;

  String rating;

  String textInput;

  String skipHours;

  String skipDays;

  /**
   * Null until the first item closes or setItems is called; addItem creates the list lazily.
   */
  List<ItemNode> items;

  // XOR key applied cyclically to each character of the encoded tag names
  private static final int[] DECODE_KEY = { 101, 77, 60, 52, 105 };

  /**
   * Built once during class initialisation by decode. startElement and endElement pick entries by
   * position, so reordering this array changes which tag creates which child.
   */
  private static final String[] tagNames = {
    decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
  };

  /**
   * Each character is XORed with the key entry at its index modulo 5, so index 7 uses key entry 2
   * and the key repeats every five characters. Applying the same key a second time restores the
   * input. An empty input gives an empty result.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      chars[index] = (char) (chars[index] ^ DECODE_KEY[index % 5]);
    }
    // Interning returns the shared canonical instance of the decoded text.
    return new String(chars).intern();
  }

  /**
   * The getters and setters below only read or replace fields. endElement fills the fields through
   * these setters once a child closes.
   */
  public String getTitle()
  {
    return this.title; 
  }

  public void setTitle(String title) {
    this.title = title; 
  }

  public String getLanguage() {
    return this.language;
  }
  public void setLanguage(String language) {
    this.language = language;
  }
  public String getCopyright() {
    return this.copyright;
  }
  public void setCopyright(String copyright) {
    this.copyright = copyright;
  }

  public String getPublisher() {
    return this.publisher;
  }

  public void setPublisher(String newValue) {
    this.publisher = newValue;
  }

  public String getManagingEditor() {
    return this.managingEditor;
  }

  public void setManagingEditor(String newValue) {
    this.managingEditor = newValue;
  }

  public String getWebMaster() {
    return this.webMaster;
  }

  public void setWebMaster(String newValue) {
    this.webMaster = newValue;
  }

  public String getPubDate() {
    return this.pubDate;
  }

  public void setPubDate(String newValue) {
    this.pubDate = newValue;
  }

  public String getLastBuildDate() {
    return this.lastBuildDate;
  }

  public void setLastBuildDate(String newValue) {
    this.lastBuildDate = newValue;
  }

  public String getCategory() {
    return this.category;
  }

  public void setCategory(String newValue) {
    this.category = newValue;
  }

  public String getGenerator() {
    return this.generator;
  }

  public void setGenerator(String newValue) {
    this.generator = newValue;
  }

  public String getDocs() {
    return this.docs;
  }

  public void setDocs(String newValue) {
    this.docs = newValue;
  }

  public String getCloud() {
    return this.cloud;
  }

  public void setCloud(String newValue) {
    this.cloud = newValue;
  }

  public String getTtl() {
    return this.ttl;
  }

  public void setTtl(String newValue) {
    this.ttl = newValue;
  }

  public String getImage() {
    return this.image;
  }

  public void setImage(String newValue) {
    this.image = newValue;
  }

  public String getRating() {
    return this.rating;
  }

  public void setRating(String newValue) {
    this.rating = newValue;
  }

  public String getTextInput() {
    return this.textInput;
  }

  public void setTextInput(String newValue) {
    this.textInput = newValue;
  }

  public String getSkipHours() {
    return this.skipHours;
  }

  public void setSkipHours(String newValue) {
    this.skipHours = newValue;
  }

  public String getSkipDays() {
    return this.skipDays;
  }

  public void setSkipDays(String newValue) {
    this.skipDays = newValue;
  }

  /**
   * Returns the field's list reference itself, so changes made by the caller affect this node.
   * Returns null if no item has been added and setItems was never called.
   */
  public List<ItemNode> getItems() {
    return this.items;
  }

  public void setItems(List<ItemNode> newValue) {
    this.items = newValue;
  }

  /**
   * Items are appended in the order they close, so the list keeps document order.
   */
  public void addItem(ItemNode newValue)
  {
    // The list is created lazily, so a channel without items never allocates one.
    if (this.items == null) {
      this.items = new ArrayList<>();
    }
    this.items.add(newValue);
  }

  /**
   * This method does one of three things. It opens this node on its own tag. It forwards the event
   * to an already active child. Or it picks a new child from the tag name and then forwards the
   * start event to that child, so the child also sees its own opening tag.
   */
  @Override
  public void startElement(String tag, Attributes attributes) throws SAXException
  {
    // The node's own opening tag is accepted only while the node is closed and no child is active.
    // A matching tag that arrives while a child is active goes to the child instead.
    if ((tag.equalsIgnoreCase(tagNames[1])) && (isTagClosed()) && (this.child == null))
    {
      OpenTag();
    } else {
      // Keeping the existing child stops a nested start tag from replacing it. The nested tag
      // still reaches the child through the forwarding step at the end.
      if (this.child != null)
      {
        // an open child element receives the event below
      }
      else if (tag.equalsIgnoreCase(tagNames[7]))
      {
        // The checks below run in a fixed order, and the first tag that matches decides the child
        // type.
        this.child = new TitleNode();
      } else {
        if (tag.equalsIgnoreCase(tagNames[4]))
        {
          this.child = new LanguageNode();
        } else {
          if (tag.equalsIgnoreCase(tagNames[17]))
          {
            this.child = new CopyrightNode();
          } else {
            if (tag.equalsIgnoreCase(tagNames[2]))
            {
              this.child = new PublisherNode();
            } else {
              if (tag.equalsIgnoreCase(tagNames[11]))
              {
                this.child = new ManagingEditorNode();
              } else {
                if (tag.equalsIgnoreCase(tagNames[13]))
                {
                  this.child = new WebMasterNode();
                } else {
                  if (tag.equalsIgnoreCase(tagNames[3]))
                  {
                    this.child = new PubDateNode();
                  } else {
                    if (tag.equalsIgnoreCase(tagNames[9]))
                    {
                      this.child = new LastBuildDateNode();
                    } else {
                      if (tag.equalsIgnoreCase(tagNames[20]))
                      {
                        this.child = new CategoryNode();
                      } else {
                        if (tag.equalsIgnoreCase(tagNames[14]))
                        {
                          this.child = new GeneratorNode();
                        } else {
                          if (tag.equalsIgnoreCase(tagNames[5]))
                          {
                            this.child = new DocsNode();
                          } else {
                            if (tag.equalsIgnoreCase(tagNames[12]))
                            {
                              this.child = new CloudNode();
                            } else {
                              if (tag.equalsIgnoreCase(tagNames[16]))
                              {
                                this.child = new TtlNode();
                              } else {
                                if (tag.equalsIgnoreCase(tagNames[18]))
                                {
                                  this.child = new ImageNode();
                                } else {
                                  if (tag.equalsIgnoreCase(tagNames[19]))
                                  {
                                    this.child = new RatingNode();
                                  } else {
                                    if (tag.equalsIgnoreCase(tagNames[8]))
                                    {
                                      this.child = new TextInputNode();
                                    } else {
                                      if (tag.equalsIgnoreCase(tagNames[6]))
                                      {
                                        this.child = new SkipHoursNode();
                                      } else {
                                        if (tag.equalsIgnoreCase(tagNames[15]))
                                        {
                                          this.child = new SkipDaysNode();
                                        } else {
                                          if (tag.equalsIgnoreCase(tagNames[10]))
                                          {
                                            // A tag that matches no entry leaves child null, so
                                            // the start event is ignored. A later matching tag can
                                            // still create a child.
                                            this.child = new ItemNode();
                                          }
                                        }
                                      }
                                    }
                                  }
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }

      // This runs both for a freshly created child and for one that was already active. Either
      // way, every start event under a child is delivered to it.
      if (this.child != null)
        this.child.startElement(tag, attributes);
    }
  }

  /**
   * The end event goes to the active child first. Once the child reports closed, its value is
   * stored and the child slot is cleared. When no child is active, the end tag matching
   * tagNames[0] closes this node, but only while the node is open.
   */
  @Override
  public void endElement(String tag)
    throws SAXException
  {
    if (this.child != null)
    {
      this.child.endElement(tag);
      // A nested end tag inside the child can leave it open. In that case the child stays active
      // and keeps receiving events until it reports itself closed.
      if (this.child.isTagClosed())
      {
        // The value is read from the child only after it has closed, so its text is complete when
        // copied.
        if ((this.child instanceof TitleNode))
          setTitle(((TitleNode)this.child).getTitle());
        if ((this.child instanceof LanguageNode))
          setLanguage(((LanguageNode)this.child).getLanguage());
        if ((this.child instanceof CopyrightNode))
          setCopyright(((CopyrightNode)this.child).getCopyright());
        if ((this.child instanceof PublisherNode)) {
          setPublisher(((PublisherNode)this.child).getPublisher());
        } else if ((this.child instanceof ManagingEditorNode)) {
          setManagingEditor(((ManagingEditorNode)this.child).getManagingEditor());
        } else if ((this.child instanceof WebMasterNode)) {
          setWebMaster(((WebMasterNode)this.child).getWebMaster());
        } else if ((this.child instanceof PubDateNode)) {
          setPubDate(((PubDateNode)this.child).getPubDate());
        } else if ((this.child instanceof LastBuildDateNode)) {
          setLastBuildDate(((LastBuildDateNode)this.child).getLastBuildDate());
        } else if ((this.child instanceof CategoryNode)) {
          setCategory(((CategoryNode)this.child).getCategory());
        } else if ((this.child instanceof GeneratorNode)) {
          setGenerator(((GeneratorNode)this.child).getGenerator());
        } else if ((this.child instanceof DocsNode)) {
          setDocs(((DocsNode)this.child).getDocs());
        } else if ((this.child instanceof CloudNode)) {
          setCloud(((CloudNode)this.child).getCloud());
        } else if ((this.child instanceof TtlNode)) {
          setTtl(((TtlNode)this.child).getTtl());
        } else if ((this.child instanceof ImageNode)) {
          setImage(((ImageNode)this.child).getImage());
        } else if ((this.child instanceof RatingNode)) {
          setRating(((RatingNode)this.child).getRating());
        } else if ((this.child instanceof TextInputNode)) {
          setTextInput(((TextInputNode)this.child).getTextInput());
        } else if ((this.child instanceof SkipHoursNode)) {
          setSkipHours(((SkipHoursNode)this.child).getSkipHours());
        } else if ((this.child instanceof SkipDaysNode)) {
          setSkipDays(((SkipDaysNode)this.child).getSkipDays());
        } else if ((this.child instanceof ItemNode)) {
          // Items are kept as whole nodes rather than strings, so their own parsed fields stay
          // reachable through getItems.
          addItem((ItemNode)this.child);
        }
        // Clearing the slot is what lets the next channel-level tag be recognised in startElement.
        // Without it, every later event would keep going to the finished child.
        this.child = null;
      }
    } else if ((tag.equalsIgnoreCase(tagNames[0])) && 
      (isTagOpen()))
      if (this.child == null)
        CloseTag();
  }
}
