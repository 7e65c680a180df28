/*
 * Turns a KML container and its nested child features into the JSON a map client reads, by walking
 * the child list recursively. The outputs are folder records with parent and child ids, per-type
 * feature references, style name lists, time and spatial extents, attribute field definitions, and
 * overlay and network-link output. Most traversals handle the direct children in list order first
 * and only then recurse into child containers, so a container's own results come before those of
 * its sub-containers. Most filter children by passing their numeric id to utils.isInList with the
 * requested folder string. Most also stop early when kmlService.isTimeOut() reports true. The
 * features list is shared mutable state: replaceMultiGeometryFeature rewrites it, and
 * flatedOutStyles fills the FlattedStyleCollection whose lookups collectStyles later uses.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.AttributeField;
import com.esri.gw.tools.kml.FlattedStyleCollection;
import com.esri.gw.tools.kml.SRTransformations;
import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.enums.FeatureTypeEnum;
import com.esri.gw.tools.kml.enums.StyleStateEnum;
import com.esri.gw.tools.kml.object.Extent;
import com.esri.gw.tools.kml.object.KmlService;
import com.esri.gw.tools.kml.object.Line;
import com.esri.gw.tools.kml.object.MultiGeometry;
import com.esri.gw.tools.kml.object.NetworkLink;
import com.esri.gw.tools.kml.object.Placemark;
import com.esri.gw.tools.kml.object.Polyline;
import com.esri.gw.tools.kml.object.Style;
import com.esri.gw.tools.kml.object.StyleMap;
import com.esri.gw.tools.kml.object.StyleSelector;
import com.esri.gw.tools.kml.object.TimeExtent;
import com.esri.gw.util.json.JSONException;
import com.esri.gw.util.json.JSONWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Both fields start as null and nothing here requires them to be set, so every traversal guards on
 * features != null and treats a null list as an empty container.
 */
public abstract class ContainerNode extends FeatureNode {
	
	/**
	 * Child nodes in document order; that order is the order in which every output method writes
	 * and merges results.
	 */
	private List<FeatureNode> features = null;
	/**
	 * Null for the root container; toKmlFolder writes -1 as the parent id in that case.
	 */
	private ContainerNode parent = null;
	/**
	 * JSON keys and marker values, referenced only by fixed index, so reordering entries changes
	 * which key or value each write produces.
	 */
	private static final String[] STRINGS;

