package com.esri.gw.tools.wfs;

import com.esri.gw.util.GWUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers for names, spatial references and types of WFS documents.
 */
public class WfsUtils {

	private static final String[] STRINGS = { "", "", "", "", "",
			"", "", "" };

	public String convertEsriGeometryTypeToString(EsriFeatureTypeEnum type) {
		return type.name();
	}

	/** The geometry type of the name (any case); unknown for any other text. */
	public EsriFeatureTypeEnum convertStringToEsriGeometryType(String name) {
		for (EsriFeatureTypeEnum type : EsriFeatureTypeEnum.values()) {
			if (type.name().equalsIgnoreCase(name)) {
				return type;
			}
		}
		return EsriFeatureTypeEnum.esriGeometryUnknown;
	}

	/** The field type name of an attribute type. */
	public String wfsAttributeTypeToEsriFieldType(WfsTypeEnum type) {
		return STRINGS[2 + type.ordinal()];
	}

	/** The local part of a qualified name (after the last colon). */
	public String removeNameSpace(String name) {
		if (name == null) {
			return null;
		}
		return name.substring(name.lastIndexOf(':') + 1);
	}

	/** The prefix of a qualified name (before the last colon), or empty. */
	public String getPrefix(String name) {
		if (name == null || name.lastIndexOf(':') == -1) {
			return "";
		}
		return name.substring(0, name.lastIndexOf(':'));
	}

	public boolean equalWithNoPrefix(String name1, String name2) {
		return name1 != null && name2 != null && removeNameSpace(name1).equals(removeNameSpace(name2));
	}

	public String encodeUTF8(String text) {
		return GWUtil.encode(text);
	}

	/** The value on one line: runs of white space become one space. */
	public String lineupString(String value) {
		return (value == null) ? "" : value.trim().replaceAll("\\s+", " ");
	}

	/** The URL without surrounding space and trailing query separators. */
	public String cleanUpUrl(String url) {
		if (url == null) {
			return null;
		}
		String s = url.trim();
		while (s.endsWith("?") || s.endsWith("&")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/** The WKID that ends an SRS name (EPSG:4326, urn:...::4326, ...#4326), or -1. */
	public int readWkid(String srs) {
		if (srs == null) {
			return -1;
		}
		String s = srs.trim();
		int start = s.length();
		while (start > 0 && Character.isDigit(s.charAt(start - 1))) {
			start--;
		}
		try {
			return Integer.parseInt(s.substring(start));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** The WKID of the SRS name attribute of an element, or -1. */
	public int readWkidFromNode(Node node) {
		if (!(node instanceof Element)) {
			return -1;
		}
		return readWkid(((Element) node).getAttribute(STRINGS[1]));
	}

	/**
	 * Whether coordinates come latitude first: geographic WGS 84 in any version after the first.
	 */
	public boolean isReverse(int wkid, String version, String vendor) {
		return wkid == 4326 && !STRINGS[0].equals(version);
	}
}
