package com.esri.gw.tools.wfs;

import com.esri.gw.util.json.JSONWriter;

/**
 * Writes the parts of a layer description that the REST answers share.
 */
public class RestWriterUtil {

	private static final String[] STRINGS = { "", "", "", "", "",
			"", "", "", "", "", "", "" };

	private WfsUtils wfsUtils = new WfsUtils();

	/**
	 * Writes the drawing information of a layer: a simple renderer, labelled with the layer name, whose symbol
	 * (marker, line or fill) fits the geometry type.
	 */
	public void printDrawingInfo(JSONWriter generator, String geometryTypeName, String layerName) {
		EsriFeatureTypeEnum type = wfsUtils.convertStringToEsriGeometryType(geometryTypeName);
		String symbolType;
		switch (type) {
		case esriGeometryPoint:
		case esriGeometryMultipoint:
			symbolType = STRINGS[6];
			break;
		case esriGeometryPolyline:
			symbolType = STRINGS[7];
			break;
		default:
			symbolType = STRINGS[8];
			break;
		}
		generator.key(STRINGS[0]);
		generator.object();
		generator.key(STRINGS[1]);
		generator.object();
		generator.key(STRINGS[2]);
		generator.value(STRINGS[3]);
		generator.key(STRINGS[4]);
		generator.value(layerName);
		generator.key(STRINGS[5]);
		generator.object();
		generator.key(STRINGS[9]);
		generator.value(symbolType);
		generator.key(STRINGS[10]);
		generator.array();
		generator.value(0L);
		generator.value(112L);
		generator.value(255L);
		generator.value(255L);
		generator.endArray();
		generator.endObject();
		generator.endObject();
		generator.key(STRINGS[11]);
		generator.value(0L);
		generator.endObject();
	}
}
