/*
 * Holds the properties shared by every KML feature and writes the common part of its JSON. The
 * setters and addStyleSelector fill the fields. Before output, buildInternalFields derives
 * balloonStyleText from the feature's own Style selectors. toKmlCommonProperties then writes five
 * keys taken from STRINGS and resolves the name through Utils against the service's schemas.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.KmlService;
import com.esri.gw.tools.kml.object.Region;
import com.esri.gw.tools.kml.object.Style;
import com.esri.gw.tools.kml.object.StyleSelector;
import com.esri.gw.util.json.JSONException;
import com.esri.gw.util.json.JSONWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The common part of the KML features: Placemark, the containers, the overlays and NetworkLink.
 */
public abstract class FeatureNode extends Node {
	/**
	 * The name starts empty rather than null, so the value passed to replaceExtendedData is null
	 * only after setName(null).
	 */
	private String name = "";
	private boolean visibility = true;
	private boolean open = false;
	private String address;
	private String phoneNumber;
	private String snippet;
	/**
	 * Defaults to 2 lines.
	 */
	private int snippetMaxLines = 2;
	private String description;
	private LookAtNode lookAt;
	private TimePrimitiveNode timePrimitive;
	private String styleUrl;
	/**
	 * This stays null until addStyleSelector or setStyleSelectors runs, so callers of
	 * getStyleSelectors must handle null.
	 */
	private List<StyleSelector> styleSelectors;
	private Region region;
	private String metadata;
	private ExtendedDataNode extendedData;
	private String balloonStyleText;

	/**
	 * These are the output keys of toKmlCommonProperties, used in this order: id, name,
	 * visibility, snippet, description.
	 */
	private static final String[] STRINGS = { "", "", "", "", "" };

	public FeatureNode(Utils utils) {
		this.utils = utils;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isVisibility() {
		return visibility;
	}

	public void setVisibility(boolean visibility) {
		this.visibility = visibility;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public int getSnippetMaxLines() {
		return snippetMaxLines;
	}

	public void setSnippetMaxLines(int snippetMaxLines) {
		this.snippetMaxLines = snippetMaxLines;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public LookAtNode getLookAt() {
		return lookAt;
	}

	public void setLookAt(LookAtNode lookAt) {
		this.lookAt = lookAt;
	}

	public TimePrimitiveNode getTimePrimitive() {
		return timePrimitive;
	}

	public void setTimePrimitive(TimePrimitiveNode timePrimitive) {
		this.timePrimitive = timePrimitive;
	}

	public String getStyleUrl() {
		return styleUrl;
	}

	public void setStyleUrl(String styleUrl) {
		this.styleUrl = styleUrl;
	}

	public List<StyleSelector> getStyleSelectors() {
		return styleSelectors;
	}

	public void setStyleSelectors(List<StyleSelector> styleSelectors) {
		this.styleSelectors = styleSelectors;
	}

	public void addStyleSelector(StyleSelector styleSelector) {
		// The list is created on the first selector; selectors keep insertion order, and
		// duplicates are allowed.
		if (styleSelectors == null) {
			styleSelectors = new ArrayList<StyleSelector>();
		}
		styleSelectors.add(styleSelector);
	}

	public Region getRegion() {
		return region;
	}

	public void setRegion(Region region) {
		this.region = region;
	}

	public String getMetadata() {
		return metadata;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

	public ExtendedDataNode getExtendedData() {
		return extendedData;
	}

	public void setExtendedData(ExtendedDataNode extendedData) {
		this.extendedData = extendedData;
	}

	public String getBalloonStyleText() {
		return balloonStyleText;
	}

	/**
	 * Prepares the fields computed from the parsed ones before output: the balloon text of the
	 * feature's own style.
	 */
	public void buildInternalFields(KmlService kmlService) {
		// Non-Style selectors are skipped. If several Style selectors carry a balloon style, the
		// last one wins. balloonStyleText is not cleared first, so a value from an earlier call
		// stays when none is found.
		if (styleSelectors != null) {
			for (StyleSelector s : styleSelectors) {
				if (s instanceof Style) {
					BalloonStyleNode balloon = ((Style) s).getBalloonStyle();
					if (balloon != null) {
						balloonStyleText = balloon.getText();
					}
				}
			}
		}
	}

	/**
	 * Writes the properties that every feature has: id, name, visibility, snippet and description.
	 */
	public void toKmlCommonProperties(JSONWriter generator, KmlService kmlService) throws JSONException, IOException {
		generator.key(STRINGS[0]);
		// The id must be a decimal long: "42" is written as 42, while "abc" throws
		// NumberFormatException. A null id is written as null.
		generator.value(getId() != null ? Long.parseLong(getId()) : null);

		generator.key(STRINGS[1]);
		// Before it is written, the name passes through utils.replaceExtendedData with the
		// service's schemas and this feature's extended data.
		generator.value(utils.replaceExtendedData(kmlService.getSchemas(), getExtendedData(), null, getName()));

		generator.key(STRINGS[2]);
		// Visibility is written as a number: true gives 1 and false gives 0.
		generator.value(isVisibility() ? 1L : 0L);

		generator.key(STRINGS[3]);
		// The snippet and the description are written as stored, and are null when never set.
		generator.value(getSnippet());

		generator.key(STRINGS[4]);
		generator.value(getDescription());
	}
}
