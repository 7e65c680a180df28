/*
 * Collects five numeric field-of-view values by handing nested elements to child nodes, one per
 * value. startElement opens this node on tagNames[1]. Otherwise, when no child is active, it
 * creates the child matching the name and forwards the event to it. endElement forwards to the
 * active child. Once that child reports its tag closed, it copies the child's value into the
 * matching field and clears child so the next nested element can begin. This node closes itself on
 * tagNames[6] only when no child is active.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ViewVolumeNode extends Node{

	private double leftFov = 0.0;
	private double rightFov = 0.0;
	/**
	 * bottomFov and topFov start at -1.0 and the other values at 0.0. These defaults stay in place
	 * when the matching nested element never closes.
	 */
	private double bottomFov = -1.0;
	private double topFov = -1.0;
	private double near = 0.0;
	
	private static final String[] tagNames = {
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode("")
	};
	
	// Tag names are stored XOR-ed with a rolling five-value key
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int k = 0; k < chars.length; k++) {
			int key;
			switch (k % 5) {
			case 0:
				key = 35;
				break;
			case 1:
				key = 42;
				break;
			case 2:
				key = 118;
				break;
			case 3:
				key = 101;
				break;
			default:
				key = 25;
				break;
			}
			chars[k] = (char) (chars[k] ^ key);
		}
		return new String(chars).intern();
	}
	
	public ViewVolumeNode(Utils utils){
		this.setBodyStore(false);
		this.utils = utils;
	}
	
	public double getLeftFov() {
		return this.leftFov;
	}
	
	public double getRightFov() {
		return this.rightFov;
	}
	
	public double getBottomFov() {
		return this.bottomFov;
	}
	
	public double getTopFov() {
		return this.topFov;
	}
	
	public double getNear() {
		return this.near;
	}
	
	public void startElement(String name, Attributes attributes) throws SAXException {
		if(name.equalsIgnoreCase(tagNames[1]) && isTagClosed() && child == null){
			this.OpenTag();
			return;
		}
		// An element that matches none of the five names creates no child and is ignored.
		if(child == null){
			if(name.equalsIgnoreCase(tagNames[3])) {
				child = new LeftFovNode(this.utils);
			} else if (name.equalsIgnoreCase(tagNames[2])) {
				child = new RightFovNode(this.utils);
			} else if (name.equalsIgnoreCase(tagNames[5])) {
				child = new BottomFovNode(this.utils);
			} else if (name.equalsIgnoreCase(tagNames[4])) {
				child = new TopFovNode(this.utils);
			} else if (name.equalsIgnoreCase(tagNames[0])) {
				child = new NearNode(this.utils);
			}
		}
		// Forwarding the same start event lets a new child see its own opening tag.
		if(child != null)
			child.startElement(name, attributes);
	}

	public void endElement(String name) throws SAXException {
		if(child != null){
			child.endElement(name);
			if(child.isTagClosed()){
				if(child instanceof LeftFovNode) {
					LeftFovNode n = (LeftFovNode)child;
					this.leftFov = n.getLeftFov();
				} else if (child instanceof RightFovNode) {
					RightFovNode n = (RightFovNode)child;
					this.rightFov = n.getRightFov();
				} else if (child instanceof BottomFovNode) {
					BottomFovNode n = (BottomFovNode)child;
					this.bottomFov = n.getBottomFov();
				} else if (child instanceof TopFovNode) {
					TopFovNode n = (TopFovNode)child;
					this.topFov = n.getTopFov();
				} else if (child instanceof NearNode) {
					NearNode n = (NearNode)child;
					this.near = n.getNear();
				}
				// Clearing child lets the next sibling element create a fresh child.
				this.child = null;
				// Returning here stops the child's closing event from also being tested against
				// this node's closing name.
				return;
			}
		}
		if(!name.equalsIgnoreCase(tagNames[6]))
			return;
		if(!isTagOpen()){
			return;
		}
		if(child != null)
			return;
		this.CloseTag();
	}
}
