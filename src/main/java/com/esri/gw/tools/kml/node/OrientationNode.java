/*
 * Gathers three angle values by handing SAX events to one child node at a time, built as a
 * HeadingNode, TiltNode or RollNode according to the element name. startElement opens this node on
 * a name matching tagNames[1], or, while no child is active, makes a child for a matching name and
 * forwards the event to it. endElement forwards to the active child first; when that child reports
 * closed, its value is copied into heading, tilt or roll and the child is dropped. This node
 * closes only on a later end event that matches tagNames[4] while no child is active. Angles are
 * not reset when the node opens, so a missing child element keeps its earlier or default value.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class OrientationNode extends Node {

    public OrientationNode(Utils utils) {
        // The body flag is turned off for this node, since its values come from child nodes.
        setBodyStore(false);
        this.utils = utils;
    }

    public void setHeading(double d) {
        heading = d;
    }

    public void setTilt(double d) {
        tilt = d;
    }

    public void setRoll(double d) {
        roll = d;
    }

    public double getHeading() {
        return heading;
    }

    public double getTilt() {
        return tilt;
    }

    public double getRoll() {
        return roll;
    }

    /**
     * The angle fields default to 0.0 and change only through the setters, which endElement calls
     * when a matching child closes.
     */
    private double heading = 0.0;

    private double tilt = 0.0;

    private double roll = 0.0;

    @Override
    public void startElement(String name, Attributes attributes)
            throws SAXException {
        // Opening itself takes priority; a child is built only when the name is not this node's
        // opening name or the node is already open.
        if (name.equalsIgnoreCase(tagNames[1]) && isTagClosed() && child == null)
            OpenTag();
        else if (child == null)
            if (name.equalsIgnoreCase(tagNames[2]))
                child = new HeadingNode(utils);
            else if (name.equalsIgnoreCase(tagNames[3]))
                child = new TiltNode(utils);
            else if (name.equalsIgnoreCase(tagNames[0]))
                child = new RollNode(utils);
        // An event reaches the child that was just created or one that is still running, so nested
        // events keep going to the same child until it closes.
        if (child != null)
            child.startElement(name, attributes);
    }

    @Override
    public void endElement(String name)
            throws SAXException {
        // The flag decides whether this same end event may also close this node.
        boolean flag = true;
        if (child != null)
        {
            child.endElement(name);
            // A value is copied only after the child has seen its own closing name.
            if (child.isTagClosed())
            {
                if (child instanceof HeadingNode)
                {
                    HeadingNode headingNode = (HeadingNode) child;
                    setHeading(headingNode.getHeading());
                    if (GeometryNode.branchMode == 0)
                    {
                        flag = false;
                    }
                }
                // The flag skips the later type checks once a heading or tilt has been taken while
                // the branch mode is 0.
                if (flag && (child instanceof TiltNode))
                {
                    TiltNode tiltNode = (TiltNode) child;
                    setTilt(tiltNode.getTilt());
                    if (GeometryNode.branchMode == 0)
                    {
                        flag = false;
                    }
                }
                if (flag && (child instanceof RollNode))
                {
                    RollNode rollNode = (RollNode) child;
                    setRoll(rollNode.getRoll());
                    flag = GeometryNode.branchMode != 0;
                }
                // Setting the flag false here means the end event that closes a child can never
                // close this node as well, whatever the branch mode.
                flag = false;
                child = null;
            }
        }
        // With no child active, the flag is still true and only the name decides whether the node
        // closes.
        flag &= name.equalsIgnoreCase(tagNames[4]);
        if (flag && isTagOpen() && child == null) {
            CloseTag();
        }
    }

    // Decodes the tag names used by this node.
    static {
        String s, names[], target[];
label0:
        {
            // Five passes fill the slots in order: next = -1 uses the default branch for slot 0,
            // and cases 0 to 3 fill slots 1 to 4, with case 3 leaving the block.
            names = new String[5];
            target = names;
            byte index = 0;
            s = "";
            int next = -1;
            do
            {
                String encoded = s;
                int current = next;
                char chars[] = encoded.toCharArray();
                int length = chars.length;
                int pos = 0;
                char c;
                int key;
                byte state;
                if (length == 1)
                    state = 0;
                else
                    state = 1;
                do
                {
                    if (state == 0)
                    {
                        c = chars[pos];
                        // Each character is XORed with a key picked by position modulo 5; for
                        // example position 3 uses key 58, and position 5 wraps back to key 63.
                        switch (pos % 5)
                        {
                        case 0: // '\0'
                            key = 63;
                            break;

                        case 1: // '\001'
                            key = 96;
                            break;

                        case 2: // '\002'
                            key = 2;
                            break;

                        case 3: // '\003'
                            key = 58;
                            break;

                        default:
                            key = 88;
                            break;
                        }
                        chars[pos] = (char)(c ^ key);
                        pos++;
                        if (length != 0)
                            state = 1;
                        continue;
                    }
                    if (length > pos)
                    {
                        state = 0;
                        continue;
                    }
                    break;
                } while (true);
                // Interning gives each decoded name one shared instance for the tag comparisons
                // above.
                s = (new String(chars)).intern();
                switch (current)
                {
                default:
                    target[index] = s;
                    target = names;
                    index = 1;
                    s = "";
                    next = 0;
                    break;

                case 0: // '\0'
                    target[index] = s;
                    target = names;
                    index = 2;
                    s = "";
                    next = 1;
                    break;

                case 1: // '\001'
                    target[index] = s;
                    target = names;
                    index = 3;
                    s = "";
                    next = 2;
                    break;

                case 2: // '\002'
                    target[index] = s;
                    target = names;
                    index = 4;
                    s = "";
                    next = 3;
                    break;

                case 3: // '\003'
                    target[index] = s;
                    break label0;
                }
            } while (true);
        }
        tagNames = names;
    }

    private static final String tagNames[];

}
