/*
 * Gathers the distinct tag names of the custom nodes of Atom entries, RSS items and channel items,
 * then writes each one as a field object into a JSON array. readFields must run before
 * printFieldCollection, because the list is empty until then.
 */
package com.esri.gw.tools.rss;

import com.esri.gw.util.json.JSONWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of a feed's features: the tags of their custom nodes, each written as a field definition.
 */
public class FieldCollection {

	/**
	 * Tag names in the order they are first met, each held once.
	 */
	List<String> fields = new ArrayList<String>();

	private static final String[] strings = { "", "", "", "" };

	/**
	 * Atom entries come first, then the items directly under the RSS node, then the items of each
	 * channel, which fixes the order of the written fields.
	 */
	public void readFields(RootNode rssRoot) {
		AtomNode atom = rssRoot.getAtom();
		if (atom != null && atom.getEntries() != null) {
			for (EntryNode entry : atom.getEntries()) {
				addFields(entry.getCustomNodes());
			}
		}
		RssNode rss = rssRoot.getRss();
		if (rss != null) {
			addItemFields(rss.getItems());
			if (rss.getChannels() != null) {
				for (ChannelNode channel : rss.getChannels()) {
					addItemFields(channel.getItems());
				}
			}
		}
	}

	private void addItemFields(List<ItemNode> items) {
		if (items == null) {
			return;
		}
		for (ItemNode item : items) {
			addFields(item.getCustomNodes());
		}
	}

	private void addFields(List<CustomNode> customNodes) {
		for (CustomNode customNode : customNodes) {
			// A linear search keeps duplicates out; a tag that appears in many items is added only
			// at its first occurrence.
			if (!fields.contains(customNode.getTagName())) {
				fields.add(customNode.getTagName());
			}
		}
	}

	/**
	 * Writes one object for each field, holding its name and the same constant value under
	 * strings[2].
	 */
	public void printFieldCollection(JSONWriter json) {
		json.key(strings[0]);
		json.array();
		for (String field : fields) {
			json.object();
			json.key(strings[1]);
			json.value(field);
			json.key(strings[2]);
			json.value(strings[3]);
			json.endObject();
		}
		json.endArray();
	}

	public void printAttribute(JSONWriter json, String name, String value) {
		json.key(name);
		// Writes a null value as an empty string, so the key always has a string value.
		json.value(value == null ? "" : value);
	}
}
