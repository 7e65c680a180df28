/*
 * Builds a KML IconStyle from SAX events: color and color mode (through ColorStyleNode), scale,
 * heading, icon and hotspot. startElement opens this node on its own tag and then hands each
 * recognised sub-element to a new child node. endElement waits until that child closes, copies its
 * value through the matching setter and clears childNode. The offset and size fields are set only
 * through their setters, never while parsing. clone, override and isEquals use all of this state
 * to copy, merge and compare styles.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.Color;
import com.esri.gw.tools.kml.object.Icon;
import com.esri.gw.tools.kml.object.XY;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

// IconStyle specifies how icons for point Placemarks are drawn.
public class IconStyleNode extends ColorStyleNode {


    // The scale for this icon. Default value: 1.0.
    private double scale = 1.0;

    // The rotation of the icon image. Default value: 0.0.
    private double heading = 0.0;

    // For IconStyle this node uses Icon node
    private Icon icon = null;

    // Specifies the position within the Icon that is anchored to the placemark's <Point>.
    private XY hotSpot = null;

    // X offset
    private double xIcon = 0.0;

    // Y offset
    private double yIcon = 0.0;

    // Width
    private double wIcon = 0.0;

    // Height
    private double hIcon = 0.0;

    // Element and attribute names, stored encoded and decoded when the class is loaded
    private static final String[] STRINGS = decodeAll(new String[]{"", "", "", "", "", "", "", ""});

    /**
     * The ColorStyleNode constructor runs first. This class then turns off body storing for its
     * own element and keeps utils for creating ids and children.
     */
    public IconStyleNode(Utils utils) {
        super(utils);
        setBodyStore(false);

        this.utils = utils;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public double getHeading() {
        return heading;
    }

    public void setHeading(double heading) {
        this.heading = heading;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public XY getHotSpot() {
        return hotSpot;
    }

    public void setHotSpot(XY hotSpot) {
        this.hotSpot = hotSpot;
    }

    public double getXIcon() {
        return xIcon;
    }

    public void setXIcon(double xIcon) {
        this.xIcon = xIcon;
    }

    public double getYIcon() {
        return yIcon;
    }

    public void setYIcon(double yIcon) {
        this.yIcon = yIcon;
    }

    public double getWIcon() {
        return wIcon;
    }

    public void setWIcon(double wIcon) {
        this.wIcon = wIcon;
    }

    public double getHIcon() {
        return hIcon;
    }

    public void setHIcon(double hIcon) {
        this.hIcon = hIcon;
    }

    public void startElement(String name, Attributes attributes) throws SAXException {
        // This node opens only when its own tag arrives while it is closed and no child is active.
        // The id comes from the attribute named in STRINGS[1], or from utils if that attribute is
        // absent.
        if (name.equalsIgnoreCase(STRINGS[0]) && this.isTagClosed() && this.childNode == null) {
            String idStr = attributes.getValue(STRINGS[1]);
            this.setId(idStr != null ? idStr : utils.generateId());
            this.OpenTag();

            return;
        }

        // Six sub-element names each map to one child type. Only one child is active at a time, so
        // nested tags stay with the current child. Unmatched names are ignored.
        if (this.childNode == null) {
            if (name.equalsIgnoreCase(STRINGS[6])) {
                this.childNode = new ColorNode(this.utils);
            } else if (name.equalsIgnoreCase(STRINGS[5])) {
                this.childNode = new ColorModeNode(this.utils);
            } else if (name.equalsIgnoreCase(STRINGS[2])) {
                this.childNode = new ScaleNode(this.utils);
            } else if (name.equalsIgnoreCase(STRINGS[7])) {
                this.childNode = new HeadingNode(this.utils);
            } else if (name.equalsIgnoreCase(STRINGS[4])) {
                this.childNode = new IconNode(this.utils);
            } else if (name.equalsIgnoreCase(STRINGS[3])) {
                this.childNode = new HotSpotNode(this.utils);
            }
        }

        // The child also receives its own start tag, so it opens itself just like this node does.
        if (this.childNode != null) {
            this.childNode.startElement(name, attributes);
        }
    }

    public void endElement(String name) throws SAXException {
        if (this.childNode != null) {
            this.childNode.endElement(name);

            // Values are taken only once the child has closed. Before that, end tags of nested
            // elements are just forwarded.
            if (this.childNode.isTagClosed()) {

                // Color and color mode go into the setters inherited from ColorStyleNode. The
                // other four children fill this class's own fields.
                if (this.childNode instanceof ColorNode) {
                    this.setColor(((ColorNode) this.childNode).getColor());
                } else if (this.childNode instanceof ColorModeNode) {
                    this.setColorMode(((ColorModeNode) this.childNode).getColorMode());
                } else if (this.childNode instanceof ScaleNode) {
                    this.setScale(((ScaleNode) this.childNode).getScale());
                } else if (this.childNode instanceof HeadingNode) {
                    this.setHeading(((HeadingNode) this.childNode).getHeading());
                } else if (this.childNode instanceof IconNode) {
                    this.setIcon(((IconNode) this.childNode).getIcon());
                } else if (this.childNode instanceof HotSpotNode) {
                    this.setHotSpot(((HotSpotNode) this.childNode).getHotSpot());
                }

                // startElement can accept the next sub-element only after this reset.
                this.childNode = null;

                return;
            }
        }

        // Our own end tag closes the node only while no child is pending.
        if (name.equalsIgnoreCase(STRINGS[0]) && this.isTagOpen() && this.childNode == null) {
            this.CloseTag();

            return;
        }
    }

    /**
     * Icon and hotspot are copied through their own clone methods when present, so the copy does
     * not share them. The color is passed by reference, and numbers are copied by value.
     */
    public IconStyleNode clone() {
        IconStyleNode that = new IconStyleNode(this.utils);

        that.setId(this.getId());
        that.setTargetId(this.getTargetId());
        that.setColor(this.getColor());
        that.setColorMode(this.getColorMode());
        that.setScale(this.getScale());
        that.setHeading(this.getHeading());

        if (this.icon != null) {
            that.setIcon(this.icon.clone());
        }

        if (this.hotSpot != null) {
            that.setHotSpot(this.hotSpot.clone());
        }

        that.setXIcon(this.getXIcon());
        that.setYIcon(this.getYIcon());
        that.setWIcon(this.getWIcon());
        that.setHIcon(this.getHIcon());

        return that;
    }

    /**
     * Heading, scale and color are always taken from the argument, even when its color is null or
     * its numbers are still the defaults of 0.0 and 1.0. Hotspot and icon are replaced only when
     * non-null. Color mode and the four offset and size values stay as they are.
     */
    public void override(IconStyleNode iconStyle) {
        if (iconStyle != null) {
            this.setHeading(iconStyle.getHeading());

            if (iconStyle.getHotSpot() != null) {
                this.setHotSpot(iconStyle.getHotSpot());
            }

            if (iconStyle.getIcon() != null) {
                this.setIcon(iconStyle.getIcon());
            }

            this.setScale(iconStyle.getScale());
            this.setColor(iconStyle.getColor());
        }
    }

    /**
     * Fields are checked in order, and the first difference returns false. Doubles are compared
     * exactly with !=, so a scale of 1.0 against 1.0000001 counts as different. The argument must
     * not be null.
     */
    public boolean isEquals(IconStyleNode iconStyle) {
        Color color = this.getColor();
        Color colorTest = iconStyle.getColor();

        if (color == null && colorTest != null || color != null && colorTest == null) {
            return false;
        }

        if (color != null && colorTest != null) {
            if (!color.isEquals(colorTest)) {
                return false;
            }
        }

        if (this.getColorMode() != iconStyle.getColorMode()) {
            return false;
        }

        if (this.getScale() != iconStyle.getScale()) {
            return false;
        }

        if (this.getHeading() != iconStyle.getHeading()) {
            return false;
        }


        // Icon and hotspot use the same rule as color: both null matches, exactly one null
        // differs, and two values are compared with their own isEquals.
        Icon icon = this.getIcon();
        Icon iconTest = iconStyle.getIcon();

        if (icon == null && iconTest != null || icon != null && iconTest == null) {
            return false;
        }

        if (icon != null && iconTest != null) {
            if (!icon.isEquals(iconTest)) {
                return false;
            }
        }

        XY hotSpot = this.getHotSpot();
        XY hotSpotTest = iconStyle.getHotSpot();

        if (hotSpot == null && hotSpotTest != null || hotSpot != null && hotSpotTest == null) {
            return false;
        }

        if (hotSpot != null && hotSpotTest != null) {
            if (!hotSpot.isEquals(hotSpotTest)) {
                return false;
            }
        }


        // The offsets and size are compared last, also exactly.
        if (this.getXIcon() != iconStyle.getXIcon()) {
            return false;
        }

        if (this.getYIcon() != iconStyle.getYIcon()) {
            return false;
        }

        if (this.getWIcon() != iconStyle.getWIcon()) {
            return false;
        }

        if (this.getHIcon() != iconStyle.getHIcon()) {
            return false;
        }

        return true;
    }

    // Decodes each text by XOR-ing its characters with a repeating five-value key
    private static String[] decodeAll(String[] encoded) {
        // Decodes each text in place by XOR-ing each char with keyAt of its position, then interns
        // it and returns the same array.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                chars[position] = (char) (chars[position] ^ keyAt(position));
            }
            encoded[index] = new String(chars).intern();
        }
        return encoded;
    }

    private static int keyAt(int position) {
        // The key repeats every five positions: position 9 gives 9 % 5 = 4, which falls to the
        // default case.
        switch (position % 5) {
            case 0:
                return 63;
            case 1:
                return 52;
            case 2:
                return 87;
            case 3:
                return 53;
            default:
                return 55;
        }
    }

}
