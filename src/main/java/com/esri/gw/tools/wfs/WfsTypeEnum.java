package com.esri.gw.tools.wfs;

/**
 * Types of the attributes of a WFS feature.
 */
public enum WfsTypeEnum {
	esriFieldTypeOID,
	attrString,
	attrShort,
	attrInt,
	attrDouble,
	attrBoolean
}
