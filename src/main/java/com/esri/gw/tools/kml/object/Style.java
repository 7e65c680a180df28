/*
 * Holds up to six sub-style nodes, any of which may be null. clone copies the id and each present
 * sub-style; override merges another style in sub-style by sub-style; isEquals compares the two
 * pair by pair. All three rely on each sub-style node's own clone, override and isEquals methods,
 * and treat a null field as absent.
 */
package com.esri.gw.tools.kml.object;

import com.esri.gw.tools.kml.node.BalloonStyleNode;
import com.esri.gw.tools.kml.node.IconStyleNode;
import com.esri.gw.tools.kml.node.LabelStyleNode;
import com.esri.gw.tools.kml.node.LineStyleNode;
import com.esri.gw.tools.kml.node.ListStyleNode;
import com.esri.gw.tools.kml.node.PolyStyleNode;

/**
 * A Style: the sub-styles that say how a feature is drawn.
 */
public class Style extends StyleSelector implements Cloneable {
    /**
     * Each sub-style field stays null until set. A null field is skipped by clone, filled by
     * override, and must be null on both sides for isEquals.
     */
    private IconStyleNode iconStyle;
    private LabelStyleNode labelStyle;
    private LineStyleNode lineStyle;
    private PolyStyleNode polyStyle;
    private BalloonStyleNode balloonStyle;
    private ListStyleNode listStyle;

    public IconStyleNode getIconStyle() {
        return iconStyle;
    }

    public void setIconStyle(IconStyleNode iconStyle) {
        this.iconStyle = iconStyle;
    }

    public LabelStyleNode getLabelStyle() {
        return labelStyle;
    }

    public void setLabelStyle(LabelStyleNode labelStyle) {
        this.labelStyle = labelStyle;
    }

    public LineStyleNode getLineStyle() {
        return lineStyle;
    }

    public void setLineStyle(LineStyleNode lineStyle) {
        this.lineStyle = lineStyle;
    }

    public PolyStyleNode getPolyStyle() {
        return polyStyle;
    }

    public void setPolyStyle(PolyStyleNode polyStyle) {
        this.polyStyle = polyStyle;
    }

    public BalloonStyleNode getBalloonStyle() {
        return balloonStyle;
    }

    public void setBalloonStyle(BalloonStyleNode balloonStyle) {
        this.balloonStyle = balloonStyle;
    }

    public ListStyleNode getListStyle() {
        return listStyle;
    }

    public void setListStyle(ListStyleNode listStyle) {
        this.listStyle = listStyle;
    }

    @Override
    public Style clone() {
        // The copy is built by hand rather than with Object.clone. A new sub-style field must be
        // added here as well, or the copy would leave it null.
        Style style = new Style();
        // The id is copied as is; each sub-style in the copy is whatever that node's clone()
        // returns.
        style.setId(getId());
        style.setIconStyle(iconStyle != null ? iconStyle.clone() : null);
        style.setLabelStyle(labelStyle != null ? labelStyle.clone() : null);
        style.setLineStyle(lineStyle != null ? lineStyle.clone() : null);
        style.setPolyStyle(polyStyle != null ? polyStyle.clone() : null);
        style.setBalloonStyle(balloonStyle != null ? balloonStyle.clone() : null);
        style.setListStyle(listStyle != null ? listStyle.clone() : null);
        return style;
    }

    /**
     * Lays the sub-styles of the given style over these: each one given replaces or overrides this one.
     */
    public void override(Style style) {
        // A null given style leaves this one unchanged.
        if (style == null) {
            return;
        }
        // There are three cases for each sub-style, repeated below. If this style lacks it, it
        // stores the given node's clone(). If both have it, this node's override merges the given
        // one in. If only this style has it, it is kept. For example, if this style has only a
        // LineStyle and the given one has a LineStyle and a PolyStyle, the line is merged, the
        // poly is cloned in, and the rest stay null.
        if (style.getIconStyle() != null) {
            if (iconStyle == null) {
                iconStyle = style.getIconStyle().clone();
            } else {
                iconStyle.override(style.getIconStyle());
            }
        }
        if (style.getLabelStyle() != null) {
            if (labelStyle == null) {
                labelStyle = style.getLabelStyle().clone();
            } else {
                labelStyle.override(style.getLabelStyle());
            }
        }
        if (style.getLineStyle() != null) {
            if (lineStyle == null) {
                lineStyle = style.getLineStyle().clone();
            } else {
                lineStyle.override(style.getLineStyle());
            }
        }
        if (style.getPolyStyle() != null) {
            if (polyStyle == null) {
                polyStyle = style.getPolyStyle().clone();
            } else {
                polyStyle.override(style.getPolyStyle());
            }
        }
        if (style.getBalloonStyle() != null) {
            if (balloonStyle == null) {
                balloonStyle = style.getBalloonStyle().clone();
            } else {
                balloonStyle.override(style.getBalloonStyle());
            }
        }
        if (style.getListStyle() != null) {
            if (listStyle == null) {
                listStyle = style.getListStyle().clone();
            } else {
                listStyle.override(style.getListStyle());
            }
        }
    }

    /**
     * True when both styles draw the same: each pair of sub-styles is missing in both or equal.
     */
    public boolean isEquals(Style style) {
        // A null style is unequal, even to a style whose sub-styles are all null.
        if (style == null) {
            return false;
        }
        // The first half is true when only one side has the sub-style. The second half runs only
        // when both have it, and asks that node's isEquals. So if this style has an IconStyle and
        // the other has none, the result is false without calling isEquals.
        if ((iconStyle == null) != (style.getIconStyle() == null)
                || (iconStyle != null && !iconStyle.isEquals(style.getIconStyle()))) {
            return false;
        }
        if ((labelStyle == null) != (style.getLabelStyle() == null)
                || (labelStyle != null && !labelStyle.isEquals(style.getLabelStyle()))) {
            return false;
        }
        if ((lineStyle == null) != (style.getLineStyle() == null)
                || (lineStyle != null && !lineStyle.isEquals(style.getLineStyle()))) {
            return false;
        }
        if ((polyStyle == null) != (style.getPolyStyle() == null)
                || (polyStyle != null && !polyStyle.isEquals(style.getPolyStyle()))) {
            return false;
        }
        if ((balloonStyle == null) != (style.getBalloonStyle() == null)
                || (balloonStyle != null && !balloonStyle.isEquals(style.getBalloonStyle()))) {
            return false;
        }
        if ((listStyle == null) != (style.getListStyle() == null)
                || (listStyle != null && !listStyle.isEquals(style.getListStyle()))) {
            return false;
        }
        // Reached only when all six pairs match; the id plays no part, so styles with different
        // ids can be equal.
        return true;
    }
}
