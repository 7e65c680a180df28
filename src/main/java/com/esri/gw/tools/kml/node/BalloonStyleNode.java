/*
 * Builds a KML BalloonStyle from SAX events as a background color, a text color and a text.
 * startElement opens this node on its own tag, then creates a child node for each recognised
 * sub-element and forwards events to it. endElement forwards closing events, copies a finished
 * child's value into the matching field and clears childNode so the next sub-element can start.
 * clone, override and isEquals work on the parsed values when styles are copied, merged or
 * compared.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.Color;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

// BalloonStyle represents a KML object of the same name.
// It specifies how the <description> string for a <Placemark> is displayed.
public class BalloonStyleNode extends Node {


    // For background color this node uses Color
    private Color bgColor = new Color();

    // For text color this node uses Color
    private Color textColor = new Color();

    // Custom text
    private String text;

    // Element and attribute names, stored encoded and decoded when the class is loaded
    private static final String[] STRINGS = decodeAll(new String[]{"", "", "", "", "", ""});

    /**
     * The text color starts from the value in STRINGS[0], so a style with no text-color element
     * still has one. bgColor keeps the state of a newly built Color.
     */
    public BalloonStyleNode(Utils utils) {
        setBodyStore(false);
        textColor.setColor(STRINGS[0]);
        this.utils = utils;
    }

    public Color getBgColor() {
        return bgColor;
    }

    public void setBgColor(Color bgColor) {
        this.bgColor = bgColor;
    }

    public Color getTextColor() {
        return textColor;
    }

    public void setTextColor(Color textColor) {
        this.textColor = textColor;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void startElement(String name, Attributes attributes) throws SAXException {
        // This node opens only on its own tag while it is closed and no child is active. The id
        // attribute is used when present; otherwise utils generates one.
        if (name.equalsIgnoreCase(STRINGS[1]) && this.isTagClosed() && this.childNode == null) {
            String idStr = attributes.getValue(STRINGS[4]);
            this.setId(idStr != null ? idStr : utils.generateId());
            this.OpenTag();

            return;
        }

        // A child is picked only when none is active, so tags nested inside a child go to that
        // child instead of starting a sibling. Names that match none of the three create nothing
        // and are ignored.
        if (this.childNode == null) {
            if (name.equalsIgnoreCase(STRINGS[5])) {
                this.childNode = new BgColorNode(this.utils);
            } else if (name.equalsIgnoreCase(STRINGS[3])) {
                this.childNode = new TextColorNode(this.utils);
            } else if (name.equalsIgnoreCase(STRINGS[2])) {
                this.childNode = new TextNode(this.utils);
            }
        }

        // The new child also gets the start tag that created it, so it can open itself.
        if (this.childNode != null) {
            this.childNode.startElement(name, attributes);
        }
    }

    public void endElement(String name) throws SAXException {
        if (this.childNode != null) {
            this.childNode.endElement(name);

            // Values are copied only after the child reports its tag closed. Until then, nested
            // end tags just pass through to it.
            if (this.childNode.isTagClosed()) {

                if (this.childNode instanceof BgColorNode) {
                    this.setBgColor(((BgColorNode) this.childNode).getBgColor());
                } else if (this.childNode instanceof TextColorNode) {
                    this.setTextColor(((TextColorNode) this.childNode).getTextColor());
                } else if (this.childNode instanceof TextNode) {
                    this.setText(((TextNode) this.childNode).getText());
                }

                // startElement can recognise the next sibling element only after this reset.
                this.childNode = null;

                return;
            }
        }

        // This node's own closing tag closes it only while no child is active.
        if (name.equalsIgnoreCase(STRINGS[1]) && this.isTagOpen() && this.childNode == null) {
            this.CloseTag();

            return;
        }
    }

    /**
     * The color objects are passed by reference, so the clone and this node share the same Color
     * instances.
     */
    public BalloonStyleNode clone() {
        BalloonStyleNode that = new BalloonStyleNode(this.utils);

        that.setId(this.getId());
        that.setTargetId(this.getTargetId());
        that.setBgColor(this.getBgColor());
        that.setTextColor(this.getTextColor());
        that.setText(this.getText());

        return that;
    }

    /**
     * Each non-null field of the argument replaces ours by reference, and null fields leave ours
     * as they are. A null argument changes nothing.
     */
    public void override(BalloonStyleNode balloonStyle) {
        if (balloonStyle != null) {
            if (balloonStyle.bgColor != null) {
                this.bgColor = balloonStyle.bgColor;
            }

            if (balloonStyle.text != null) {
                this.text = balloonStyle.text;
            }

            if (balloonStyle.textColor != null) {
                this.textColor = balloonStyle.textColor;
            }
        }
    }

    /**
     * Two fields match when both are null, or when both are set and equal. Colors are compared
     * with Color.isEquals and text ignoring case. The argument must not be null, because its
     * getters are called right away.
     */
    public boolean isEquals(BalloonStyleNode balloonStyle) {
        Color bgColor = this.getBgColor();
        Color bgColorTest = balloonStyle.getBgColor();

        if (bgColor == null && bgColorTest != null || bgColor != null && bgColorTest == null) {
            return false;
        }

        if (bgColor != null && bgColorTest != null) {
            if (!bgColor.isEquals(bgColorTest)) {
                return false;
            }
        }

        Color textColor = this.getTextColor();
        Color textColorTest = balloonStyle.getTextColor();

        if (textColor == null && textColorTest != null || textColor != null && textColorTest == null) {
            return false;
        }

        if (textColor != null && textColorTest != null) {
            if (!textColor.isEquals(textColorTest)) {
                return false;
            }
        }

        String text = this.getText();
        String textTest = balloonStyle.getText();

        if (text == null && textTest != null || text != null && textTest == null) {
            return false;
        }

        if (text != null && textTest != null) {
            if (!(text.equalsIgnoreCase(textTest))) {
                return false;
            }
        }

        return true;
    }

    // Decodes each text by XOR-ing its characters with a repeating five-value key
    private static String[] decodeAll(String[] encoded) {
        // Decodes the array in place: each char is XOR-ed with this class's keyAt value for its
        // position, and the array itself is returned.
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
        // The key cycles with period five: position 12 gives 12 % 5 = 2, the third case.
        switch (position % 5) {
            case 0:
                return 77;
            case 1:
                return 65;
            case 2:
                return 18;
            case 3:
                return 10;
            default:
                return 28;
        }
    }

}
