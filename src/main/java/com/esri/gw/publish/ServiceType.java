package com.esri.gw.publish;

/** The kinds of service that an account publishes; each runs on the server type of the same kind. */
public enum ServiceType {
	MAPSERVICE,
	FEATURESERVICE,
	SCENESERVICE
}
