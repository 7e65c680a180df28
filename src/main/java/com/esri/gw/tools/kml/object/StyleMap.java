/*
 * Keeps style-map pairs in the order added. The list is created on the first addPair, so getPairs
 * returns null until then. Pairs with the same state are all kept.
 */
package com.esri.gw.tools.kml.object;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the style states (normal, highlight) to styles.
 */
public class StyleMap extends StyleSelector {
    private List<Pair> pairs;

    public List<Pair> getPairs() {
        return pairs;
    }

    public void addPair(Pair pair) {
        if (pairs == null) {
            pairs = new ArrayList<Pair>();
        }
        pairs.add(pair);
    }
}
