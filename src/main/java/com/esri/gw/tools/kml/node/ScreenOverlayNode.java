/*
 * Reads one screen-overlay element from SAX events and writes it out as JSON. While the element is
 * open, startElement hands each nested element to a single active child node, creating one by tag
 * name when none is active. endElement copies a finished child's value into this node or its
 * parent's setters, then drops the child. The child field is the only state the two handlers
 * share, so the events must arrive in document order. Afterwards toKmlJson records the overlay's
 * id, and toKmlScreenOverlay writes the full object only when that id is in a given folder list.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.enums.UnitsEnum;
import com.esri.gw.tools.kml.object.KmlService;
import com.esri.gw.tools.kml.object.XY;
import com.esri.gw.util.json.JSONException;
import com.esri.gw.util.json.JSONWriter;

import java.io.IOException;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Holds the screen-placement settings (overlay point, screen point, rotation point, size, rotation
 * angle) on top of the common overlay properties kept by OverlayNode.
 */
public class ScreenOverlayNode extends OverlayNode
{
	private XY overlayXY;
	private XY screenXY;
	private XY rotationXY;
	private XY size;
	private double rotation;
	/**
	 * Starts with both placement points at 0,0 in fraction units, rotation point and size at -1,-1
	 * in fraction units, and rotation 0, so every XY field is non-null until a setter replaces it.
	 */
	public ScreenOverlayNode(Utils utils){
		super(utils);
		this.setBodyStore(false);
		this.utils = utils;
		// The default name comes from the decoded table and is overwritten if a name child element
		// is parsed.
		this.setName(strings[39]);
		this.overlayXY = new XY(0,0,UnitsEnum.fraction, UnitsEnum.fraction);
		this.screenXY = new XY(0,0,UnitsEnum.fraction, UnitsEnum.fraction);
		this.rotationXY = new XY(-1,-1, UnitsEnum.fraction, UnitsEnum.fraction);
		this.size = new XY(-1,-1, UnitsEnum.fraction, UnitsEnum.fraction);
		this.rotation = 0;
	}
	public XY getOverlayXY() {
		return this.overlayXY;
	}
	public void setOverlayXY(XY overlayXY) {
		this.overlayXY = overlayXY;
	}
	public XY getScreenXY() {
		return screenXY;
	}
	public void setScreenXY(XY screenXY) {
		this.screenXY = screenXY;
	}
	public XY getRotationXY() {
		return rotationXY;
	}
	public void setRotationXY(XY rotationXY) {
		this.rotationXY = rotationXY;
	}
	public XY getSize() {
		return size;
	}
	public void setSize(XY size) {
		this.size = size;
	}
	public double getRotation() {
		return rotation;
	}
	public void setRotation(double rotation) {
		this.rotation = rotation;
	}
	@Override
	public void startElement(String qName, Attributes attr) throws SAXException {
		// Only an opening tag matching strings[25] while this node is closed opens it. If a child
		// is active, the tag belongs to that child, and the early return stops it being forwarded
		// a second time below.
		if(qName.equalsIgnoreCase(strings[25]) && this.isTagClosed()){
			if(this.child != null){
				this.child.startElement(qName, attr);
				return;
			}
			else{
				// A fresh id is taken from utils on each open. toKmlScreenOverlay later parses it
				// as an integer to check folder membership.
				this.setId(utils.generateId());
				this.OpenTag();
			}
		}
		else if (this.child == null){
			if(qName.equalsIgnoreCase(strings[26])){
				this.child = new NameNode(utils);
			}
			else if(qName.equalsIgnoreCase(strings[20])){
				this.child = new VisibilityNode(utils);
			}
			else if(qName.equalsIgnoreCase(strings[36])){
				this.child = new OpenNode(utils);
			}
			else if(qName.equalsIgnoreCase(strings[33])){
				this.child = new AddressNode(utils);
			}
			else if(qName.equalsIgnoreCase(strings[34])){
				this.child = new PhoneNumberNode(utils);
			}
			else if(qName.equalsIgnoreCase(strings[37])){
				this.child = new SnippetNode(utils);
			}
			else if(qName.equalsIgnoreCase(strings[32])){
				this.child = new DescriptionNode(utils);
			}
			else if(qName.equalsIgnoreCase(strings[35])){
				this.child = new LookAtNode(utils);
			}
			else if(qName.equalsIgnoreCase(strings[23])){
				this.child = new TimeSpanNode(utils);
			}
			else if(qName.equalsIgnoreCase(strings[21])){
				this.child = new TimeStampNode(utils);
			}
			else if(qName.equalsIgnoreCase(strings[24])){
				this.child = new StyleUrlNode(utils);
			}
			else if(qName.equalsIgnoreCase(strings[15])){
				this.child = new StyleMapNode(utils);
			}
			else if(qName.equalsIgnoreCase(strings[27])){
				this.child = new StyleNode(utils);
			}
			else if(qName.equalsIgnoreCase(strings[29])){
				this.child = new RegionNode(utils);
			}
			else if(qName.equalsIgnoreCase(strings[38])){
				this.child = new ExtendedDataNode(utils);
			}
			else if(qName.equalsIgnoreCase(strings[16])){
				this.child = new ColorNode(utils);
			}
			else if(qName.equalsIgnoreCase(strings[30])){
				this.child = new DrawOrderNode(utils);
			}
			else if(qName.equalsIgnoreCase(strings[28])){
				this.child = new IconNode(utils);
			}
			else if(qName.equalsIgnoreCase(strings[31])){
				this.child = new OverlayXYNode(utils);
			}
			else if(qName.equalsIgnoreCase(strings[18])){
				this.child = new ScreenXYNode(utils);
			}
			else if(qName.equalsIgnoreCase(strings[19])){
				this.child = new RotationXYNode(utils);
			}
			else if(qName.equalsIgnoreCase(strings[17])){
				this.child = new SizeNode(utils);
			}
			else if(qName.equalsIgnoreCase(strings[22])){
				this.child = new RotationNode(utils);
			}
		}
        
        // The child created above also receives the tag that created it, so it can open itself
        // from its own start tag.
        if(this.child != null){
    		this.child.startElement(qName, attr);
    	}
    }
    @Override
    public void endElement(String name) throws SAXException {
        if(this.child != null){
        	this.child.endElement(name);
        }
        // The instanceof chain mirrors the creation chain in startElement, so each child type
        // created there has a matching branch here.
        if(this.child != null && child.isTagClosed()){
            if(this.child instanceof NameNode){
                NameNode node = (NameNode)this.child;
                this.setName(node.getName());
            }
            else if(this.child instanceof VisibilityNode){
                VisibilityNode node = (VisibilityNode)this.child;
                this.setVisibility(node.getVisibility());
            }
            else if(this.child instanceof OpenNode){
                OpenNode node = (OpenNode)this.child;
                this.setOpen(node.getOpen());
            }
            else if(this.child instanceof AddressNode){
                AddressNode node = (AddressNode)this.child;
                this.setAddress(node.getAddress());
            }
            else if(this.child instanceof PhoneNumberNode){
                PhoneNumberNode node = (PhoneNumberNode)this.child;
                this.setPhoneNumber(node.getPhoneNumber());
            }
            else if(this.child instanceof SnippetNode){
                SnippetNode node = (SnippetNode)this.child;
                this.setSnippet(node.getSnippet());
            }
            else if(this.child instanceof DescriptionNode){
                DescriptionNode node = (DescriptionNode)this.child;
                this.setDescription(node.getDescription());
            }
            else if(this.child instanceof LookAtNode){
                LookAtNode node = (LookAtNode)this.child;
                this.setLookAt(node);
            }
            else if(this.child instanceof TimeSpanNode){
                TimeSpanNode node = (TimeSpanNode)this.child;
                this.setTimePrimitive(node);
            }
            else if(this.child instanceof TimeStampNode){
                TimeStampNode node = (TimeStampNode)this.child;
                this.setTimePrimitive(node);
            }
            else if(this.child instanceof StyleUrlNode){
                StyleUrlNode node = (StyleUrlNode)this.child;
                this.setStyleUrl(node.getStyleUrl());
            }
            else if(this.child instanceof StyleMapNode){
                StyleMapNode node = (StyleMapNode)this.child;
                // A style map or style defined inline is stored as a style selector, and the style
                // URL is pointed at its id so the overlay refers to it.
                this.addStyleSelector(node.getStyleMap());
                this.setStyleUrl(node.getStyleMap().getId());
            }
            else if(this.child instanceof StyleNode){
                StyleNode node = (StyleNode)this.child;
                this.addStyleSelector(node.getStyle());
                this.setStyleUrl(node.getStyle().getId());
            }
            else if(this.child instanceof RegionNode){
                RegionNode node = (RegionNode)this.child;
                this.setRegion(node.getRegion());
            }
            else if(this.child instanceof ExtendedDataNode){
                ExtendedDataNode node = (ExtendedDataNode)this.child;
                this.setExtendedData(node);
            }
            else if(this.child instanceof ColorNode){
                ColorNode node = (ColorNode)this.child;
                // The color is stored in its string form.
                this.setColor(node.getColor().toString());
            }
            else if(this.child instanceof DrawOrderNode){
                DrawOrderNode node = (DrawOrderNode)this.child;
                this.setDrawOrder(node.getDrawOrder());
            }
            else if(this.child instanceof IconNode){
                IconNode node = (IconNode)this.child;
                this.setIcon(node.getIcon());
            }
            else if(this.child instanceof OverlayXYNode){
                OverlayXYNode node = (OverlayXYNode)this.child;
                this.setOverlayXY(node.getOverlayXY());
            }
            else if(this.child instanceof ScreenXYNode){
                ScreenXYNode node = (ScreenXYNode)this.child;
                this.setScreenXY(node.getScreenXY());
	        }
            else if(this.child instanceof RotationXYNode){
                RotationXYNode node = (RotationXYNode)this.child;
                this.setRotationXY(node.getRotationXY());
	        }
            else if(this.child instanceof SizeNode){
                SizeNode node = (SizeNode)this.child;
                this.setSize(node.getSize());
	        }
            else if(this.child instanceof RotationNode){
                RotationNode node = (RotationNode)this.child;
                this.setRotation(node.getRotation());
	        }
            // Clearing the child lets the next nested tag create a new one. Without this, later
            // siblings would be sent to a finished node.
            this.child = null;
        }
       
        else if(name.equalsIgnoreCase(strings[0]) && this.isTagOpen()){
            if(this.child != null) return;
            this.CloseTag();
        }
    }
    /**
     * Appends only this overlay's id to the list and writes nothing to the writer.
     */
    public void toKmlJson(JSONWriter json, List<String> screenOverlayIds) throws JSONException, IOException{
    	screenOverlayIds.add(this.getId());
    	
    }
	public void toKmlScreenOverlay(JSONWriter json, String folderList, KmlService service) throws JSONException, IOException {
		// Integer.parseInt throws NumberFormatException for a non-numeric id. When the id is not
		// in folderList, the method returns before json.object(), so nothing is written.
		if(!utils.isInList(folderList,Integer.parseInt(this.getId()))) return;
		json.object();
		// The shared overlay properties go first, inside the object just opened.
		this.toKmlCommonProperties(json, service);
		try {
			// Icon image data is written only when both the icon and its href are set.
			if(this.getIcon()!= null && getIcon().getHref() != null){
				utils.printHrefAndImageData(json, service, this.getIcon().getHref(), strings[4], false, service.getWrongImage(), null);
			}
		} catch (JSONException e) {
			throw e;
		}
		// Each placement block is written only when its field is non-null. Because the constructor
		// sets all four, they appear unless a setter stored null.
		if(this.size != null){
			json.key(strings[7]);
			json.object();
			json.key("");json.value(this.size.getX());
			json.key(""); json.value(this.size.getY());
			// The units are written through the enum's toString form.
			json.key(strings[13]); json.value(this.size.getXUnits().toString());
			json.key(strings[3]); json.value(this.size.getYUnits().toString());
			json.endObject();
		}
		if(this.screenXY != null){
			json.key(strings[1]);
			json.object();
			json.key(""); json.value(this.screenXY.getX());
			json.key(""); json.value(this.screenXY.getY());
			json.key(strings[2]); json.value(this.screenXY.getXUnits().toString());
			json.key(strings[9]); json.value(this.screenXY.getYUnits().toString());
			json.endObject();
		}
		if(this.overlayXY != null){
			json.key(strings[14]);
			json.object();
			json.key(""); json.value(this.overlayXY.getX());
			json.key(""); json.value(this.overlayXY.getY());
			json.key(strings[8]); json.value(this.overlayXY.getXUnits().toString());
			json.key(strings[5]); json.value(this.overlayXY.getYUnits().toString());
			json.endObject();
		}
		if(this.rotationXY != null){
			json.key(strings[10]);
			json.object();
			json.key(""); json.value(this.rotationXY.getX());
			json.key(""); json.value(this.rotationXY.getY());
			json.key(strings[11]); json.value(this.rotationXY.getXUnits().toString());
			json.key(strings[12]); json.value(this.rotationXY.getYUnits().toString());
			json.endObject();
			// Rotation is written only inside the rotationXY branch, so a null rotationXY drops
			// the rotation value as well.
			json.key(strings[6]); json.value(this.rotation);
		}
		// Closes the object opened after the folder check, keeping the writer's nesting balanced.
		json.endObject();
	}
	
	/**
	 * Lookup table of tag and key names used by every method here. It is filled once in the static
	 * initializer below.
	 */
	private static final String[] strings;
	static {
		String[] scrambled = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", ""
		};
		// each entry is XOR-scrambled with a repeating five-value key
		String[] unscrambled = new String[scrambled.length];
		// Each entry is decoded on its own, character by character, into a new array.
		for (int i = 0; i < scrambled.length; i++) {
			char[] x = scrambled[i].toCharArray();
			for (int p = 0; p < x.length; p++) {
				int k;
				// The key depends only on the character's position modulo 5. For example, position
				// 7 gives 7 % 5 = 2, so key 39, and position 5 gives 0, so key 55.
				switch (p % 5) {
					case 0:
						k = 55;
						break;
					case 1:
						k = 109;
						break;
					case 2:
						k = 39;
						break;
					case 3:
						k = 44;
						break;
					default:
						k = 103;
						break;
				}
				// XOR with the chosen key, cast back to char, replaces the character in place.
				x[p] = (char) (x[p] ^ k);
			}
			// Interning makes equal decoded strings share one instance.
			unscrambled[i] = new String(x).intern();
		}
		strings = unscrambled;
	}
}
