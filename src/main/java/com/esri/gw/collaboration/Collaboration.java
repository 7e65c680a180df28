package com.esri.gw.collaboration;

import com.esri.gw.util.json.JSONObject;

/**
 * A collaboration between peer servers, with its config.
 */
public class Collaboration
{
    private final JSONObject config;

    public Collaboration(JSONObject config)
    {
        this.config = config;
    }

    public JSONObject getConfig()
    {
        return config;
    }
}
