package com.esri.gw.tools.wfs;

import com.esri.gw.tools.wfs.geom.AbstractGeometry;
import com.esri.gw.tools.wfs.sql.SqlLexer;
import com.esri.gw.tools.wfs.sql.SqlParser;

import java.util.List;

import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.Token;

/**
 * The filter of a GetFeature request, from a geometry or a where clause.
 */
public class OGCFilter {
	String srsName;
	int inWkid;
	int outWkid;
	String filter;
	String geometryType;
	String geometryFieldName;
	String version;
	String vendor;

	private WfsUtils utils = new WfsUtils();

	private static final String[] STRINGS = { "", "", "", "" };

	public OGCFilter(String srsName, int inWkid, int outWkid, String filter, String geometryType,
			String geometryFieldName, String version, String vendor) {
		this.srsName = srsName;
		this.inWkid = inWkid;
		this.outWkid = outWkid;
		this.filter = filter;
		this.geometryType = geometryType;
		this.geometryFieldName = geometryFieldName;
		this.version = version;
		this.vendor = vendor;
	}

	/**
	 * The filter element: a geometry (JSON, in the input spatial reference unless it names one) becomes a
	 * spatial filter on the geometry field in the spatial reference of the SRS name (else the output one);
	 * other text is read as a where clause, which must be read to its end. Empty filter or an always true
	 * clause: no filter.
	 */
	public String toOGCFilterString(List<String> errorMessages) throws WfsException {
		if (filter == null || filter.trim().isEmpty()) {
			return "";
		}
		AbstractGeometry geometry = new JsonGeometryParser().parse(filter, inWkid, false);
		if (geometry != null) {
			int wkid = utils.readWkid(srsName);
			if (!geometry.transform(geometry.getWkid(), (wkid == -1) ? outWkid : wkid, errorMessages)) {
				throw new WfsException(errorMessages);
			}
			String spatial = geometry.getOGCFilterString(geometryFieldName, version, errorMessages);
			if (spatial == null) {
				throw new WfsException(STRINGS[2] + geometry.getEsriGeometryType());
			}
			return STRINGS[0] + spatial + STRINGS[1];
		}
		CommonTokenStream tokens = new CommonTokenStream(new SqlLexer(filter));
		SqlParser parser = new SqlParser(tokens);
		String where = null;
		try {
			where = parser.where();
		} catch (Exception e) {
			where = null;
		}
		if (where == null || parser.getNumberOfSyntaxErrors() > 0 || tokens.LA(1) != Token.EOF) {
			throw new WfsException(STRINGS[3] + filter);
		}
		return where.isEmpty() ? "" : STRINGS[0] + where + STRINGS[1];
	}
}
