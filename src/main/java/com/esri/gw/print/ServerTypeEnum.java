package com.esri.gw.print;

/** The kinds of server a base map layer of a web map comes from. */
public enum ServerTypeEnum {
	Tiled, BingMapsRoad, BingMapsAerial, BingMapsHybrid, OpenStreetMap, wmts
}
