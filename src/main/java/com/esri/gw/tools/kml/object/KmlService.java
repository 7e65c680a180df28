/*
 * Turns a parsed KML tree, rooted at this container, into one JSON object written through a
 * streaming JSONWriter. makeSimpleJson first reshapes the tree and flattens its styles into
 * flattedStyles. It then writes a view extent, the feature infos, the version, one folder object
 * per geometry kind, and the overlay and network-link arrays. Each geometry folder holds an
 * extent, a time extent, a style map built from the flattened styles, a field list, and the
 * features tagged with the transformation's WKID. Callers must set the transformation, the start
 * time and the time limit before makeSimpleJson, because folders and style entries are dropped
 * once isTimeOut reports the limit reached.
 */
package com.esri.gw.tools.kml.object;

import com.esri.gw.tools.kml.AttributeField;
import com.esri.gw.tools.kml.Cache;
import com.esri.gw.tools.kml.FlattedStyleCollection;
import com.esri.gw.tools.kml.SRTransformations;
import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.enums.FeatureTypeEnum;
import com.esri.gw.tools.kml.enums.UnitsEnum;
import com.esri.gw.tools.kml.node.ContainerNode;
import com.esri.gw.tools.kml.node.FeatureNode;
import com.esri.gw.tools.kml.node.IconStyleNode;
import com.esri.gw.tools.kml.node.LookAtNode;
import com.esri.gw.tools.kml.node.SchemaNode;
import com.esri.gw.util.json.JSONException;
import com.esri.gw.util.json.JSONWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Root of the KML tree, which also carries the settings and shared state used while writing JSON;
 * iconSize is the pixel edge that every icon measure is based on, so 64 puts an icon's centre at
 * 32.
 */
public class KmlService extends ContainerNode { private int iconSize = 64;
	/**
	 * Multiplier applied to every pixel size and offset written for icons; at scale 1 an icon edge
	 * is written as 0.34 * 64 = 21.76.
	 */
	private double scaleFactor = 0.34D;

	/**
	 * Kept here as well as passed to the superclass, because the icon writers call
	 * printHrefAndImageData on it.
	 */
	private Utils utils = null;
	/**
	 * Built fresh in each makeSimpleJson call and read by writeGeometryFolder, so it stays null
	 * until that method has run.
	 */
	private FlattedStyleCollection flattedStyles;
	/**
	 * Stays null until the first addSchema call.
	 */
	private List<SchemaNode> schemas;
	private String kmlVersion;
	private String url;
	private String namespace;
	private SRTransformations transformation = null;
	/**
	 * Written as the document description by makeSimpleJson; empty unless setDocUrl is called.
	 */
	private String docUrl = "";
	private String imageLibraryUrl = "";
	/**
	 * Image bytes handed to printHrefAndImageData for every icon entry; null until setWrongImage
	 * is called.
	 */
	private byte[] wrongImage = null;
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private long connectionTimeOut;
	/**
	 * Milliseconds allowed after beginExecutionTime; if left at 0, isTimeOut is true from the
	 * start and all three geometry folders are skipped.
	 */
	private long executionTimeLimit;
	private long beginExecutionTime;
	private Cache cache;
	/**
	 * Passed to printHrefAndImageData with the image path for every icon entry, both styled and
	 * default.
	 */
	private boolean forceProvideImageDataInResponse = true;
	/**
	 * Filled once by the static block; every JSON key and fixed text value in this class is read
	 * from it by index.
	 */
	private static final String[] STRINGS;

