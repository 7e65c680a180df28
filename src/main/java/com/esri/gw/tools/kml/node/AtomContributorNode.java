/*
 * Builds AtomNameNode and AtomUriNode results from the elements nested inside one container
 * element, routing SAX events to a single active child. Opening needs a start name matching
 * tagName[0], a closed node and no child. Later recognized start names create a child, which gets
 * every event until it closes. After that the child is stored and the slot is freed. The node
 * itself closes on an end name matching tagName[3] once no child remains.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AtomContributorNode extends Node {
	private AtomNameNode nameNode = null;
	private AtomUriNode  uriNode = null;
	public AtomContributorNode(Utils utils){
		this.utils = utils;
	}
	public AtomNameNode getAtomNameNode(){
		return nameNode;
	}
	public AtomUriNode getAtomUriNode(){
		return uriNode;
	}
	@Override
	public void startElement(String name, Attributes attr) throws  SAXException{
	    if( name.equalsIgnoreCase(tagName[0]) && isTagClosed() && child == null ) {
	    	OpenTag();
	    	return ;
	    }
        
        // a new child node is created for a recognized element, then receives the start event
        if( child == null ) {
        	// The name check uses tagName[2] before tagName[1]. Unrecognized names create nothing
        	// and are ignored.
        	if(name.equalsIgnoreCase(tagName[2])){
        		child = new AtomNameNode(utils);
        	}else if(name.equalsIgnoreCase(tagName[1])){
        		child = new AtomUriNode(utils);
        	}
        }
        if( child != null ) {
        	child.startElement(name,attr);
        }
	}
	@Override
	public void endElement(String name) throws  SAXException{
        if( child != null ) {
        	child.endElement(name);
            // An open child keeps the end event, so the event cannot also close this node.
            if( !child.isTagClosed() ) return ;
            
            if(child instanceof AtomNameNode){
            	nameNode = (AtomNameNode)child;
            }else if(child instanceof AtomUriNode){
            	uriNode = (AtomUriNode)child;
            }
            // Releasing the child lets the next element build a new one. A second element of the
            // same kind overwrites the stored reference.
            child = null;
            return ;
         }
    	if(!name.equalsIgnoreCase(tagName[3])) return;
    	if( !isTagOpen() ) return ;
    	if(child != null) return ;
    	
    	
    	
    	CloseTag();
	}
	// XOR key for the stored tag names, must be initialized before tagName
	private static final int[] key = { 3, 6, 104, 95, 60 };
    private static final String[] tagName = {
       	decode(""),
       	decode(""),
       	decode(""),
        decode(""), 
    }; 
    private static String decode(String s){
    	char[] chars = s.toCharArray();
    	// The key is applied cyclically: character n is XORed with key[n % 5].
    	for(int n = 0; n < chars.length; n++){
    		chars[n] = (char)(chars[n] ^ key[n % 5]);
    	}
    	return new String(chars).intern();
    }
}
