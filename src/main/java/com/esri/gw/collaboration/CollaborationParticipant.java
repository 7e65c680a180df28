package com.esri.gw.collaboration;

import com.esri.gw.util.json.JSONObject;

/**
 * A participant of a collaboration, with its config.
 */
public class CollaborationParticipant
{
    private final JSONObject config;

    public CollaborationParticipant(JSONObject config)
    {
        this.config = config;
    }

    public JSONObject getConfig()
    {
        return config;
    }
}
