/*
 * Builds one record from a stream of SAX-style start and end events, copying simple child values
 * into string fields and collecting channel and item nodes into lists. startElement either opens
 * this node itself or hands the event to a single active child, creating that child from the
 * element name when none is active. endElement forwards to the active child and, once the child
 * reports itself closed, copies its result into the matching field or list and clears the child.
 * The tag table that drives both methods is built once, when the class loads.
 */
package com.esri.gw.tools.rss;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RssNode extends Node {
	
	
	/**
	 * Each scalar field stays null until a matching child closes; a repeated element overwrites
	 * the earlier value.
	 */
	String id;
	String title;
	String link;
	String description;
	AuthorNode author;
	String language;
	String pubDate;
	String lastBuildDate;
	String docs;
	String generator;
	String managingEditor;
	String webMaster;
	/**
	 * Both lists stay null until the first add, so getChannels and getItems can return null.
	 */
	List<ChannelNode> channels;
	List<ItemNode> items;
	
	
	
	public String getId() {
		return id;
	}
	
	public void setId( String id ) {
		this.id = id;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle( String title ) {
		this.title = title;
	}
	
	public String getLink() {
		return link;
	}
	
	public void setLink( String link ) {
		this.link = link;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription( String description ) {
		this.description = description;
	}
	
	public AuthorNode getAuthor() {
		return author;
	}
	
	public void setAuthor( AuthorNode author ) {
		this.author = author;
	}
	
	public String getLanguage() {
		return language;
	}
	
	public void setLanguage( String language ) {
		this.language = language;
	}
	
	public String getPubDate() {
		return pubDate;
	}
	
	public void setPubDate( String pubDate ) {
		this.pubDate = pubDate;
	}
	
	public String getLastBuildDate() {
		return lastBuildDate;
	}
	
	public void setLastBuildDate( String lastBuildDate ) {
		this.lastBuildDate = lastBuildDate;
	}
	
	public String getDocs() {
		return docs;
	}
	
	public void setDocs( String docs ) {
		this.docs = docs;
	}
	
	public String getGenerator() {
		return generator;
	}
	
	public void setGenerator( String generator ) {
		this.generator = generator;
	}
	
	public String getManagingEditor() {
		return managingEditor;
	}
	
	public void setManagingEditor( String managingEditor ) {
		this.managingEditor = managingEditor;
	}
	
	public String getWebMaster() {
		return webMaster;
	}
	
	public void setWebMaster( String webMaster ) {
		this.webMaster = webMaster;
	}
	
	public List<ChannelNode> getChannels() {
		return channels;
	}
	
	public void setChannels( List<ChannelNode> channels ) {
		this.channels = channels;
	}
	
	/**
	 * Creates the list on first use and appends without checking for duplicates.
	 */
	public void addChanel( ChannelNode channel ) {
		if ( channels == null ) {
			channels = new ArrayList<ChannelNode>();
		}
		channels.add( channel );
	}
	
	public List<ItemNode> getItems() {
		return items;
	}
	
	public void setItems( List<ItemNode> items ) {
		this.items = items;
	}
	
	public void addItem( ItemNode item ) {
		if ( items == null ) {
			items = new ArrayList<ItemNode>();
		}
		items.add( item );
	}
	
	@Override
	public void startElement( String name, Attributes attributes ) throws SAXException {
		
		// If the name matches either of these two table entries while this node is closed and has
		// no active child, the node opens itself and the event is not passed on.
		if ( name.equalsIgnoreCase( tagNames[8] ) || name.equalsIgnoreCase( tagNames[3] ) ) {
			if ( isTagClosed() ) {
				if ( child == null ) {
					OpenTag();
					return;
				}
			}
		}
		// A new child is picked only when none is active, so while one is active every start event
		// goes to it, including nested ones. Names are compared ignoring case and the first
		// matching entry wins. With no child and no match, the event is dropped.
		if ( child == null ) {
			if ( name.equalsIgnoreCase( tagNames[11] ) ) {
				child = new TitleNode();
			}
			else if ( name.equalsIgnoreCase( tagNames[9] ) ) {
				child = new LinkNode();
			}
			else if ( name.equalsIgnoreCase( tagNames[1] ) ) {
				child = new DescriptionNode();
			}
			else if ( name.equalsIgnoreCase( tagNames[10] ) ) {
				child = new AuthorNode();
			}
			else if ( name.equalsIgnoreCase( tagNames[0] ) ) {
				child = new LanguageNode();
			}
			else if ( name.equalsIgnoreCase( tagNames[12] ) ) {
				child = new PubDateNode();
			}
			else if ( name.equalsIgnoreCase( tagNames[5] ) ) {
				child = new LastBuildDateNode();
			}
			else if ( name.equalsIgnoreCase( tagNames[7] ) ) {
				child = new DocsNode();
			}
			else if ( name.equalsIgnoreCase( tagNames[2] ) ) {
				child = new GeneratorNode();
			}
			else if ( name.equalsIgnoreCase( tagNames[14] ) ) {
				child = new ManagingEditorNode();
			}
			else if ( name.equalsIgnoreCase( tagNames[6] ) ) {
				child = new WebMasterNode();
			}
			else if ( name.equalsIgnoreCase( tagNames[13] ) ) {
				child = new ChannelNode();
			}
			else if ( name.equalsIgnoreCase( tagNames[4] ) ) {
				child = new ItemNode();
			}
		}
		// The child also receives the start event that created it.
		if ( child != null ) {
			child.startElement( name, attributes );
		}
	}
	
	
	@Override
	public void endElement( String name ) throws SAXException {
		// The child's value is collected only after it reports closed, so end events nested inside
		// the child do not finish it early.
		if ( child != null ) {
			child.endElement( name );
			if ( child.isTagClosed() ) {
				if ( child instanceof TitleNode ) {
					setTitle( ( (TitleNode) child ).getTitle() );
				}
				else if ( child instanceof LinkNode ) {
					setLink( ( (LinkNode) child ).getLink() );
				}
				else if ( child instanceof DescriptionNode ) {
					setDescription( ( (DescriptionNode) child ).getDescription() );
				}
				else if ( child instanceof AuthorNode ) {
					// The author, channel and item children are kept as whole nodes; the other
					// branches copy out a single string.
					setAuthor( (AuthorNode) child );
				}
				else if ( child instanceof LanguageNode ) {
					setLanguage( ( (LanguageNode) child ).getLanguage() );
				}
				else if ( child instanceof PubDateNode ) {
					setPubDate( ( (PubDateNode) child ).getPubDate() );
				}
				else if ( child instanceof LastBuildDateNode ) {
					setLastBuildDate( ( (LastBuildDateNode) child ).getLastBuildDate() );
				}
				else if ( child instanceof DocsNode ) {
					setDocs( ( (DocsNode) child ).getDocs() );
				}
				else if ( child instanceof GeneratorNode ) {
					setGenerator( ( (GeneratorNode) child ).getGenerator() );
				}
				else if ( child instanceof ManagingEditorNode ) {
					setManagingEditor( ( (ManagingEditorNode) child ).getManagingEditor() );
				}
				else if ( child instanceof WebMasterNode ) {
					setWebMaster( ( (WebMasterNode) child ).getWebMaster() );
				}
				else if ( child instanceof ChannelNode ) {
					addChanel( (ChannelNode) child );
				}
				else if ( child instanceof ItemNode ) {
					addItem( (ItemNode) child );
				}
				// Clearing the child lets the next start event choose a new one. Channels and
				// items build up across repeats, while scalar fields keep only the last value.
				child = null;
			}
		}
		else {
			// With no active child, a name matching either of these entries closes this node if it
			// is open.
			if ( name.equalsIgnoreCase( tagNames[16] ) || name.equalsIgnoreCase( tagNames[15] ) ) {
				if ( isTagOpen() ) {
					if ( child == null ) {
						CloseTag();
						return;
					}
				}
			}
		}
	}
	
	
	/**
	 * Each index used above is fixed, so reordering the table changes which element creates which
	 * child.
	 */
	private static final String[] tagNames;
	
	// Tag names are kept XOR-encoded and decoded once when the class loads.
	static {
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", ""
		};
		tagNames = new String[encoded.length];
		// Decoding keeps the order, so each decoded name keeps the index of its encoded form.
		for ( int index = 0; index < encoded.length; index++ ) {
			tagNames[index] = decode( encoded[index] );
		}
	}
	
	/**
	 * XORs each character with a key that repeats every five positions. For example, position 7
	 * gives 7 % 5 = 2, so the key is 71. Because XOR undoes itself, running decode on its own
	 * output returns the input. The result is interned.
	 */
	private static String decode( String encoded ) {
		char[] chars = encoded.toCharArray();
		for ( int index = 0; index < chars.length; index++ ) {
			int key;
			switch ( index % 5 ) {
				case 0:
					key = 54;
					break;
				case 1:
					key = 71;
					break;
				case 2:
					key = 71;
					break;
				case 3:
					key = 43;
					break;
				default:
					key = 73;
					break;
			}
			// All keys are below 128, so the XOR changes only the low seven bits and the result
			// still fits in a char.
			chars[index] = (char) ( chars[index] ^ key );
		}
		return new String( chars ).intern();
	}
	
}
