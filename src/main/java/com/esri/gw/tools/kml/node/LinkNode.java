package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.enums.RefreshModeEnum;
import com.esri.gw.tools.kml.enums.ViewRefreshModeEnum;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Represents a Link structure of a KML file.
 */
public class LinkNode
extends Node {

	private String href = null;

	private double x = 0.0;
	private double y = 0.0;
	private double w = -1.0;
	private double h = -1.0;

	private RefreshModeEnum refreshMode = RefreshModeEnum.onChange;
	private double refreshInterval = 4.0;

	private ViewRefreshModeEnum viewRefreshMode = ViewRefreshModeEnum.never;
	private double viewRefreshTime = 4.0;
	private double viewBoundScale = 1.0;
	private String viewFormat = null;

	private String httpQuery = null;

	/**
	 * Creates a new LinkNode.
	 * @param utils An Utils object
	 */
	public LinkNode(Utils utils) {
		super();
		this.setBodyStore(false);
		this.utils = utils;
	}

	private static final String[] strings;

	// Decodes the string table at class load.
	static {
		String[] decoded = new String[10];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		int next = -1;
		outer: while (true) {
			int step = next;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			char[] buffer = chars;
			int state;
			if (length == 1) {
				state = 0;
			} else {
				state = 1;
			}
			while (true) {
				if (state == 0) {
					char[] work = buffer;
					int at = pos;
					while (true) {
						char c = work[at];
						int key;
						switch (pos % 5) {
							case 0:
								key = 35;
								break;
							case 1:
								key = 16;
								break;
							case 2:
								key = 100;
								break;
							case 3:
								key = 116;
								break;
							default:
								key = 71;
								break;
						}
						work[at] = (char) (c ^ key);
						pos++;
						if (limit != 0) {
							break;
						}
						work = buffer;
						at = limit;
					}
					state = 1;
					continue;
				}
				if (limit <= pos) {
					String value = new String(buffer).intern();
					switch (step) {
						case 0:
							target[index] = value;
							target = decoded;
							index = 2;
							encoded = "";
							next = 1;
							continue outer;
						case 1:
							target[index] = value;
							target = decoded;
							index = 3;
							encoded = "";
							next = 2;
							continue outer;
						case 2:
							target[index] = value;
							target = decoded;
							index = 4;
							encoded = "";
							next = 3;
							continue outer;
						case 3:
							target[index] = value;
							target = decoded;
							index = 5;
							encoded = "";
							next = 4;
							continue outer;
						case 4:
							target[index] = value;
							target = decoded;
							index = 6;
							encoded = "";
							next = 5;
							continue outer;
						case 5:
							target[index] = value;
							target = decoded;
							index = 7;
							encoded = "";
							next = 6;
							continue outer;
						case 6:
							target[index] = value;
							target = decoded;
							index = 8;
							encoded = "";
							next = 7;
							continue outer;
						case 7:
							target[index] = value;
							target = decoded;
							index = 9;
							encoded = "";
							next = 8;
							continue outer;
						case 8:
							target[index] = value;
							break outer;
						default:
							target[index] = value;
							target = decoded;
							index = 1;
							encoded = "";
							next = 0;
							continue outer;
					}
				}
				state = 0;
			}
		}
		strings = decoded;
	}

	/**
	 * Returns the URI of the icon.
	 * @return An URI
	 */
	public String getHref() {return this.href;}
	/**
	 * Sets the URI of the icon.
	 * @param href An URI
	 */
	public void setHref(String href) {this.href = href;}

	/**
	 * Returns the X position of the LINK element.
	 * @return The X position
	 */
	public double getX() {return this.x;}
	/**
	 * Sets the X position of the LINK element.
	 * @param x The X position
	 */
	public void setX(double x) {this.x = x;}
	/**
	 * Returns the Y position of the LINK element.
	 * @return The Y position
	 */
	public double getY() {return this.y;}
	/**
	 * Sets the Y position of the LINK element.
	 * @param y The Y position
	 */
	public void setY(double y) {this.y = y;}
	/**
	 * Returns the W size of the LINK element.
	 * @return The W size
	 */
	public double getW() {return this.w;}
	/**
	 * Sets the W size of the LINK element.
	 * @param w The W size
	 */
	public void setW(double w) {this.w = w;}
	/**
	 * Returns the H size of the LINK element.
	 * @return The H size
	 */
	public double getH() {return this.h;}
	/**
	 * Sets the H size of the LINK element.
	 * @param h The H size
	 */
	public void setH(double h) {this.h = h;}

	/**
	 * Returns the behavior of the icon when its refresh mode is set to onInterval.
	 * The interval is specified in the <refreshInterval> element.
	 * @return onChange | onInterval | onExpire
	 */
	public RefreshModeEnum getRefreshMode() {return this.refreshMode;}
	/**
	 * Sets the behavior of the icon when its refresh mode is set to onInterval.
	 * The interval is specified in the <refreshInterval> element.
	 * @param refreshMode onChange | onInterval | onExpire
	 */
	public void setRefreshMode(RefreshModeEnum refreshMode) {this.refreshMode = refreshMode;}

	/**
	 * Returns the time to refresh the icon in seconds expressed as a floating point value.
	 * This value is used only if <refreshMode> is set to onInterval.
	 * @return The time to refresh the icon in seconds
	 */
	public double getRefreshInterval() {return this.refreshInterval;}
	/**
	 * Sets the time to refresh the icon in seconds expressed as a floating point value.
	 * This value is used only if <refreshMode> is set to onInterval.
	 * @param refreshInterval The time to refresh the icon in seconds
	 */
	public void setRefreshInterval(double refreshInterval) {this.refreshInterval = refreshInterval;}

	/**
	 * Returns the behavior of the referenced Icon when the view is stopped.
	 * The time interval is specified in the <viewRefreshTime> element.
	 * @return never | onStop | onRegion | onRequest
	 */
	public ViewRefreshModeEnum getViewRefreshMode() {return this.viewRefreshMode;}
	/**
	 * Sets the behavior of the referenced Icon when the view is stopped.
	 * The time interval is specified in the <viewRefreshTime> element.
	 * @param viewRefreshMode never | onStop | onRegion | onRequest
	 */
	public void setViewRefreshMode(ViewRefreshModeEnum viewRefreshMode) {this.viewRefreshMode = viewRefreshMode;}

	/**
	 * Returns the time in seconds to wait before refreshing  the referenced Icon after the camera stops moving.
	 * This value is used only if <viewRefreshMode> is set to onStop.
	 * @return The time in seconds to wait before refreshing the referenced Icon
	 */
	public double getViewRefreshTime() {return this.viewRefreshTime;}
	/**
	 * Sets the time in seconds to wait before refreshing  the referenced Icon after the camera stops moving.
	 * This value is used only if <viewRefreshMode> is set to onStop.
	 * @param viewRefreshInterval The time in seconds to wait before refreshing the referenced file
	 */
	public void setViewRefreshTime(double viewRefreshInterval) {this.viewRefreshTime = viewRefreshInterval;}

	/**
	 * Returns the amount that the URI of the icon is scaled before it is loaded.
	 * This value is used only if <viewRefreshMode> is set to onStop.
	 * @return The scale of the icon
	 */
	public double getViewBoundScale() {return this.viewBoundScale;}
	/**
	 * Sets the amount that the URI of the icon is scaled before it is loaded.
	 * This value is used only if <viewRefreshMode> is set to onStop.
	 * @param viewBoundScale The scale of the icon
	 */
	public void setViewBoundScale(double viewBoundScale) {this.viewBoundScale = viewBoundScale;}

	/**
	 * Returns a string that is appended to the URI in the <href> element when an icon is refreshed.
	 * This format is used only if <viewRefreshMode> is set to onStop.
	 * @return The string that is appended to the URI when an icon is refreshed
	 */
	public String getViewFormat() {return this.viewFormat;}
	/**
	 * Sets a string that is appended to the URI in the <href> element when an icon is refreshed.
	 * This format is used only if <viewRefreshMode> is set to onStop.
	 * @param viewFormat The string that is appended to the URI when an icon is refreshed
	 */
	public void setViewFormat(String viewFormat) {this.viewFormat = viewFormat;}

	/**
	 * Returns additional information that can be appended to the standard HTTP query string.
	 * This information is available only to dynamic servers.
	 * @return Additional information that can be appended to the standard HTTP query string
	 */
	public String getHttpQuery() {return this.httpQuery;}
	/**
	 * Sets additional information that can be appended to the standard HTTP query string.
	 * This information is available only to dynamic servers.
	 * This value is used only if <viewRefreshMode> is set to onStop.
	 * @param httpQuery Additional information that can be appended to the standard HTTP query string
	 */
	public void setHttpQuery(String httpQuery) {this.httpQuery = httpQuery;}

	/**
	 * LIFE CYCLE METHOD
	 * Receive notification of the start of an element.
	 * @param name The name of the element.
	 * @param at The attributes attached to the element. If there are no attributes, it shall be an empty Attributes object.
	 */
	@Override
	public void startElement(String name, Attributes at) throws SAXException {
		if (name.equalsIgnoreCase(strings[0])) {
			if (this.isTagClosed() && this.childNode == null) {
				String id = at.getValue(strings[5]);
				String tmpId = (id != null)? id: utils.generateId();
				this.setId(tmpId);
				this.OpenTag();
				return;
			}
		}
		if (this.childNode == null) {
			if (name.equalsIgnoreCase(strings[8])) {
				this.childNode = new HRefNode(utils);
			}
			if (name.equalsIgnoreCase(strings[6])) {
				this.childNode = new RefreshModeNode(utils);
			}
			if (name.equalsIgnoreCase(strings[4])) {
				this.childNode = new RefreshIntervalNode(utils);
			}
			if (name.equalsIgnoreCase(strings[2])) {
				this.childNode = new ViewRefreshModeNode(utils);
			}
			if (name.equalsIgnoreCase(strings[3])) {
				this.childNode = new ViewRefreshTimeNode(utils);
			}
			if (name.equalsIgnoreCase(strings[1])) {
				this.childNode = new ViewBoundScaleNode(utils);
			}
			if (name.equalsIgnoreCase(strings[9])) {
				this.childNode = new ViewFormatNode(utils);
			}
			if (name.equalsIgnoreCase(strings[7])) {
				this.childNode = new HttpQueryNode(utils);
			}
		}
		if (this.childNode != null) { this.childNode.startElement(name,at); }
	}

	/**
	 * LIFE CYCLE METHOD
	 * Receive notification of the end of an element.
	 * @param name The name of the element.
	 */
	@Override
	public void endElement(String name) throws SAXException {
		if (this.childNode != null) {
			this.childNode.endElement(name);
			if (this.childNode.isTagClosed()) {
				if (this.childNode instanceof HRefNode) {this.setHref(((HRefNode)this.childNode).getHRef());}
				if (this.childNode instanceof RefreshModeNode) {this.setRefreshMode(((RefreshModeNode)this.childNode).getRefreshMode());}
				if (this.childNode instanceof RefreshIntervalNode) {this.setRefreshInterval(((RefreshIntervalNode)this.childNode).getRefreshInterval());}
				if (this.childNode instanceof ViewRefreshModeNode) {this.setViewRefreshMode(((ViewRefreshModeNode)this.childNode).getViewRefreshMode());}
				if (this.childNode instanceof ViewRefreshTimeNode) {this.setViewRefreshTime(((ViewRefreshTimeNode)this.childNode).getViewRefreshTime());}
				if (this.childNode instanceof ViewBoundScaleNode) {this.setViewBoundScale(((ViewBoundScaleNode)this.childNode).getViewBoundScale());}
				if (this.childNode instanceof ViewFormatNode) {this.setViewFormat(((ViewFormatNode)this.childNode).getViewFormat());}
				if (this.childNode instanceof HttpQueryNode) {this.setHttpQuery(((HttpQueryNode)this.childNode).getHttpQuery());}
				this.childNode = null;
				return;
			}
		}
		if (name.equalsIgnoreCase(strings[0])) {
			if (this.isTagOpen() && this.childNode == null) {
				this.CloseTag();
				return;
			}
		}
	}

	/**
	 * Returns a LinkNode object from this LinkNode instance.
	 * @return The LinkNode object.
	 */
	@Override
	public LinkNode clone() {
		LinkNode l = new LinkNode(utils);
		l.setId(this.getId());
		l.setTargetId(this.getTargetId());
		l.setHref(this.href);
		l.setRefreshMode(this.refreshMode);
		l.setRefreshInterval(this.refreshInterval);
		l.setViewRefreshMode(this.viewRefreshMode);
		l.setViewRefreshTime(this.viewRefreshTime);
		l.setViewBoundScale(this.viewBoundScale);
		l.setViewFormat(this.viewFormat);
		l.setHttpQuery(this.httpQuery);
		return l;
	}

}
