/*
 * Builds an Atom feed model from SAX-style start and end element events, passing each nested
 * element to a child node until that child reports its tag closed. startElement opens the feed on
 * its own tag; otherwise it creates a child node matched by tag name and forwards the event to it.
 * endElement forwards to the child and, once the child is closed, copies its result into this
 * node's fields or entry list and clears it. The feed closes only on its closing tag while no
 * child is active, and tag names come from a string table built at class load.
 */
package com.esri.gw.tools.rss;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AtomNode extends Node {
    String title;
    String subTitle;
    String link;
    String updated;
    AuthorNode author;
    String id;
    /**
     * Stays null until the first addEntry call, unless setEntries supplies a list.
     */
    List<EntryNode> entries;
    /**
     * Passed to every EntryNode this node creates and used to generate the feed id.
     */
    RootNode rootNode = null;

    public AtomNode(RootNode rootNode) {
        this.rootNode = rootNode;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return this.subTitle;
    }

    public void setSubTitle(String subtitle) {
        this.subTitle = subtitle;
    }

    public String getLink() {
        return this.link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getUpdated() {
        return this.updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public AuthorNode getAuthor() {
        return this.author;
    }

    public void setAuthor(AuthorNode author) {
        this.author = author;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<EntryNode> getEntries() {
        return this.entries;
    }

    public void setEntries(List<EntryNode> entries) {
        this.entries = entries;
    }

    public void addEntry(EntryNode entry) {
        if (this.entries == null) {
            this.entries = new ArrayList<>();
        }
        this.entries.add(entry);
    }

    @Override
    public void startElement(String name, Attributes attributes)
            throws SAXException {
    	// Node.flag is read once per event and decides whether the tag matching below stops at the
    	// first hit.
    	boolean flag = Node.flag;
        // The feed's own opening tag opens this node only when it is currently closed and no child
        // is pending; while a child is active, nested elements never reach this branch.
        if ((name.equalsIgnoreCase(strings[3])) && (isTagClosed()) && (this.child == null)) {
            OpenTag();
            return;
        }
        // A new child is chosen only when none is active. With flag false the first matching name
        // ends the search; with flag true the later tests still run, and a later match would
        // replace the child.
        if (this.child == null) {
            createChild: {
                if (name.equalsIgnoreCase(strings[4])) {
                    this.child = new TitleNode();
                    if (!flag) {
                        break createChild;
                    }
                }
                if (name.equalsIgnoreCase(strings[2])) {
                    this.child = new SubTitleNode();
                    if (!flag) {
                        break createChild;
                    }
                }
                if (name.equalsIgnoreCase(strings[6])) {
                    this.child = new LinkNode();
                    if (!flag) {
                        break createChild;
                    }
                }
                if (name.equalsIgnoreCase(strings[5])) {
                    this.child = new UpdatedNode();
                    if (!flag) {
                        break createChild;
                    }
                }
                if (name.equalsIgnoreCase(strings[8])) {
                    this.child = new AuthorNode();
                    if (!flag) {
                        break createChild;
                    }
                }
                if (name.equalsIgnoreCase(strings[1])) {
                    this.child = new IdNode();
                    if (!flag) {
                        break createChild;
                    }
                }
                if (name.equalsIgnoreCase(strings[7])) {
                    // Only entries are given the root node.
                    this.child = new EntryNode(this.rootNode);
                }
            }
        }
        // The start event goes to the child, including a child just created, so the child sees its
        // own opening tag. Unmatched names with no child are ignored.
        if (this.child != null) {
            this.child.startElement(name, attributes);
        }
    }

    @Override
    public void endElement(String name)
            throws SAXException {
    	boolean flag = Node.flag;
        // The child handles the end event first, and its value is collected only once it reports
        // its tag closed, so end tags of deeper elements leave it in place.
        if (this.child != null) {
            this.child.endElement(name);
            if (this.child.isTagClosed()) {
                // The title is copied outside the labeled block, so it does not depend on flag.
                if ((this.child instanceof TitleNode)) {
                    setTitle(((TitleNode) this.child).getTitle());
                }
                storeChild: {
                    if ((this.child instanceof SubTitleNode)) {
                        SubTitleNode ctn = (SubTitleNode) this.child;
                        setSubTitle(ctn.getSubTitle());
                        if (!flag) {
                            break storeChild;
                        }
                    }
                    if ((this.child instanceof LinkNode)) {
                        LinkNode lctn = (LinkNode) this.child;
                        setLink(lctn.getLink());
                        if (!flag) {
                            break storeChild;
                        }
                    }
                    if ((this.child instanceof UpdatedNode)) {
                        UpdatedNode uctn = (UpdatedNode) this.child;
                        setUpdated(uctn.getUpdated());
                        if (!flag) {
                            break storeChild;
                        }
                    }
                    if ((this.child instanceof AuthorNode)) {
                        AuthorNode actn = (AuthorNode) this.child;
                        setAuthor(actn);
                        if (!flag) {
                            break storeChild;
                        }
                    }
                    // The id text is not read from the IdNode; a fresh id from
                    // rootNode.generateId() is stored instead.
                    if ((this.child instanceof IdNode)) {
                        IdNode idctn = (IdNode) this.child;
                        setId(this.rootNode.generateId());
                        if (!flag) {
                            break storeChild;
                        }
                    }
                    if ((this.child instanceof EntryNode)) {
                        addEntry((EntryNode) this.child);
                    }
                }
                // Clearing the child lets the next sibling element create a new one.
                this.child = null;
            }
        } else if ((name.equalsIgnoreCase(strings[0])) && (isTagOpen()) && (this.child == null)) {
            CloseTag();
        }
    }

    private static final String[] strings;

    static {
        // The key cycles with position modulo 5, so position 3 uses key 112 and position 5 starts
        // again at 66. Each result is interned.
        String[] encoded = { "", "", "", "", "", "", "", "", "" };
        String[] decoded = new String[9];
        for (int index = 0; index < decoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int length = chars.length;
            int pos = 0;
            // each character is XORed with a repeating five-value key
            while (pos < length) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 66;
                        break;
                    case 1:
                        key = 34;
                        break;
                    case 2:
                        key = 55;
                        break;
                    case 3:
                        key = 112;
                        break;
                    default:
                        key = 46;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
