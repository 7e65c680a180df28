/*
 * Turns the trimmed body text of a shape element into a ShapeEnum, defaulting to rectangle when
 * the text is absent or matches none of three names. The node opens on one tag name and closes on
 * another. The shape is recomputed from the accumulated text at every end event the node receives,
 * not only at its own closing tag.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.enums.ShapeEnum;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ShapeNode extends Node {

	ShapeEnum shape;

	private static final String[] tagNames;
	static {
		// tag and attribute names are stored XOR-encoded
		String[] encoded = { "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			int position = 0;
			while (position < chars.length) {
				int key;
				switch (position % 5) {
				case 0:
					key = 81;
					break;
				case 1:
					key = 52;
					break;
				case 2:
					key = 96;
					break;
				case 3:
					key = 16;
					break;
				default:
					key = 102;
					break;
				}
				chars[position] = (char) (chars[position] ^ key);
				position++;
			}
			decoded[index] = new String(chars).intern();
		}
		tagNames = decoded;
	}

	public ShapeNode(Utils utils) {
		super();
		this.utils = utils;
	}

	public ShapeEnum getShape() {
		return shape;
	}

	@Override
	public void startElement(String name, Attributes attributes) throws SAXException {

		// Opens only from the closed state with no child, so nested or repeated start tags are
		// ignored.
		if (name.equalsIgnoreCase(tagNames[4])) {
			if (this.isTagClosed() && this.child == null) {
				OpenTag();
				return;
			}
		}
	}

	@Override
	public void endElement(String name) throws SAXException {
		int controlFlag = GeometryNode.controlFlag;

		// With controlFlag zero, a matched name breaks out of matchShape with its value kept, and
		// present text skips the rectangle fallback at the end of readShape. For example, text
		// matching tagNames[2] after trimming yields cylinder, while null text yields rectangle.
		readShape: {
			if (this.text != null) {
				String shapeName = this.text.toString().trim();

				matchShape: {
					if (shapeName.equalsIgnoreCase(tagNames[1])) {
						this.shape = ShapeEnum.rectangle;

						if (controlFlag == 0) {
							break matchShape;
						}
					}

					if (shapeName.equalsIgnoreCase(tagNames[2])) {
						this.shape = ShapeEnum.cylinder;
						if (controlFlag == 0) {
							break matchShape;
						}
					}

					if (shapeName.equalsIgnoreCase(tagNames[3])) {
						this.shape = ShapeEnum.sphere;
						if (controlFlag == 0) {
							break matchShape;
						}
					}

					// unrecognised shape names fall back to rectangle
					this.shape = ShapeEnum.rectangle;
				}

				if (controlFlag == 0) {
					break readShape;
				}
			}

			this.shape = ShapeEnum.rectangle;
		}

		// The close check runs after the shape is set, so the value from the final end event is
		// the one that stands.
		if (name.equalsIgnoreCase(tagNames[0])) {
			if (this.isTagOpen() && this.child == null) {
				CloseTag();
			}
		}
	}
}
