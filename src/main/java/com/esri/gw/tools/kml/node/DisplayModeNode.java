/*
 * Turns the trimmed text of one element into a DisplayModeEnum. The element opens on tagNames[0]
 * and closes on tagNames[2]. On each end event the text is compared case-insensitively with
 * tagNames[1] and tagNames[3]. The static GeometryNode.flag, which is shared across nodes, can
 * override that result.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.enums.DisplayModeEnum;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DisplayModeNode extends Node
{
  /**
   * Stays defaultA unless the text matches tagNames[3].
   */
  DisplayModeEnum displayMode = DisplayModeEnum.defaultA;

  // The names are stored XOR-encoded and decoded once at class load.
  private static final String[] tagNames = new String[] { decode(""), decode(""), decode(""), decode("") };

  /**
   * Cyclic XOR decoding with masks 87, 118, 115, 67, 118, where index 5 reuses 87.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int k = 0; k < chars.length; k++) {
      int mask;
      switch (k % 5) {
        case 0:
          mask = 87;
          break;
        case 1:
          mask = 118;
          break;
        case 2:
          mask = 115;
          break;
        case 3:
          mask = 67;
          break;
        default:
          mask = 118;
          break;
      }
      chars[k] = (char) (chars[k] ^ mask);
    }
    return new String(chars).intern();
  }

  public DisplayModeNode(Utils pUtils)
  {
    this.utils = pUtils;
  }

  public DisplayModeEnum getDisplayMode() { return this.displayMode; }

  @Override
  public void startElement(String name, Attributes attributes)
  throws SAXException
  {
    if (!name.equalsIgnoreCase(tagNames[0])) return;
    if (!isTagClosed()) return;
    if (this.child != null) return;
    OpenTag();
  }

  @Override
  public void endElement(String name) throws SAXException
  {
    int flag = GeometryNode.flag;
    if (this.text == null) {
      this.displayMode = DisplayModeEnum.defaultA;
    } else {
      // Text that matches neither name leaves displayMode at whatever it held before.
      String str = this.text.toString().trim();
      if (str.equalsIgnoreCase(tagNames[1])) {
        this.displayMode = DisplayModeEnum.defaultA;
      }
      else if (str.equalsIgnoreCase(tagNames[3])) {
        this.displayMode = DisplayModeEnum.hide;
      }
      // A non-zero flag always resets the mode to the default.
      if (flag != 0) {
        this.displayMode = DisplayModeEnum.defaultA;
      }
    }
    // The mode is updated on every end event, but only tagNames[2] can close the node.
    if (!name.equalsIgnoreCase(tagNames[2])) return;
    if (!isTagOpen()) return;
    if (this.child != null) return;
    CloseTag();
  }
}