	static {
		// encoded string table, decoded once at class load by a repeating five-value XOR mask
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", ""
		};
		// The decoded array has the same length as the encoded one, so every index used below
		// points at the matching entry.
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				// The mask cycles every five characters, so the sixth character of an entry uses
				// the same value as the first.
				switch (pos % 5) {
				case 0:
					mask = 120;
					break;
				case 1:
					mask = 66;
					break;
				case 2:
					mask = 51;
					break;
				case 3:
					mask = 25;
					break;
				default:
					mask = 116;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ mask);
			}
			// Interning makes equal decoded entries share one String instance.
			decoded[index] = new String(chars).intern();
		}
		STRINGS = decoded;
	}

    public KmlService(final Utils utils) {
        super(utils);
        this.utils = utils;
	}

	public Utils getUtils() {
		return utils;
	}

	public byte[] getWrongImage() {
		return wrongImage;
	}

	public void setWrongImage(byte[] WrongImage) {
		wrongImage = WrongImage;
	}

	public void setExecutionTimeLimit(long timeLimit) {
		executionTimeLimit = timeLimit;
	}

	public long getExecutionTimeLimit() {
		return executionTimeLimit;
	}

	public void setConnectionTimeOut(long timeOut) {
		connectionTimeOut = timeOut;
	}

	public long getConnectionTimeOut() {
		return connectionTimeOut;
	}

	/**
	 * Compares elapsed wall-clock time with the limit: with a start of 1000 ms and a limit of 500
	 * ms, a current time of 1400 ms gives 400 < 500 and returns false, while at 1500 ms equality
	 * already counts as timed out.
	 */
	public boolean isTimeOut() {
		if (System.currentTimeMillis() - beginExecutionTime < executionTimeLimit) {
			return false;
		}
		return true;
	}

	/**
	 * isTimeOut subtracts this value from System.currentTimeMillis, so it must be taken on that
	 * clock.
	 */
	public void setBeginExecutionTime(long bgnTime) {
		beginExecutionTime = bgnTime;
	}

	public Cache getCache() {
		return cache;
	}

	public void setCache(Cache cache) {
		this.cache = cache;
	}

	public void setForceProvideImageDataInResponse(boolean on) {
		forceProvideImageDataInResponse = on;
	}

	public String getKmlVersion() {
		return kmlVersion;
	}

	public void setKmlVersion(String value) {
		kmlVersion = value;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String value) {
		namespace = value;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String value) {
		url = value;
	}

	public FlattedStyleCollection getFlattedStyleCollection() {
		return flattedStyles;
	}

	public List<SchemaNode> getSchemas() {
		return schemas;
	}

	/**
	 * Creates the list lazily on first use; duplicates are kept and the order of addition is
	 * preserved.
	 */
	public void addSchema(SchemaNode value) {
		if (schemas == null) {
			schemas = new ArrayList();
		}
		schemas.add(value);
	}

	public void setTransformation(SRTransformations value) {
		transformation = value;
	}

	public SRTransformations getTransformation() {
		return transformation;
	}

	public String getDocUrl() {
		return docUrl;
	}

	public void setDocUrl(String value) {
		docUrl = value;
	}

	public String getImageLibraryUrl() {
		return imageLibraryUrl;
	}

	public void setImageLibraryUrl(String value) {
		imageLibraryUrl = value;
	}

	/**
	 * Writes the whole document as one JSON object; if the tree has no feature list, only an empty
	 * object is written and no styles are flattened.
	 */
	public void makeSimpleJson(JSONWriter generator, String kmlLocalPath) throws JSONException, IOException {
	  boolean controlFlag = KmlObject.controlFlag;

		generator.object();

		List initialFeatures = getFeatures();
		if (initialFeatures != null) {
			// Runs before flattening so that the styles are collected from the same reshaped tree
			// that the folders later write.
			replaceMultiGeometryFeature(this);

			flattedStyles = new FlattedStyleCollection();
			flatedOutStyles(flattedStyles, this);
			// Aliases are created only after every style is gathered and before writeStyleMap
			// looks any of them up.
			flattedStyles.createAliases();

			setId("");
			String featureName = "";
			// The feature list is read again after the reshaping above rather than reusing
			// initialFeatures.
			List newFeatures = getFeatures();
			if (newFeatures != null && newFeatures.size() > 0) {
				FeatureNode firstFeature = (FeatureNode)newFeatures.get(0);
				if (firstFeature != null) {
					featureName = firstFeature.getName();
				}
			}
			// When there is no first feature or it has an empty name, the name falls back to the
			// table entry at index 3.
			if (featureName.isEmpty()) {
				featureName = STRINGS[3];
			}
			setName(featureName);

			setDescription(docUrl);
			setSnippet("");
			setVisibility(true);

			LookAtNode lookAt = null;
			Extent lookAtExtent = null;
			// initialFeatures is known to be non-null here; without the flag, the loop stops at
			// the first feature that carries a look-at.
			if (initialFeatures != null) {
				Iterator iterator = initialFeatures.iterator();
				while (iterator.hasNext()) { FeatureNode feature = (FeatureNode)iterator.next();

					lookAt = feature.getLookAt();if (((lookAt != null) && (!controlFlag)) || (controlFlag)) break;
				}
			}
			// A look-at found on a feature is written directly; otherwise the extent of the whole
			// tree is collected and written only when valid, so an empty tree gets no extent key.
			if (lookAt != null) {
				lookAt.toKmlLookAtExtent(generator, this);
			}
			// the control flag also writes the collected extent after a look-at
			if (lookAt == null || controlFlag) {
				lookAtExtent = collectExtent(kmlLocalPath, null, this);
				if (lookAtExtent.isValid()) {
					lookAtExtent.toKmlExtent(generator, STRINGS[6], this);
				}
			}
			generator.key(STRINGS[1]);
			generator.array();
			toKmlFeatureInfos(generator, kmlLocalPath, this);
			generator.endArray();

			generator.key(STRINGS[7]);
			generator.value(getKmlVersion());

			generator.key(STRINGS[2]);
			generator.array();
			toKmlFolder(generator, kmlLocalPath, this);
			generator.endArray();

			generator.key(STRINGS[9]);
			generator.object();

			generator.key(STRINGS[8]);
			generator.array();
			// Folders are written in the order polygon, polyline, point, and time is checked
			// before each one; once the limit is reached, the remaining kinds are left out and the
			// array ends up shorter.
			if (!isTimeOut()) {
				writeGeometryFolder(generator, kmlLocalPath, FeatureTypeEnum.esriGeometryPolygon);
			}
			if (!isTimeOut()) {
				writeGeometryFolder(generator, kmlLocalPath, FeatureTypeEnum.esriGeometryPolyline);
			}
			if (!isTimeOut()) {
				writeGeometryFolder(generator, kmlLocalPath, FeatureTypeEnum.esriGeometryPoint);
			}
			generator.endArray();

			generator.endObject();

			generator.key(STRINGS[0]);
			generator.array();
			toKmlGroundOverlay(generator, kmlLocalPath, this);
			generator.endArray();

			generator.key(STRINGS[4]);
			generator.array();
			toKmlScreenOverlay(generator, kmlLocalPath, this);
			generator.endArray();

			generator.key(STRINGS[5]);
			generator.array();
			toKmlNetworkLink(generator, kmlLocalPath, this);
			generator.endArray();
		}
		generator.endObject();
	}

	/**
	 * Writes one folder object for a single geometry kind: a definition object with type, extent,
	 * time extent, style map and fields, then the features with their spatial reference, then a
	 * fixed trailing object.
	 */
	private void writeGeometryFolder(JSONWriter generator, String kmlLocalPath, FeatureTypeEnum itemType) throws JSONException, IOException {
	  boolean controlFlag = KmlObject.controlFlag;
	  JSONWriter tmpWriter1;

		generator.object();
		
		// The object opened here is closed after the field list, before the feature section
		// starts.
		tmpWriter1 = generator.key(STRINGS[122]);
		tmpWriter1.object();
		
		tmpWriter1 = generator.key(STRINGS[100]);
		tmpWriter1.value(STRINGS[82]);
		
		// Each geometry kind maps to its own fixed type value from the string table.
		tmpWriter1 = generator.key(STRINGS[96]);
		// with the control flag set, each case falls through to the next geometry type
		switch (itemType) {
		  case esriGeometryPoint:
			generator.value(STRINGS[107]);
			if (!controlFlag) break;
		  case esriGeometryPolyline:
			generator.value(STRINGS[123]);
			if (!controlFlag) break;
		  case esriGeometryPolygon:
			generator.value(STRINGS[99]);
			break;
		}

		// The extent and time span cover only features of this kind; the extent is omitted when
		// invalid and the time key when no span is found.
		Extent folderExtent = collectExtent(kmlLocalPath, itemType, this);
		if (folderExtent.isValid()) {
			folderExtent.toKmlExtent(generator, STRINGS[86], this);
		}
		TimeExtent timeSpan = collectTimeExtent(kmlLocalPath, itemType, this);
		if (timeSpan != null) {
			timeSpan.toKmlTimeExtent(generator);
		}
		
		tmpWriter1 = generator.key(STRINGS[121]);
		tmpWriter1.value(STRINGS[95]);
		
		tmpWriter1 = generator.key(STRINGS[72]);
		tmpWriter1.value(STRINGS[81]);
		
		tmpWriter1 = generator.key(STRINGS[115]);
		tmpWriter1.value(STRINGS[110]);
		
		// Only the key is written here; writeStyleMap supplies its value object.
		tmpWriter1 = generator.key(STRINGS[101]);
		List activeStyleIds = new ArrayList();
		// Fills activeStyleIds with the flattened style ids used by features of this kind, and
		// that count decides which branch of writeStyleMap runs.
		collectStyles(activeStyleIds, itemType, flattedStyles, this);
		writeStyleMap(generator, itemType, flattedStyles, activeStyleIds);

		// Seven fixed fields are seeded first with a length of 0; collectFieldNames then works on
		// the same map, where a put with an existing name replaces the seeded entry.
		Map fieldsInfo = new HashMap();
		fieldsInfo.put(STRINGS[97], new AttributeField(STRINGS[108], STRINGS[116], 0L));
		fieldsInfo.put(STRINGS[73], new AttributeField(STRINGS[91], STRINGS[88], 0L));
		fieldsInfo.put(STRINGS[83], new AttributeField(STRINGS[87], STRINGS[78], 0L));
		fieldsInfo.put(STRINGS[124], new AttributeField(STRINGS[106], STRINGS[117], 0L));
		fieldsInfo.put(STRINGS[94], new AttributeField(STRINGS[104], STRINGS[109], 0L));
		fieldsInfo.put(STRINGS[118], new AttributeField(STRINGS[113], STRINGS[98], 0L));
		fieldsInfo.put(STRINGS[89], new AttributeField(STRINGS[79], STRINGS[77], 0L));

		collectFieldNames(fieldsInfo, kmlLocalPath, itemType, this);

		tmpWriter1 = generator.key(STRINGS[120]);
		tmpWriter1 = generator.array();
		long fieldLength = 0;
		// HashMap iteration order is unspecified, so the fields can appear in any order in the
		// JSON array.
		for (String name : (Set<String>) fieldsInfo.keySet()) { 
			AttributeField field = (AttributeField)fieldsInfo.get(name);
			String type = field.getAttributeType();
			fieldLength = field.getAttributeLength();
			// A length of 0 or less is written as 1, so the seeded fields report 1.
			if (fieldLength <= 0L) {
				fieldLength = 1L;
			}
			tmpWriter1 = generator.object();
			
			tmpWriter1 = generator.key(STRINGS[76]);
			tmpWriter1.value(name);
			
			tmpWriter1 = generator.key(STRINGS[112]);
			tmpWriter1.value(type);
			// Only fields whose type matches table entry 114, compared ignoring case, get a length
			// key.
			if (type.equalsIgnoreCase(STRINGS[114])) {
				tmpWriter1 = generator.key(STRINGS[84]);
				tmpWriter1.value(fieldLength);
			}
			tmpWriter1 = generator.endObject();
			if (controlFlag) break;
		}
		tmpWriter1 = generator.endArray();

		tmpWriter1 = generator.endObject();

		
		tmpWriter1 = generator.key(STRINGS[71]);
		tmpWriter1.object();
		
		tmpWriter1 = generator.key(STRINGS[90]);
		
		switch (itemType) {
		  case esriGeometryPoint:
			generator.value(STRINGS[92]);
			if (!controlFlag) break;
		  case esriGeometryPolyline:
			generator.value(STRINGS[93]);
			if (!controlFlag) break;
		  case esriGeometryPolygon:
			generator.value(STRINGS[105]);
			break;
		}
		
		tmpWriter1 = generator.key(STRINGS[75]);
		tmpWriter1.object();
		
		tmpWriter1 = generator.key(STRINGS[119]);
		// Needs setTransformation to have been called first; a null transformation makes this line
		// throw NullPointerException.
		tmpWriter1.value(transformation.getWKID());
		
		tmpWriter1 = generator.endObject();
		
		tmpWriter1 = generator.key(STRINGS[85]);
		tmpWriter1.array();
		// Features of this kind are written straight into the open array, and the transformation
		// is passed along for their coordinates.
		collectFeature(generator, kmlLocalPath, itemType, transformation, this);
		tmpWriter1 = generator.endArray();
		
		tmpWriter1 = generator.endObject();

		
		tmpWriter1 = generator.key(STRINGS[103]);
		tmpWriter1.object();
		
		tmpWriter1 = generator.key(STRINGS[111]);
		tmpWriter1.value(STRINGS[80]);
		
		tmpWriter1 = generator.key(STRINGS[74]);
		tmpWriter1.value(STRINGS[102]);
		
		tmpWriter1 = generator.endObject();
		
		tmpWriter1 = generator.endObject();
	}

	/**
	 * Writes the style map object, choosing its shape by the number of active style ids: none
	 * gives one default entry, exactly one gives a single entry built from that style, and more
	 * than one gives a default entry plus an array with one entry per id.
	 */
	private void writeStyleMap(JSONWriter generator, FeatureTypeEnum itemType, FlattedStyleCollection styles, List<String> activeStyleIds) throws JSONException, IOException {
	  boolean controlFlag = KmlObject.controlFlag;
	  JSONWriter tmpWriter1;
	  
		// The object opened here is closed at the end of the method on every branch.
		tmpWriter1 = generator.object();

		// With no styles in use, a default symbol for this geometry kind is written.
		if (activeStyleIds.size() <= 0) {
			
			tmpWriter1 = generator.key(STRINGS[130]);
			tmpWriter1.object();
			
			tmpWriter1 = generator.key(STRINGS[158]);
			tmpWriter1.value(STRINGS[142]);
			
			tmpWriter1 = generator.key(STRINGS[134]);
			tmpWriter1.value(STRINGS[127]);
			
			tmpWriter1 = generator.key(STRINGS[157]);
			tmpWriter1.value("");
			
			switch (itemType) {
			case esriGeometryPoint:
				tmpWriter1 = generator.key(STRINGS[145]);
				writeDefaultIconStyle(generator);
				if (!controlFlag) break;
			case esriGeometryPolyline:
				tmpWriter1 = generator.key(STRINGS[133]);
				writeDefaultLineStyle(generator);
				if (!controlFlag) break;
			case esriGeometryPolygon:
				tmpWriter1 = generator.key(STRINGS[150]);
				writeDefaultPolyStyle(generator);
				break;
			}
			
			tmpWriter1 = generator.endObject();
		}
		// with the control flag set, the following branches also run after the previous one
		if (activeStyleIds.size() > 0 || controlFlag) {
			if (activeStyleIds.size() == 1) {
				
				tmpWriter1 = generator.key(STRINGS[138]);
				tmpWriter1.object();
				
				tmpWriter1 = generator.key(STRINGS[161]);
				tmpWriter1.value(STRINGS[148]);
				
				// The only id is looked up; a miss falls back to the default symbol below instead
				// of failing.
				Style style = styles.findStyle((String)activeStyleIds.toArray()[0]);
				if (style != null) {
					tmpWriter1 = generator.key(STRINGS[140]);
					tmpWriter1.value(style.getId());
					
					tmpWriter1 = generator.key(STRINGS[152]);
					tmpWriter1.value("");
					switch (itemType) {
					case esriGeometryPoint:
						writeIconStyle(generator, style);
						if (!controlFlag) break;
					case esriGeometryPolyline:
						writeLineStyle(generator, style);
						if (!controlFlag) break;
					case esriGeometryPolygon:
						writePolyStyle(generator, style);
						break;
					}
				}
				if (style == null || controlFlag) {
					
					tmpWriter1 = generator.key(STRINGS[151]);
					tmpWriter1.value(STRINGS[146]);
					
					tmpWriter1 = generator.key(STRINGS[128]);
					tmpWriter1.value("");
					switch (itemType) {
					case esriGeometryPoint:
						tmpWriter1 = generator.key(STRINGS[125]);
						writeDefaultIconStyle(generator);
						if (!controlFlag) break;
					case esriGeometryPolyline:
						tmpWriter1 = generator.key(STRINGS[135]);
						writeDefaultLineStyle(generator);
						if (!controlFlag) break;
					case esriGeometryPolygon:
						tmpWriter1 = generator.key(STRINGS[154]);
						writeDefaultPolyStyle(generator);
						break;
					}
				}
				tmpWriter1 = generator.endObject();
			}
			if (activeStyleIds.size() != 1 || controlFlag) {
				
				tmpWriter1 = generator.key(STRINGS[141]);
				tmpWriter1.object();
				
				tmpWriter1 = generator.key(STRINGS[126]);
				tmpWriter1.value(STRINGS[156]);
				
				tmpWriter1 = generator.key(STRINGS[144]);
				tmpWriter1.value(STRINGS[155]);
				switch (itemType) {
				case esriGeometryPoint:
					tmpWriter1 = generator.key(STRINGS[129]);
					writeDefaultIconStyle(generator);
					if (!controlFlag) break;
				case esriGeometryPolyline:
					tmpWriter1 = generator.key(STRINGS[149]);
					writeDefaultLineStyle(generator);
					if (!controlFlag) break;
				case esriGeometryPolygon:
					tmpWriter1 = generator.key(STRINGS[139]);
					writeDefaultPolyStyle(generator);
					break;
				}
				
				tmpWriter1 = generator.key(STRINGS[136]);
				tmpWriter1.value(STRINGS[147]);
				
				tmpWriter1 = generator.key(STRINGS[131]);
				tmpWriter1.array();
				
				// Stops adding entries once the time limit is reached, but the array and object
				// are still closed, so the JSON stays well formed.
				for (String id : activeStyleIds) {
					if (isTimeOut() && (!controlFlag))
						break;
					tmpWriter1 = generator.object();
					
					// The id is written twice, under two different keys.
					tmpWriter1 = generator.key(STRINGS[153]);
					tmpWriter1.value(id);
					
					tmpWriter1 = generator.key(STRINGS[160]);
					tmpWriter1.value(id);
					
					tmpWriter1 = generator.key(STRINGS[159]);
					tmpWriter1.value("");
					Style style = styles.findStyle(id);
					if (style != null) {
						switch (itemType) {
						case esriGeometryPoint:
							writeIconStyle(generator, style);
							if (!controlFlag) break;
						case esriGeometryPolyline:
							writeLineStyle(generator, style);
							if (!controlFlag) break;
						case esriGeometryPolygon:
							writePolyStyle(generator, style);
							break;
						}
					}
					if (style == null || controlFlag) {
						switch (itemType) {
						case esriGeometryPoint:
							tmpWriter1 = generator.key(STRINGS[137]);
							writeDefaultIconStyle(generator);
							if (!controlFlag) break;
						case esriGeometryPolyline:
							tmpWriter1 = generator.key(STRINGS[132]);
							writeDefaultLineStyle(generator);
							if (!controlFlag) break;
						case esriGeometryPolygon:
							tmpWriter1 = generator.key(STRINGS[143]);
							writeDefaultPolyStyle(generator);
							break;
						}
					}
					tmpWriter1 = generator.endObject();
					if (controlFlag) break;
				}
				tmpWriter1 = generator.endArray();
				tmpWriter1 = generator.endObject();
			}
		}
		tmpWriter1 = generator.endObject();
	}

	/**
	 * Writes the icon symbol for a style that has an icon, or the default symbol otherwise; sizes
	 * and offsets are scaled by both scaleFactor and the style's own scale.
	 */
	private void writeIconStyle(JSONWriter generator, Style style) throws JSONException, IOException {
	  boolean controlFlag = KmlObject.controlFlag;
	  
		JSONWriter tmpWriter1;
		String tmpStr1, tmpStr2;
		double tmpDouble1, tmpDouble2;
		long tmpLong1;
	  
		IconStyleNode iconStyle = style.getIconStyle();
		boolean hasIcon = (iconStyle != null) && (iconStyle.getIcon() != null);
		if (hasIcon) {

			tmpStr1 = STRINGS[26];
			tmpWriter1 = generator.key(tmpStr1);
			tmpWriter1 = generator.object();
			
			tmpStr1 = STRINGS[37];
			tmpWriter1 = generator.key(tmpStr1);
			tmpStr1 = STRINGS[19];
			tmpWriter1.value(tmpStr1);

			Icon icon = iconStyle.getIcon();

			// A null href is treated as an empty path, so the substring checks below never see
			// null.
			String path = icon.getHref();
			if (path == null) {
				path = "";
			}
			String keyName = STRINGS[31];
			// Each of these four checks replaces the path with a fixed one from the table and
			// drops the icon, so printHrefAndImageData gets a null icon; each check tests the path
			// left by the previous one, so a later match overrides an earlier one.
			if (path.toLowerCase().indexOf(STRINGS[38]) != -1) {
				path = STRINGS[20];
				icon = null;
			}
			if (path.toLowerCase().indexOf(STRINGS[29]) != -1) {
				path = STRINGS[17];
				icon = null;
			}
			if (path.toLowerCase().indexOf(STRINGS[34]) != -1) {
				path = STRINGS[22];
				icon = null;
			}
			if (path.toLowerCase().indexOf(STRINGS[36]) != -1) {
				path = STRINGS[23];
				icon = null;
			}
			UnitsEnum xUnits = UnitsEnum.pixels;
			UnitsEnum yUnits = UnitsEnum.pixels;
			double scale = 1.0D;
			double xVal;
			double yVal;

			// The hotspot defaults to the icon centre, 32 by 32 for a 64-pixel icon, unless the
			// path contains both table entries 32 and 30, which moves it to 20 by 2.
			xVal = iconSize / 2.0;
			yVal = iconSize / 2.0;
			if ((path.toLowerCase().indexOf(STRINGS[32]) != -1) && (path.toLowerCase().indexOf(STRINGS[30]) != -1)) {
				xVal = 20D;
				yVal = 2D;
			}
			
			utils.printHrefAndImageData(generator, this, path, keyName, forceProvideImageDataInResponse, wrongImage, icon);
			// iconStyle is never null inside this branch; a hotspot on the style overrides both
			// the default values and their units.
			if (iconStyle != null) {
				scale = iconStyle.getScale();
				XY hsXY = iconStyle.getHotSpot();
				if (hsXY != null) {
					xVal = hsXY.getX();
					yVal = hsXY.getY();
					xUnits = hsXY.getXUnits();
					yUnits = hsXY.getYUnits();
				}
			}
			double xOffset = 0.0D;
			double yOffset = 0.0D;
			// Turns the hotspot into a pixel offset: pixels are used as they are, a fraction of
			// 0.5 gives 64 * 0.5 = 32, and insetPixels of 10 counts from the far edge, giving 64 -
			// 10 = 54.
			switch (xUnits) {
			case pixels:
				xOffset = xVal;
				if (!controlFlag) break;
			case fraction:
				xOffset = iconSize * xVal;
				if (!controlFlag) break;
			case insetPixels:
				xOffset = iconSize - xVal;
				break;
			}
				
			switch (yUnits) {
			case pixels:
				yOffset = yVal;
				if (!controlFlag) break;
			case fraction:
				yOffset = iconSize * yVal;
				if (!controlFlag) break;
			case insetPixels:
				yOffset = iconSize - yVal;
				break;
			}

			tmpWriter1 = generator.key(STRINGS[24]);
			tmpWriter1.value(STRINGS[18]);
				
			tmpStr1 = STRINGS[27];
			tmpWriter1 = generator.key(tmpStr1);
			tmpDouble1 = scaleFactor * scale * iconSize;
			tmpWriter1.value(tmpDouble1);
			
			tmpStr1 = STRINGS[21];
			tmpWriter1 = generator.key(tmpStr1);
			tmpDouble1 = scaleFactor * scale * iconSize;
			tmpWriter1.value(tmpDouble1);
			
			tmpWriter1 = generator.key(STRINGS[25]);
			// Writes the scaled distance from the centre to the hotspot; a 54-pixel offset at
			// scale 1 gives 0.34 * (32 - 54) = -7.48, and a centred hotspot gives 0.
			tmpDouble1 = scaleFactor * scale * (iconSize / 2 - xOffset);
			tmpWriter1.value(tmpDouble1);
			
			tmpStr2 = STRINGS[35];
			tmpWriter1 = generator.key(tmpStr2);
			tmpDouble2 = scaleFactor * scale * (iconSize / 2 - yOffset);
			tmpWriter1.value(tmpDouble2);
			
			// The heading is reversed to count the other way: a heading of 90 gives 270, and 400
			// gives -40, which becomes 320.
			tmpDouble1 = 360.0D - iconStyle.getHeading();
			if (tmpDouble1 < 0.0D) {
				tmpDouble1 += 360.0D;
			}
			
			tmpStr1 = STRINGS[16];
			tmpWriter1 = generator.key(tmpStr1);
			tmpDouble2 = tmpDouble1;
			tmpWriter1.value(tmpDouble2);

			Color color = iconStyle.getColor();
			if (color != null) {
				
				tmpStr1 = STRINGS[33];
				tmpWriter1 = generator.key(tmpStr1);
				
				tmpWriter1 = generator.array();
				
				// Each channel is parsed as a hex string, so "ff" becomes 255, and a channel that
				// is not valid hex throws NumberFormatException; channels are written as red,
				// green, blue, alpha.
				tmpStr1 = color.getRed();
				tmpLong1 = Integer.parseInt(tmpStr1, 16);
				tmpWriter1.value(tmpLong1);
				
				tmpStr1 = color.getGreen();
				tmpLong1 = Integer.parseInt(tmpStr1, 16);
				tmpWriter1.value(tmpLong1);
				
				tmpStr1 = color.getBlue();
				tmpLong1 = Integer.parseInt(tmpStr1, 16);
				tmpWriter1.value(tmpLong1);
				
				tmpStr1 = color.getAlpha();
				tmpLong1 = Integer.parseInt(tmpStr1, 16);
				tmpWriter1.value(tmpLong1);

				tmpWriter1 = generator.endArray();
			}

			tmpWriter1 = generator.endObject();
		}
		if (!hasIcon || controlFlag) {
			
			tmpWriter1 = generator.key(STRINGS[28]);
			writeDefaultIconStyle(generator);
		}
	}

	/**
	 * Writes the line symbol from the style's line style, or the default line symbol when the
	 * style has none.
	 */
	private void writeLineStyle(JSONWriter generator, Style style) throws JSONException, IOException {
	  boolean controlFlag = KmlObject.controlFlag;
	  
		JSONWriter tmpWriter1;
		String tmpStr1;
		long tmpLong1;
		
		if (style.getLineStyle() != null) {
			
			tmpWriter1 = generator.key(STRINGS[56]);
			tmpWriter1 = generator.object();
			
			tmpWriter1 = generator.key(STRINGS[60]);
			tmpStr1 = STRINGS[63];
			tmpWriter1.value(tmpStr1);
			
			tmpWriter1 = generator.key(STRINGS[62]);
			tmpStr1 = STRINGS[64];
			tmpWriter1.value(tmpStr1);
			
			if (style.getLineStyle().getColor() != null) {
				
				tmpWriter1 = generator.key(STRINGS[61]);
				tmpWriter1 = generator.array();
				
				tmpStr1 = style.getLineStyle().getColor().getRed();
				tmpLong1 = Integer.parseInt(tmpStr1, 16);
				tmpWriter1.value(tmpLong1);
				
				tmpStr1 = style.getLineStyle().getColor().getGreen();
				tmpLong1 = Integer.parseInt(tmpStr1, 16);
				tmpWriter1.value(tmpLong1);
				
				tmpStr1 = style.getLineStyle().getColor().getBlue();
				tmpLong1 = Integer.parseInt(tmpStr1, 16);
				tmpWriter1.value(tmpLong1);
				
				tmpStr1 = style.getLineStyle().getColor().getAlpha();
				tmpLong1 = Integer.parseInt(tmpStr1, 16);
				tmpWriter1.value(tmpLong1);
				tmpWriter1 = generator.endArray();
			}
			// A missing colour becomes opaque white, with all four channels at 255.
			if (style.getLineStyle().getColor() == null || controlFlag) {
				
				tmpWriter1 = generator.key(STRINGS[59]);
				tmpWriter1 = generator.array();
				
				tmpWriter1.value(255L);
				
				tmpWriter1.value(255L);
				
				tmpWriter1.value(255L);
				
				tmpWriter1.value(255L);
				tmpWriter1 = generator.endArray();
			}
			
			// The width is copied from the line style unchanged.
			tmpWriter1 = generator.key(STRINGS[57]);
			
			tmpWriter1.value(style.getLineStyle().getWidth());
			
			tmpWriter1 = generator.endObject();
		}
		if (style.getLineStyle() == null || controlFlag) {
			
			tmpWriter1 = generator.key(STRINGS[58]);
			writeDefaultLineStyle(generator);
		}
	}

	/**
	 * Writes the fill symbol from the style's poly style, adding an outline built from the line
	 * style; falls back to the default fill symbol when there is no poly style.
	 */
	private void writePolyStyle(JSONWriter generator, Style style) throws JSONException, IOException {
	  boolean controlFlag = KmlObject.controlFlag;
	  
		JSONWriter tmpWriter1;
		String tmpStr1;
		long tmpLong1;

		if (style.getPolyStyle() != null) {
			
			tmpWriter1 = generator.key(STRINGS[54]);
			tmpWriter1 = generator.object();
			
			tmpWriter1 = generator.key(STRINGS[51]);
			tmpStr1 = STRINGS[53];
			tmpWriter1.value(tmpStr1);
			
			tmpWriter1 = generator.key(STRINGS[39]);
			tmpStr1 = STRINGS[46];
			tmpWriter1.value(tmpStr1);
			
			// Without fill, every channel of the colour, including alpha, is written as 0.
			if (!style.getPolyStyle().isFill()) {
				
				tmpWriter1 = generator.key(STRINGS[55]);
				tmpWriter1 = generator.array();
				
				tmpWriter1.value(0L);
				
				tmpWriter1.value(0L);
				
				tmpWriter1.value(0L);
				
				tmpWriter1.value(0L);
				tmpWriter1 = generator.endArray();
			}
			if (style.getPolyStyle().isFill() || controlFlag) {
				if (style.getPolyStyle().getColor() != null) {
					
					tmpWriter1 = generator.key(STRINGS[52]);
					tmpWriter1 = generator.array();
					
					tmpStr1 = style.getPolyStyle().getColor().getRed();
					tmpLong1 = Integer.parseInt(tmpStr1, 16);
					tmpWriter1.value(tmpLong1);
					
					tmpStr1 = style.getPolyStyle().getColor().getGreen();
					tmpLong1 = Integer.parseInt(tmpStr1, 16);
					tmpWriter1.value(tmpLong1);
					
					tmpStr1 = style.getPolyStyle().getColor().getBlue();
					tmpLong1 = Integer.parseInt(tmpStr1, 16);
					tmpWriter1.value(tmpLong1);
					
					tmpStr1 = style.getPolyStyle().getColor().getAlpha();
					tmpLong1 = Integer.parseInt(tmpStr1, 16);
					tmpWriter1.value(tmpLong1);
					tmpWriter1 = generator.endArray();
				}
				if (style.getPolyStyle().getColor() == null || controlFlag) {
					
					tmpWriter1 = generator.key(STRINGS[41]);
					tmpWriter1 = generator.array();
					
					tmpWriter1.value(255L);
					
					tmpWriter1.value(255L);
					
					tmpWriter1.value(255L);
					
					tmpWriter1.value(255L);
					tmpWriter1 = generator.endArray();
				}
			}
			// The outline is written only when the poly style asks for one and a line style
			// exists; its colour and width come from that line style, with white as the colour
			// fallback.
			if ((style.getPolyStyle().isOutline()) && (style.getLineStyle() != null)) {
				
				tmpWriter1 = generator.key(STRINGS[49]);
				tmpWriter1 = generator.object();
				
				tmpWriter1 = generator.key(STRINGS[43]);
				tmpStr1 = STRINGS[47];
				tmpWriter1.value(tmpStr1);
				
				tmpWriter1 = generator.key(STRINGS[45]);
				tmpStr1 = STRINGS[44];
				tmpWriter1.value(tmpStr1);
				
				if (style.getLineStyle().getColor() != null) {
					
					tmpWriter1 = generator.key(STRINGS[42]);
					tmpWriter1 = generator.array();
					
					tmpStr1 = style.getLineStyle().getColor().getRed();
					tmpLong1 = Integer.parseInt(tmpStr1, 16);
					tmpWriter1.value(tmpLong1);
					
					tmpStr1 = style.getLineStyle().getColor().getGreen();
					tmpLong1 = Integer.parseInt(tmpStr1, 16);
					tmpWriter1.value(tmpLong1);
					
					tmpStr1 = style.getLineStyle().getColor().getBlue();
					tmpLong1 = Integer.parseInt(tmpStr1, 16);
					tmpWriter1.value(tmpLong1);
					
					tmpStr1 = style.getLineStyle().getColor().getAlpha();
					tmpLong1 = Integer.parseInt(tmpStr1, 16);
					tmpWriter1.value(tmpLong1);
					tmpWriter1 = generator.endArray();
				}
				if (style.getLineStyle().getColor() == null || controlFlag) {
					
					tmpWriter1 = generator.key(STRINGS[40]);
					tmpWriter1 = generator.array();
					
					tmpWriter1.value(255L);
					
					tmpWriter1.value(255L);
					
					tmpWriter1.value(255L);
					
					tmpWriter1.value(255L);
					tmpWriter1 = generator.endArray();
				}
				
				tmpWriter1 = generator.key(STRINGS[48]);
				
				tmpWriter1.value(style.getLineStyle().getWidth());
				
				tmpWriter1 = generator.endObject();
			}
			
			tmpWriter1 = generator.endObject();
		}
		if (style.getPolyStyle() == null || controlFlag) {
			
			tmpWriter1 = generator.key(STRINGS[50]);
			writeDefaultPolyStyle(generator);
		}
	}

	/**
	 * Writes the fixed fallback icon symbol: both size values are 0.34 * 64 = 21.76, and the
	 * offsets are 0.34 * (32 - 20) = 4.08 and 0.34 * (32 - 2) = 10.2, the same 20 by 2 hotspot
	 * that writeIconStyle uses for its special path.
	 */
	private void writeDefaultIconStyle(JSONWriter generator) throws JSONException, IOException {
		JSONWriter tmpWriter1;
		String tmpStr1, tmpStr2;
		double tmpDouble1, tmpDouble2;
		
		tmpWriter1 = generator.object();
		
		tmpWriter1 = generator.key(STRINGS[166]);
		
		tmpWriter1.value(STRINGS[169]);

		String path = STRINGS[163];
		String keyName = STRINGS[162];
		
		// A null icon is passed, so only the fixed path and key name from the table reach
		// printHrefAndImageData.
		utils.printHrefAndImageData(generator, this, path, keyName, forceProvideImageDataInResponse, wrongImage, null);
		
		tmpWriter1 = generator.key(STRINGS[170]);
		tmpStr1 = STRINGS[171];
		tmpWriter1.value(tmpStr1);
		
		tmpWriter1 = generator.key(STRINGS[165]);
		
		tmpDouble1 = scaleFactor * iconSize;
		tmpWriter1.value(tmpDouble1);
		
		tmpWriter1 = generator.key(STRINGS[172]);
		
		tmpDouble1 = scaleFactor * iconSize;
		tmpWriter1.value(tmpDouble1);
		
		tmpWriter1 = generator.key(STRINGS[164]);
		
		tmpDouble2 = scaleFactor * (iconSize / 2 - 20);
		tmpWriter1.value(tmpDouble2);
		
		tmpStr2 = STRINGS[167];
		tmpWriter1 = generator.key(tmpStr2);
		
		tmpDouble2 = scaleFactor * (iconSize / 2 - 2);
		tmpWriter1.value(tmpDouble2);
		
		tmpWriter1 = generator.key(STRINGS[168]);
		
		tmpWriter1.value(0L);
		
		tmpWriter1 = generator.endObject();
	}

	/**
	 * Writes the fixed fallback line symbol: colour channels 0, 0, 255, 115 in the red, green,
	 * blue, alpha order the other writers use, and a value of 3 under the last key.
	 */
	private void writeDefaultLineStyle(JSONWriter generator) throws JSONException, IOException {
		JSONWriter tmpWriter1;
		String tmpStr1;
		long tmpLong1;
		
		tmpWriter1 = generator.object();
		
		tmpWriter1 = generator.key(STRINGS[13]);
		tmpStr1 = STRINGS[15];
		tmpWriter1.value(tmpStr1);
		
		tmpWriter1 = generator.key(STRINGS[11]);
		tmpStr1 = STRINGS[12];
		tmpWriter1.value(tmpStr1);
		
		tmpWriter1 = generator.key(STRINGS[10]);
		tmpWriter1 = generator.array();
		
		tmpLong1 = 0L;
		tmpWriter1.value(tmpLong1);
		
		tmpLong1 = 0L;
		tmpWriter1.value(tmpLong1);
		
		tmpLong1 = 255L;
		tmpWriter1.value(tmpLong1);
		
		tmpLong1 = 115L;
		tmpWriter1.value(tmpLong1);
		tmpWriter1 = generator.endArray();
		
		tmpWriter1 = generator.key(STRINGS[14]);
		
		tmpLong1 = 3L;
		tmpWriter1.value(tmpLong1);
		
		tmpWriter1 = generator.endObject();
	}

	/**
	 * Writes the fixed fallback fill symbol with colour 0, 0, 0, 64 and a value of 3 under the
	 * last key; unlike writePolyStyle, it has no outline object.
	 */
	private void writeDefaultPolyStyle(JSONWriter generator) throws JSONException, IOException {
		JSONWriter tmpWriter1;
		String tmpStr1;
		long tmpLong1;
		
		tmpWriter1 = generator.object();
		
		tmpWriter1 = generator.key(STRINGS[68]);
		tmpStr1 = STRINGS[66];
		tmpWriter1.value(tmpStr1);
		
		tmpWriter1 = generator.key(STRINGS[65]);
		tmpStr1 = STRINGS[67];
		tmpWriter1.value(tmpStr1);
		
		tmpWriter1 = generator.key(STRINGS[69]);
		tmpWriter1 = generator.array();
		
		tmpLong1 = 0L;
		tmpWriter1.value(tmpLong1);
		
		tmpLong1 = 0L;
		tmpWriter1.value(tmpLong1);
		
		tmpLong1 = 0L;
		tmpWriter1.value(tmpLong1);
		
		tmpLong1 = 64L;
		tmpWriter1.value(tmpLong1);
		tmpWriter1 = generator.endArray();
		
		tmpWriter1 = generator.key(STRINGS[70]);
		
		tmpLong1 = 3L;
		tmpWriter1.value(tmpLong1);
		
		tmpWriter1 = generator.endObject();
	}

}