	static {
		String[] encoded = {
			"", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", ""
		};
		// The array keeps the encoded length of 54 entries, and the highest index read anywhere in
		// this class is 53.
		STRINGS = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			STRINGS[n] = decode(encoded[n]);
		}
	}

	// 还原经过异或处理的字符串常量
	private static String decode(String s) {
		// Works on a copy of the characters, so the argument string itself is left untouched.
		char[] chars = s.toCharArray();
		for (int n = 0; n < chars.length; n++) {
			int key;
			// The key cycles with period five over character positions: position 0 and 5 use the
			// first key, and position 7 gives 7 % 5 = 2 and uses 47.
			switch (n % 5) {
				case 0:
					key = 55;
					break;
				case 1:
					key = 119;
					break;
				case 2:
					key = 47;
					break;
				case 3:
					key = 20;
					break;
				default:
					key = 27;
					break;
			}
			// XOR with the same key is its own inverse, so running decode over its own output
			// returns the original input.
			chars[n] = (char) (chars[n] ^ key);
		}
		// Interning returns the pooled canonical instance, so equal decoded values share one
		// String object.
		return new String(chars).intern();
	}

	/**
	 * Stores utils, which later supplies the id filter (isInList), new ids for split placemarks,
	 * extended-data name substitution and style-map name lookup.
	 */
	public ContainerNode(Utils utils) {
		super(utils);
		setBodyStore(false);
		this.utils = utils;
	}

	public List<FeatureNode> getFeatures() {
		return features;
	}

	/**
	 * Stores the given list reference, so later addFeature calls and replaceMultiGeometryFeature's
	 * reassignment act on this field, not on a copy made here.
	 */
	public void setFeatures(List<FeatureNode> features) {
		this.features = features;
	}

	/**
	 * Creates the list on first use and appends without checking for duplicates; the same node
	 * added twice is visited and written twice.
	 */
	public void addFeature(FeatureNode feature)
	{
		if(features == null)
		{
			features = new ArrayList<FeatureNode>();
		}
		features.add(feature);
	}
	
	public ContainerNode getParent() {
		return parent;
	}

	/**
	 * Only records the link upward; the parent's features list is not touched, so callers must
	 * also call addFeature on the parent.
	 */
	public void setParent(ContainerNode parent) {
		this.parent = parent;
	}

	/**
	* 生成一个KML文件夹，并递归输出子文件夹。
	* 
	* @param mapClientBookmarkJSON
	*/
	public void toKmlFolder(JSONWriter mapClientBookmarkJSON, String reqFolders, KmlService kmlService) throws JSONException, IOException {
		// Writes one object for this container, then one for every descendant container,
		// depth-first in pre-order, all as siblings in the writer's current context. For a root
		// holding folder A (which holds B) and folder C, the objects come out as root, A, B, C. A
		// container whose features is null writes nothing and does not recurse.
		if(features!=null){
			List<String> rFolders = new ArrayList<String>();
			// First pass only gathers the ids of direct child containers for the child-id array; a
			// timeout ends this gathering early.
			for(FeatureNode f : features){
				//判断是否超时
				if(kmlService.isTimeOut()){
					break;
				}
				if(f instanceof ContainerNode){
					ContainerNode c = (ContainerNode)f;
					rFolders.add(c.getId()); 
				}
			}
			
			// Field order inside the object is: common properties, parent id, child folder ids,
			// feature references, network link ids.
			mapClientBookmarkJSON.object();
				// Common Properties
				this.toKmlCommonProperties( mapClientBookmarkJSON, kmlService);
				
				mapClientBookmarkJSON.key(STRINGS[35]);
					//有可能，parent为 null，他为root文件夹
					if (this.getParent()!=null) {
						// The parent id must be a numeric string, since it is parsed with
						// Long.parseLong.
						mapClientBookmarkJSON.value(Long.parseLong(this.getParent().getId()) );
					}else{
						mapClientBookmarkJSON.value(-1L);
					}

				//子文件夹 ID数组
				mapClientBookmarkJSON.key(STRINGS[36]);
				mapClientBookmarkJSON.array();
					for (String rFolder : rFolders) {
						// Each collected child id is parsed as a long, so non-numeric container
						// ids raise NumberFormatException here.
						mapClientBookmarkJSON.value(Long.parseLong(rFolder));
					}
				mapClientBookmarkJSON.endArray();

				mapClientBookmarkJSON.key(STRINGS[37]);
				mapClientBookmarkJSON.array();//增加的features
					// Fills the array just opened with one small object per direct child.
					this.toKmlFeatureInfos(mapClientBookmarkJSON,reqFolders,kmlService);
				mapClientBookmarkJSON.endArray();

				mapClientBookmarkJSON.key(STRINGS[38]);
				mapClientBookmarkJSON.array();//增加的networklinks
					//在这里就输出network的ID
					this.toNetworkLinkIds(mapClientBookmarkJSON,reqFolders);
				mapClientBookmarkJSON.endArray();
				
			mapClientBookmarkJSON.endObject();
		}
		// Recursion runs after endObject, so child folder objects are written next to this one
		// instead of inside it.
		if(features!=null){
			for(FeatureNode f: features){
				if(f instanceof ContainerNode){
					((ContainerNode)f).toKmlFolder(mapClientBookmarkJSON, reqFolders, kmlService);
				}
			}
		}
		
	}
	
	@Override
	public void toKmlCommonProperties(JSONWriter mapClientBookmarkJSON, KmlService kmlService) throws JSONException, IOException {
		// Writes id, name, visibility, snippet and description keys in that order, using fixed
		// STRINGS slots.
		mapClientBookmarkJSON.key(STRINGS[2]);
		// A missing id is written as JSON null instead of being parsed.
		mapClientBookmarkJSON.value(getId() != null? Long.parseLong(getId()) : null);
	
		mapClientBookmarkJSON.key(STRINGS[1]);
		//考虑到名字需要 相关ExtendedData处理，所以，预处理一下。
		mapClientBookmarkJSON.value(utils.replaceExtendedData(kmlService.getSchemas(), getExtendedData(), null, getName()));
				
		mapClientBookmarkJSON.key(STRINGS[0]);
		// Visibility is written as the number 1 or 0, not as a JSON boolean.
		mapClientBookmarkJSON.value(isVisibility() ? 1L : 0L);

		mapClientBookmarkJSON.key(STRINGS[3]);
		mapClientBookmarkJSON.value(getSnippet());

		mapClientBookmarkJSON.key(STRINGS[4]);
		mapClientBookmarkJSON.value(getDescription());

	}
	
	/**
	 * 输出容器（文件夹）下的子项
	 * 
	 * @param mapClientBookmarkJSON
	 * @throws IOException
	 */
	public void toKmlFeatureInfos(JSONWriter mapClientBookmarkJSON, String reqFolders, KmlService kmlService) throws JSONException, IOException {
		// Writes a two-field object (type marker, numeric id) for each direct child; it does not
		// recurse. Child containers are always listed. Overlays, network links and placemarks are
		// listed only when their id passes the reqFolders filter. A placemark whose geometry is
		// none of the five checked kinds writes nothing.
		if(features == null){
			return;
		}
		for(FeatureNode f: features){
			//判断是否超时
			if(kmlService.isTimeOut()){
				break;
			}
			
			// Containers skip the isInList check so the client always learns about every
			// sub-folder.
			if (f instanceof ContainerNode) {
				ContainerNode folder = (ContainerNode) f;

				mapClientBookmarkJSON.object();

					mapClientBookmarkJSON.key(STRINGS[21]);
					mapClientBookmarkJSON.value(STRINGS[9]);

					mapClientBookmarkJSON.key(STRINGS[19]);
					mapClientBookmarkJSON.value(Long.parseLong(folder.getId()));

				mapClientBookmarkJSON.endObject();
			} else if (f instanceof GroundOverlayNode) {

				GroundOverlayNode groundOverlay = (GroundOverlayNode) f;
				// The filter parses the id as an int while the output parses it as a long, so ids
				// must fit in int range to be filtered.
				if (utils.isInList(reqFolders, Integer.parseInt(groundOverlay.getId()))) {
					mapClientBookmarkJSON.object();

						mapClientBookmarkJSON.key(STRINGS[5]);
						mapClientBookmarkJSON.value(STRINGS[24]);

						mapClientBookmarkJSON.key(STRINGS[8]);
						mapClientBookmarkJSON.value(Long.parseLong(groundOverlay.getId()));

					mapClientBookmarkJSON.endObject();
				}
			} else if (f instanceof ScreenOverlayNode) {

				ScreenOverlayNode screenOverlay = (ScreenOverlayNode) f;
				if (utils.isInList(reqFolders, Integer.parseInt(screenOverlay.getId()))) {
					mapClientBookmarkJSON.object();

						mapClientBookmarkJSON.key(STRINGS[15]);
						mapClientBookmarkJSON.value(STRINGS[18]);

						mapClientBookmarkJSON.key(STRINGS[30]);
						mapClientBookmarkJSON.value(Long.parseLong(screenOverlay.getId()));

					mapClientBookmarkJSON.endObject();
				}
			} else if (f instanceof NetworkLink) {

				NetworkLink netLink = (NetworkLink) f;
				if (utils.isInList(reqFolders, Integer.parseInt(netLink.getId()))) {
					mapClientBookmarkJSON.object();

						mapClientBookmarkJSON.key(STRINGS[11]);
						mapClientBookmarkJSON.value(STRINGS[6]);

						mapClientBookmarkJSON.key(STRINGS[7]);
						mapClientBookmarkJSON.value(Long.parseLong(netLink.getId()));

					mapClientBookmarkJSON.endObject();
				}
			} else if (f instanceof Placemark) {

				Placemark placeMark = (Placemark) f;
				if (utils.isInList(reqFolders, Integer.parseInt(placeMark.getId()))) {

					// Each simple geometry kind has its own key and marker slots, so the client
					// can tell points, lines, polylines and polygons apart by the marker.
					if (placeMark.getGeometry() instanceof PointNode) {

						mapClientBookmarkJSON.object();

							mapClientBookmarkJSON.key(STRINGS[32]);
							mapClientBookmarkJSON.value(STRINGS[22]);

							mapClientBookmarkJSON.key(STRINGS[16]);
							mapClientBookmarkJSON.value(Long.parseLong(placeMark.getId()));

						mapClientBookmarkJSON.endObject();
					} else if (placeMark.getGeometry() instanceof Line){
						mapClientBookmarkJSON.object();

							mapClientBookmarkJSON.key(STRINGS[33]);
							mapClientBookmarkJSON.value(STRINGS[26]);

							mapClientBookmarkJSON.key(STRINGS[13]);
							mapClientBookmarkJSON.value(Long.parseLong(placeMark.getId()));

						mapClientBookmarkJSON.endObject();
					} else if (placeMark.getGeometry() instanceof Polyline){
						mapClientBookmarkJSON.object();

							mapClientBookmarkJSON.key(STRINGS[25]);
							mapClientBookmarkJSON.value(STRINGS[29]);

							mapClientBookmarkJSON.key(STRINGS[10]);
							mapClientBookmarkJSON.value(Long.parseLong(placeMark.getId()));

						mapClientBookmarkJSON.endObject();
					} else if (placeMark.getGeometry() instanceof PolygonNode){
						mapClientBookmarkJSON.object();

							mapClientBookmarkJSON.key(STRINGS[14]);
							mapClientBookmarkJSON.value(STRINGS[34]);

							mapClientBookmarkJSON.key(STRINGS[12]);
							mapClientBookmarkJSON.value(Long.parseLong(placeMark.getId()));

						mapClientBookmarkJSON.endObject();
					} else if (placeMark.getGeometry() instanceof MultiGeometry){
						//一但遇到multigeometry，立刻计算一下最佳type
						FeatureTypeEnum geoType = ((MultiGeometry)placeMark.getGeometry()).bestApproachGeometryType();
						// The multi-geometry's marker comes from bestApproachGeometryType,
						// computed on demand each time this branch runs.
						mapClientBookmarkJSON.object();
							mapClientBookmarkJSON.key(STRINGS[23]);
							// Each of the four named geometry types maps to its own marker slot
							// (31, 20, 17, 27).
							switch(geoType){
								case esriGeometryPoint:
									mapClientBookmarkJSON.value(STRINGS[31]);
									break;
								case esriGeometryPolygon:
									mapClientBookmarkJSON.value(STRINGS[20]);
									break;
								case esriGeometryPolyline:
									mapClientBookmarkJSON.value(STRINGS[17]);
									break;
								case esriGeometryUnknown:
									mapClientBookmarkJSON.value(STRINGS[27]);
									break;
								default:
									break;
							};
							

							mapClientBookmarkJSON.key(STRINGS[28]);
							mapClientBookmarkJSON.value(Long.parseLong(placeMark.getId()));


						mapClientBookmarkJSON.endObject();
					}
					
				}
			}
		}
	}

	/**
	 * 输出容器（文件夹）下的子网络
	 * 
	 * @param mapClientBookmarkJSON
	 * @throws IOException
	 */
	public void toNetworkLinkIds(JSONWriter mapClientBookmarkJSON, String reqFolders) throws JSONException, IOException {
		// Writes the ids of direct NetworkLink children that pass the filter, as ints. There is no
		// timeout check and no recursion, so nested network links are listed only by their own
		// container's toKmlFolder call.
		if(features==null){
			return;
		}
		for(FeatureNode f: features){

			if (f instanceof NetworkLink) {
				NetworkLink netLink = (NetworkLink) f;
				if (utils.isInList(reqFolders, Integer.parseInt(netLink.getId()))) {
					mapClientBookmarkJSON.value(Integer.parseInt(netLink.getId()));
				}
			}
		}
	}

	/**
	 * 根据folder内部的要素，收集符合要求的样式
	 * @param styleUrlList
	 * @param reqFType
	 * @param flattedStyleCollection
	 * @param kmlService
	 * @throws JSONException
	 * @throws IOException
	 */
	public void collectStyles(List<String> styleUrlList, FeatureTypeEnum reqFType, FlattedStyleCollection flattedStyleCollection,
			KmlService kmlService) throws JSONException, IOException
	{
		// Adds each style name needed by placemarks of the requested geometry type to
		// styleUrlList, keeping first-seen order and skipping names already present. Unlike the
		// other collectors, it applies no reqFolders filter. A timeout stops only this level's
		// first pass; the recursive pass has no check of its own, and each child checks in its own
		// first pass.
		if(features!=null){
		    for(FeatureNode feature : features)
		    {
				// 判断是否超时
				if (kmlService.isTimeOut()) {
					break;
				}
		    	if(feature instanceof Placemark)
		    	{
		    		Placemark pmk = (Placemark)feature;
		            // The classification maps points to point, Line and Polyline both to polyline,
		            // polygons to polygon, and multi-geometries to their best-approach type. Any
		            // other geometry stays unknown, so requesting the unknown type selects those
		            // placemarks.
		            FeatureTypeEnum ftype = FeatureTypeEnum.esriGeometryUnknown;
		            if(pmk.getGeometry() instanceof PointNode)
		            {
		                ftype =  FeatureTypeEnum.esriGeometryPoint;
		            }
		            else if(pmk.getGeometry() instanceof Line)
		            {
		                ftype = FeatureTypeEnum.esriGeometryPolyline;
		            }
		            else if(pmk.getGeometry() instanceof Polyline)
		            {
		                ftype = FeatureTypeEnum.esriGeometryPolyline;
		            }
		            else if(pmk.getGeometry() instanceof PolygonNode)
		            {
		                ftype = FeatureTypeEnum.esriGeometryPolygon;
		            }
		            else if(pmk.getGeometry() instanceof MultiGeometry)
		            {
		            	//这里计算最合适的type
		                ftype = ((MultiGeometry)pmk.getGeometry()).bestApproachGeometryType();
		            }
		            
		            // Compared with ==, so only an exact type match contributes styles.
		            if(ftype == reqFType)
		            {
			    		String styleUrl = pmk.getStyleUrl();
			    		
			    		// A placemark's styleUrl takes priority over its inline selectors. The url
			    		// is first mapped through style maps to a plain style name, then through
			    		// aliases, so the list holds the names flatedOutStyles registered.
			    		if(styleUrl != null)
						{
							String styleName = flattedStyleCollection.findStyleNameInStyleMaps(styleUrl);
							if(styleName != null)
								styleUrl =styleName;
							                    
							styleUrl = flattedStyleCollection.substituteForAliases(styleUrl);
							                    
							if (styleUrl != null && styleUrlList.contains(styleUrl) == false)
								styleUrlList.add(styleUrl);
						}
						else 
						{
							// Without a styleUrl, inline selectors contribute instead: a Style
							// gives its id, and a StyleMap gives the style it names for the normal
							// state.
							List<StyleSelector> styleSelectorList = pmk.getStyleSelectors();
				                            
							if (styleSelectorList != null)
							{
								for (StyleSelector style : styleSelectorList)
								{
				                                    if (style instanceof Style)
				                                    {
				                                    	styleUrl = ((Style) style).getId();
				                                    	styleUrl = flattedStyleCollection.substituteForAliases(styleUrl);
				                                    	
				                                    	
				                                    	if (styleUrl != null && styleUrlList.contains(styleUrl) == false)
				                                    		styleUrlList.add(styleUrl);
				                                    }
				                                    if(style instanceof StyleMap)
				                                    {
				                                    	// Only the normal state of a style map is collected;
				                                    	// other states add nothing to the list.
				                                    	StyleStateEnum styleState = StyleStateEnum.normal;
				                                    	
				                                    	styleUrl =  utils.getStyleNameFromStyleMap((StyleMap)style, styleState);
				                                    	
				                                    	styleUrl = flattedStyleCollection.substituteForAliases(styleUrl);
				                                    	
				                                    	
				                                    	if (styleUrl != null && styleUrlList.contains(styleUrl) == false)
				                                    		styleUrlList.add(styleUrl);
				                                    }
				    
							    }
							}
						}
		            }
		    	}
		    }

			//递归进行
			for(FeatureNode f: features){

				if (f instanceof ContainerNode) {
					ContainerNode c = (ContainerNode) f;

					c.collectStyles(styleUrlList, reqFType, flattedStyleCollection, kmlService);
				}
			}
		}
	}

	/**
	 * folder的时间上下界。
	 * @param reqFolders
	 * @param reqFType
	 * @param kmlService
	 * @return
	 */
	public TimeExtent collectTimeExtent(String reqFolders, FeatureTypeEnum reqFType, KmlService kmlService) {
		// Starts from an empty TimeExtent and merges, through addExtent, each filtered placemark's
		// time extent and each child container's result. A null features list returns the fresh
		// empty extent unchanged.
		TimeExtent re = new TimeExtent();
		if(features!=null){
			for (FeatureNode f: features)
			{
				
				// 判断是否超时
				if (kmlService.isTimeOut()) {
					break;
				}
				
				if (f instanceof Placemark) 
				{
		    		Placemark pmk = (Placemark)f;
					// Placemark ids must be numeric and fit an int, since the filter parses them
					// with Integer.parseInt.
					if(utils.isInList(reqFolders,Integer.parseInt(pmk.getId())))
					{
						FeatureTypeEnum ftype = FeatureTypeEnum.esriGeometryUnknown;
			            if(pmk.getGeometry() instanceof PointNode)
			            {
			                ftype =  FeatureTypeEnum.esriGeometryPoint;
			            }
			            else if(pmk.getGeometry() instanceof Line)
			            {
			                ftype = FeatureTypeEnum.esriGeometryPolyline;
			            }
			            else if(pmk.getGeometry() instanceof Polyline)
			            {
			                ftype = FeatureTypeEnum.esriGeometryPolyline;
			            }
			            else if(pmk.getGeometry() instanceof PolygonNode)
			            {
			                ftype = FeatureTypeEnum.esriGeometryPolygon;
			            }
			            else if(pmk.getGeometry() instanceof MultiGeometry)
			            {
			                ftype = ((MultiGeometry)pmk.getGeometry()).bestApproachGeometryType();
			            }
			            
			            // A null reqFType disables the type filter here, whereas collectStyles and
			            // collectFeature require an exact match.
			            if(null != reqFType && ftype != reqFType)
			            {
			                continue;
			            }
			            // 收集本部分的子点内容
						re.addExtent(pmk.getTimeExtent(kmlService));
					}
				}
			}

			//递归进行
			for(FeatureNode f: features){

				if (f instanceof ContainerNode) {
					ContainerNode c = (ContainerNode) f;
					
					// Child results are merged after all direct placemarks, so the returned extent
					// covers the whole subtree.
					re.addExtent(c.collectTimeExtent(reqFolders, reqFType, kmlService));
				}
			}
		}
		
		return re;
	}

	/**
	 * 计算所有点线面要素的范围
	 * @param reqFolders
	 * @param reqFType
	 * @param kmlService
	 * @return
	 */
	public Extent collectExtent(String reqFolders, FeatureTypeEnum reqFType, KmlService kmlService) {
		
		// Same traversal and filtering as collectTimeExtent, but merges each placemark's spatial
		// Extent from getExtent instead of its time extent.
		Extent re = new Extent();
		if(features!=null){
			for (FeatureNode f: features)
			{
				
				// 判断是否超时
				if (kmlService.isTimeOut()) {
					break;
				}
				
				if (f instanceof Placemark) 
				{
		    		Placemark pmk = (Placemark)f;
					if(utils.isInList(reqFolders,Integer.parseInt(pmk.getId())))
					{
						FeatureTypeEnum ftype = FeatureTypeEnum.esriGeometryUnknown;
			            if(pmk.getGeometry() instanceof PointNode)
			            {
			                ftype =  FeatureTypeEnum.esriGeometryPoint;
			            }
			            else if(pmk.getGeometry() instanceof Line)
			            {
			                ftype = FeatureTypeEnum.esriGeometryPolyline;
			            }
			            else if(pmk.getGeometry() instanceof Polyline)
			            {
			                ftype = FeatureTypeEnum.esriGeometryPolyline;
			            }
			            else if(pmk.getGeometry() instanceof PolygonNode)
			            {
			                ftype = FeatureTypeEnum.esriGeometryPolygon;
			            }
			            else if(pmk.getGeometry() instanceof MultiGeometry)
			            {
			                ftype = ((MultiGeometry)pmk.getGeometry()).bestApproachGeometryType();
			            }
			            
			            // A null reqFType lets every filtered placemark contribute, whatever its
			            // geometry.
			            if(null != reqFType && ftype != reqFType)
			            {
			                continue;
			            }
			            // 收集本部分的子点内容
						re.addExtent(pmk.getExtent(kmlService));
					}
				}
			}

			//递归进行
			for(FeatureNode f: features){

				if (f instanceof ContainerNode) {
					ContainerNode c = (ContainerNode) f;
					
					// Each sub-container's extent is built independently and then merged into this
					// one.
					re.addExtent(c.collectExtent(reqFolders, reqFType, kmlService));
				}
			}
		}
		
		return re;
	}

	/**
	 * 多几何体替换
	 * @param kmlService
	 */
	
	public void replaceMultiGeometryFeature( KmlService kmlService)
	{
		// Rebuilds the child list so that each multi-geometry placemark is replaced, at its
		// original position, by one placemark per simple geometry; all other children keep their
		// order. The new list is built separately because adding or removing elements of features
		// during the for-each loop would throw ConcurrentModificationException.
		if(features!=null){
		    List<FeatureNode> newFeatures = new ArrayList<FeatureNode>();

			for(FeatureNode f : features)
			{
				
				// 判断是否超时
				if (kmlService.isTimeOut()) {
					break;
				}
				
				if(f instanceof Placemark)
				{
					Placemark placemark = (Placemark)f;
					
					if(placemark.getGeometry() instanceof MultiGeometry)
					{
						MultiGeometry mg = (MultiGeometry)placemark.getGeometry();
						replaceMultiGeometry(mg, placemark, newFeatures);
					}
					else
					{					
					    newFeatures.add(f);
					}
				}
				else
				{
					newFeatures.add(f);
				}    	
			}
			
			// Example: [P(multi: point, line), F] becomes [P' with the point, P'' with a one-line
			// Polyline, F], and the recursion below then processes F.
			features = newFeatures;

			//递归进行
			for(FeatureNode f: features){

				if (f instanceof ContainerNode) {
					ContainerNode c = (ContainerNode) f;

					c.replaceMultiGeometryFeature(kmlService);
				}
			}
		}
	}

	
	/**
	 * 复合图形替换成简单几何
	 * @param mg
	 * @param placemark
	 * @param newFeatures
	 */

	public void replaceMultiGeometry(MultiGeometry mg, Placemark placemark, List<FeatureNode> newFeatures)
	{
	    // Flattens nested multi-geometries depth-first in their stored order. Every output is
	    // cloned from the original placemark, not from an intermediate one. The original placemark
	    // itself is never added, so a multi-geometry with a null or empty list removes the
	    // placemark entirely. Geometry kinds other than the five checked are dropped. Example:
	    // multi[Point, multi[Polygon, Line]] yields three clones holding a point, a polygon and a
	    // polyline.
	    List<GeometryNode> geoList = mg.getGeometries();
	    if(geoList != null)
	    {
	        for (GeometryNode geo : geoList)
	        {
	        	if(geo instanceof PointNode)
	        	{
	        		Placemark newPlacemark = placemark.clone();
	        		// Each part gets a fresh id from utils so the split placemarks are distinct in
	        		// id filters and in JSON output.
	        		newPlacemark.setId(utils.generateId());
	        		newPlacemark.setGeometry(geo);
	        		newFeatures.add(newPlacemark);
	        	}
	        	else if(geo instanceof Line)
	        	{
	        		// A bare Line is wrapped in a new single-line Polyline, so no produced
	        		// placemark holds a Line directly.
	        		Polyline polyline = new Polyline();
	        		polyline.addLine((Line)geo);
	        		
	        		Placemark newPlacemark = placemark.clone();
	        		newPlacemark.setId(utils.generateId());
	        		newPlacemark.setGeometry(polyline);
	        		newFeatures.add(newPlacemark);
	        	}
	        	else if(geo instanceof Polyline)
	        	{
	        		// The existing Polyline object is assigned to the clone as is; it is the same
	        		// instance held in the multi-geometry's list.
	        		Polyline polyline = (Polyline)geo;
	        		
	        		Placemark newPlacemark = placemark.clone();
	        		newPlacemark.setId(utils.generateId());
	        		newPlacemark.setGeometry(polyline);
	        		newFeatures.add(newPlacemark);
	        	}
	        	else if(geo instanceof PolygonNode)
	        	{
	        		PolygonNode polygon = (PolygonNode)geo;
	        		
	        		Placemark newPlacemark = placemark.clone();
	        		newPlacemark.setId(utils.generateId());
	        		newPlacemark.setGeometry(polygon);
	        		newFeatures.add(newPlacemark);
	        	}
	        	else if(geo instanceof MultiGeometry)
	        	{
	        		// Nested multi-geometries recurse with the original placemark, so deeper parts
	        		// inherit the same properties as top-level ones.
	        		replaceMultiGeometry((MultiGeometry) geo, placemark, newFeatures);
	        	}
	        }
	    }
	   
	}
	
	
	/**
	 * 输出几何图形信息
	 * @param mapClientBookmarkJSON
	 * @param reqFolders
	 * @throws IOException
	 */
	public void collectFeature(JSONWriter mapClientBookmarkJSON, String reqFolders, FeatureTypeEnum reqFType, SRTransformations srTransformations, KmlService kmlService) throws JSONException, IOException {
		// Writes each filtered direct placemark of exactly the requested geometry type through
		// toKmlFeature, then repeats this for each child container. Output is grouped by container
		// rather than interleaved in list order.
		if(features!=null){
			for (FeatureNode f: features)
			{
				// 判断是否超时
				if (kmlService.isTimeOut()) {
					break;
				}
				
				if (f instanceof Placemark) 
				{
		    		Placemark pmk = (Placemark)f;
					if(utils.isInList(reqFolders,Integer.parseInt(pmk.getId())))
					{
						FeatureTypeEnum ftype = FeatureTypeEnum.esriGeometryUnknown;
			            if(pmk.getGeometry() instanceof PointNode)
			            {
			                ftype =  FeatureTypeEnum.esriGeometryPoint;
			            }
			            else if(pmk.getGeometry() instanceof Line)
			            {
			                ftype = FeatureTypeEnum.esriGeometryPolyline;
			            }
			            else if(pmk.getGeometry() instanceof Polyline)
			            {
			                ftype = FeatureTypeEnum.esriGeometryPolyline;
			            }
			            else if(pmk.getGeometry() instanceof PolygonNode)
			            {
			                ftype = FeatureTypeEnum.esriGeometryPolygon;
			            }
			            else if(pmk.getGeometry() instanceof MultiGeometry)
			            {
			                ftype = ((MultiGeometry)pmk.getGeometry()).bestApproachGeometryType();
			            }
			            
			            // Exact match only; a null reqFType makes every placemark skip unless its
			            // computed type is also null.
			            if(ftype != reqFType)
			            {
			                continue;
			            }
			            // 收集本部分的子点内容
						pmk.toKmlFeature(mapClientBookmarkJSON, srTransformations, kmlService);
					}

				}
			}

			//递归进行
			for(FeatureNode f: features){

				if (f instanceof ContainerNode) {
					ContainerNode c = (ContainerNode) f;
					
					c.collectFeature(mapClientBookmarkJSON, reqFolders, reqFType, srTransformations, kmlService);
				}
			}
		}
	}
	
	/**
	 * 收集属性（字段）
	 * @param fieldNameAndTypeAndLength
	 * @param reqFolders
	 * @param reqFType
	 * @param kmlService
	 * @throws IOException
	 */
	public void collectFieldNames(Map<String, AttributeField> fieldNameAndTypeAndLength, String reqFolders, FeatureTypeEnum reqFType, KmlService kmlService) throws JSONException, IOException {
		// Updates a shared map of output attribute fields from every filtered placemark in the
		// subtree. The map must already hold entries under the five fixed text-field keys, because
		// get is followed directly by getAttributeLength. reqFType is passed down but does not
		// filter placemarks here.
		if(features!=null){
			for (FeatureNode f: features)
			{
				// 判断是否超时
				if (kmlService.isTimeOut()) {
					break;
				}
				
				if (f instanceof Placemark) 
				{
		    		Placemark pmk = (Placemark)f;
					if(utils.isInList(reqFolders,Integer.parseInt(pmk.getId())))
					{
			            //字段的大小。
			            long field_size = 0;
			    		
			    		String name = pmk.getName();
			    		if(name!=null) {
			    			field_size = name.length();
			    			AttributeField nameField = fieldNameAndTypeAndLength.get(STRINGS[44]);
			    			if(nameField.getAttributeLength()<field_size){
			    				nameField.setAttributeLength(field_size);
			    			}
			    		}
			    		
			    		String snippet = pmk.getSnippet();
			    		if(snippet!=null) {
			    			field_size = snippet.length();
			    			AttributeField snippetField = fieldNameAndTypeAndLength.get(STRINGS[43]);
			    			if(snippetField.getAttributeLength()<field_size){
			    				snippetField.setAttributeLength(field_size);
			    			}
			    		}
			    		
			    		String description = pmk.getDescription();
			    		if(description!=null) {
			    			field_size = description.length();
			    			AttributeField descriptionField = fieldNameAndTypeAndLength.get(STRINGS[45]);
			    			if(descriptionField.getAttributeLength()<field_size){
			    				descriptionField.setAttributeLength(field_size);
			    			}
			    		}
			    		
			    		String styleurl = pmk.getStyleUrl();
			    		if(styleurl!=null) {
			    			field_size = styleurl.length();
			    			AttributeField styleurlField = fieldNameAndTypeAndLength.get(STRINGS[48]);
			    			if(styleurlField.getAttributeLength()<field_size){
			    				styleurlField.setAttributeLength(field_size);
			    			}
			    		}
			    		
			    		String BalloonStyleText = pmk.getBalloonStyleText();
			    		if(BalloonStyleText!=null) {
			    			field_size = BalloonStyleText.length();
			    			AttributeField BalloonStyleTextField = fieldNameAndTypeAndLength.get(STRINGS[46]);
			    			if(BalloonStyleTextField.getAttributeLength()<field_size){
			    				BalloonStyleTextField.setAttributeLength(field_size);
			    			}
			    		}
			    		
			    		ExtendedDataNode extendedDataNode = pmk.getExtendedData();
			            
			            if(extendedDataNode != null)
			            {
			                List<DataNode> dataNodes = extendedDataNode.getDatas();
			                // getDatas and getSchemaDatas are iterated without null checks, so
			                // both must return a list (possibly empty) whenever extended data
			                // exists.
			                for(DataNode dataNode : dataNodes)
			                {
			                    if(dataNode != null)
			                    {
			                        // A data entry's display name is preferred; an empty or null
			                        // display name falls back to its name, and an entry with
			                        // neither is skipped.
			                        String n = dataNode.getDisplayName();
			                        
			                        if(n == null || n.isEmpty()){
			                        	n = dataNode.getName();
			                        }
			                        		
			                        if(n != null && !n.isEmpty())
			                        {
				                        AttributeField dataField = fieldNameAndTypeAndLength.get(n);
				                        
				                        // Existing entries are kept, so the first placemark to
				                        // mention a field fixes its definition, and repeats add
				                        // nothing.
				                        if (dataField == null)
				                        {
				                            fieldNameAndTypeAndLength.put( n, 
				                                new AttributeField( n, 
				                                    STRINGS[42], 
				                                    0L));
				                        }
			                        }
			                        		
			                    }
			                }
			                
			                List<SchemaDataNode> schemas = extendedDataNode.getSchemaDatas();
			                
			                for (SchemaDataNode schemaDataNode : schemas)
			                {
			                    if(schemaDataNode != null)
			                    {
			                        List<SimpleDataNode> simpleDatas = schemaDataNode.getSimpleDatas();
			                        
			                        if(simpleDatas != null)
			                        {
			                            // Schema simple-data fields are keyed by their raw name,
			                            // with no display-name fallback.
			                            for(SimpleDataNode simpData : simpleDatas)
			                            {
			                                AttributeField dataField = fieldNameAndTypeAndLength.get(simpData.getName());
			                                
			                                if (dataField == null)
			                                {
			                                    fieldNameAndTypeAndLength.put( simpData.getName(), 
			                                    new AttributeField( simpData.getName(), 
			                                        STRINGS[41], 
			                                        0L));
			                                }
			                            }
			                        }
			                    }
			                }
			            }
			            

			            TimePrimitiveNode tpn = pmk.getTimePrimitive();
			            // Time fields are added only for a time span or time stamp; other
			            // TimePrimitive kinds add no fields.
			            if(tpn != null && (tpn instanceof TimeSpanNode || tpn instanceof TimeStampNode))
			            {
			                AttributeField beginTime = fieldNameAndTypeAndLength.get(STRINGS[49]);
			                
			                if (beginTime == null)
			                {
			                    fieldNameAndTypeAndLength.put(STRINGS[51], 
			                        new AttributeField(STRINGS[47], 
			                            STRINGS[39], 
			                            0L));
			                }
			                
			                AttributeField endTime = fieldNameAndTypeAndLength.get(STRINGS[52]);
			                
			                if (endTime == null)
			                {
			                    fieldNameAndTypeAndLength.put(STRINGS[40], 
			                        new AttributeField(STRINGS[53], 
			                            STRINGS[50], 
			                            0L));
			                }
			            }						
					}
				}
			}

			//递归进行
			for(FeatureNode f: features){

				if (f instanceof ContainerNode) {
					ContainerNode c = (ContainerNode) f;
					
					c.collectFieldNames(fieldNameAndTypeAndLength, reqFolders, reqFType, kmlService);
				}
			}
		}
	}

	public void toKmlGroundOverlay(JSONWriter jsonWriter, String reqFolders, KmlService kmlService) throws JSONException, IOException {
		// Walks the subtree in list order and interleaves recursion with output, unlike the
		// two-pass collectors. Each ground overlay receives reqFolders and does its own filtering.
		// No timeout check is made here.
		if(features!=null){
			for (FeatureNode f: features)
			{
				if (f instanceof ContainerNode) {
					ContainerNode c = (ContainerNode) f;
					
					c.toKmlGroundOverlay(jsonWriter, reqFolders, kmlService);
				}else if(f instanceof GroundOverlayNode){
					GroundOverlayNode groundOverlayNode = (GroundOverlayNode) f;
					
					groundOverlayNode.toKmlGroundOverlay(jsonWriter, reqFolders, kmlService);
				}
			}
		}
	}

	/**
	 * Same interleaved depth-first walk as toKmlGroundOverlay, delegating to each screen overlay
	 * with the filter string.
	 */
	public void toKmlScreenOverlay(JSONWriter jsonWriter, String reqFolders, KmlService kmlService) throws JSONException, IOException {
		if(features!=null){
			for (FeatureNode f: features)
			{
				if (f instanceof ContainerNode) {
					ContainerNode c = (ContainerNode) f;
					
					c.toKmlScreenOverlay(jsonWriter, reqFolders, kmlService);
				}else if(f instanceof ScreenOverlayNode){
					ScreenOverlayNode screenOverlayNode = (ScreenOverlayNode) f;
					
					screenOverlayNode.toKmlScreenOverlay(jsonWriter, reqFolders, kmlService);
				}
			}
		}
	}

	/**
	 * Same interleaved depth-first walk, delegating to each NetworkLink's own toKmlNetworkLink
	 * with the filter string.
	 */
	public void toKmlNetworkLink(JSONWriter jsonWriter, String reqFolders, KmlService kmlService) throws JSONException, IOException {
		if(features!=null){
			for (FeatureNode f: features)
			{
				if (f instanceof ContainerNode) {
					ContainerNode c = (ContainerNode) f;
					
					c.toKmlNetworkLink(jsonWriter, reqFolders, kmlService);
				}else if(f instanceof NetworkLink){
					NetworkLink networkLinkNode = (NetworkLink) f;
					
					networkLinkNode.toKmlNetworkLink(jsonWriter, reqFolders, kmlService);
				}
			}
		}
	}
	
	/*
	 * 处理Style标签，样式覆盖和扁平化。
	 * 
	 *  this.styleSelectors 为容器的样式。
	 *  this.features 中的 Feature 可能具有样式
	 */
	public void flatedOutStyles(FlattedStyleCollection flattedStyleCollection, KmlService kmlService)
	{
		
		//1 处理容器自己的样式，直接、独立放到库里面。
		List<StyleSelector> folderStyleSelectors = this.getStyleSelectors();
		// The container's own selectors are registered first, so children whose styleUrl points at
		// them can be resolved by findStyleByNameOrAlias below.
		if(folderStyleSelectors!=null){
			
			for(StyleSelector s: folderStyleSelectors){
				flattedStyleCollection.addStyle(s.getId(), s);
			}
		}
		
		
		//2 处理所有子项的样式
		if(features!=null){
			
			// Each child is fully processed, including recursion into it, before the next sibling.
			// Styles registered from an earlier sibling's subtree are therefore visible to later
			// siblings. A timeout skips all remaining children and their subtrees.
			for (FeatureNode f : features) {
				//判断是否超时
				if(kmlService.isTimeOut()){
					break;
				}
				
				//预处理几何底层信息
				f.buildInternalFields(kmlService);
				
				
				// 得到特制的独立样式
				List<StyleSelector> fStyleSelectors = f.getStyleSelectors();
				
				
				// 查找特制的独立样式、 继承容器的，或者是 原始的
				Style findStyle = flattedStyleCollection.findStyleByNameOrAlias(f.getStyleUrl());
				
				
				// findStyle was looked up from the child's styleUrl before any of the child's own
				// selectors were registered, so it reflects inherited or previously registered
				// styles only.
				if (fStyleSelectors != null) {
					for (StyleSelector s : fStyleSelectors) {
	
						Style upStyle;
						// An inline Style used alone keeps its own id. When the child's styleUrl
						// resolved, a clone of the found style gets a new id and is overridden by
						// the inline style, so the found style itself stays unchanged for other
						// users.
						if (s instanceof Style) {
							upStyle = (Style) s;
	
							//把找到的样式拷贝一份。所以，Style 类必须加上 clone 函数
							if (findStyle != null) {
								// Cloning before override keeps the shared registered style
								// unmodified; overriding findStyle directly would alter it for
								// every feature referring to it.
								upStyle = findStyle.clone(); //继承找到的样式，然后加上独立样式
								upStyle.setId(utils.generateId()); //在找到的样式的基础上生成新的独立ID
	
								//扁平化： 覆盖默认样式
								upStyle.override((Style) s);
							}
	
							//设置新的样式id
							f.setStyleUrl(upStyle.getId());
	
						} else if (s instanceof StyleMap) {
							// A StyleMap is registered under its own id without merging, and
							// continue skips the common addStyle below, which only applies to
							// Style results.
							f.setStyleUrl(((StyleMap) s).getId());
							flattedStyleCollection.addStyle(s.getId(), s);
	
							continue;
						} else {
							// Selector kinds other than Style and StyleMap are ignored and do not
							// change the child's styleUrl.
							continue;
						}
	
						// 放到styles中
						flattedStyleCollection.addStyle(upStyle.getId(), upStyle);
						
					}
				}
				
				
				
				//如果f为容器，进行递归
				if (f instanceof ContainerNode) {
					// Recursion happens inside the same loop, immediately after this child's own
					// selectors are flattened.
					ContainerNode c = (ContainerNode) f;

					c.flatedOutStyles(flattedStyleCollection,kmlService);
				}
			}
		}

	}

}
