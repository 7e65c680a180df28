package com.esri.gw.publish;

/** The kinds of server a published service runs on, each with the label that names it in service URLs. */
public enum ServerType {
	MAPSERVER("MapServer"),
	FEATURESERVER("FeatureServer"),
	SCENESERVER("SceneServer");

	private final String label;

	ServerType(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
