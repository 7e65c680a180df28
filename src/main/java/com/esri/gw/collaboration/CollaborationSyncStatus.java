package com.esri.gw.collaboration;

import com.esri.gw.util.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The state of one sync of a workspace: what each participant's peer answered, by its portal id.
 */
public class CollaborationSyncStatus
{
    private final Map<String, JSONObject> participantTasks = new HashMap<String, JSONObject>();

    public Map<String, JSONObject> getParticipantTasks()
    {
        return participantTasks;
    }
}
