/*
 * Implements the gateway scheduler interface without any timing: schedule runs the requested job
 * at once on the calling thread, using only the job data map. ConfigSync jobs read a collaboration
 * id and workspace id and call configSync; ItemSync jobs also read a sync id and call sync. Start
 * time, interval and repeat have no effect on this path. The CollaborationManager must be injected
 * through the setter before schedule is called with a job of either type.
 */
package com.esri.gw.collaboration;

import com.esri.gw.GWScheduler;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.json.JSONObject;

import java.util.Date;
import java.util.Map;

public class RealTimeScheduler implements GWScheduler {

    /**
     * Set only through setCollaborationManager; a ConfigSync or ItemSync job scheduled before that
     * throws a NullPointerException.
     */
    private CollaborationManager collaborationManager;
    private static final String[] strings;

    // decodes the XOR-masked string constants
    static {
        String[] encoded = { "", "", "", "", "" };
        String[] decoded = new String[5];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 48;
                        break;
                    case 1:
                        mask = 53;
                        break;
                    case 2:
                        mask = 121;
                        break;
                    case 3:
                        mask = 45;
                        break;
                    default:
                        mask = 56;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
                i++;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    @Override
    public void init() throws Exception {

    }

    @Override
    public void start() throws Exception {

    }

    @Override
    public void shutdown(boolean waitForJobsToComplete) throws Exception {

    }

    @Override
    public void schedule(GWJobType gwJobType, String jobName, String jobGroup,
            Map<String, String> jobData, boolean requestRecovery, Date startTime, int interval, int repeat)
            throws Exception {
        // A null or empty map ends the call before the job type is examined, so no sync runs.
        if (GWUtil.isEmptyMap(jobData))
            return;
        // Job types other than ConfigSync and ItemSync fall through both branches and do nothing.
        if (gwJobType == GWJobType.ConfigSync) {
            String collaborationId = jobData.get(strings[4]);
            String collaborationWorkspaceId = jobData.get(strings[3]);
            collaborationManager.configSync(collaborationId, collaborationWorkspaceId);
        } else if (gwJobType == GWJobType.ItemSync) {
            String collaborationId = jobData.get(strings[0]);
            String syncId = jobData.get(strings[2]);
            String collaborationWorkspaceId = jobData.get(strings[1]);
            // Runs synchronously, so the caller waits for the whole item sync; the last argument
            // is passed as null.
            collaborationManager.sync(collaborationId, syncId, collaborationWorkspaceId, null);
        }
    }

    @Override
    public void reschedule(String jobName, String jobGroup, Date startTime, int interval, int repeat)
            throws Exception {

    }

    @Override
    public JSONObject getJobInfo(String jobName, String jobGroup) throws Exception {
        return null;
    }

    /**
     * Reports success for any name, since no jobs are stored here to delete.
     */
    @Override
    public boolean deleteJob(String jobName, String jobGroup) throws Exception {
        return true;
    }

    @Override
    public void executeJob(String jobName, String jobGroup) throws Exception {

    }

    public void setCollaborationManager(CollaborationManager collaborationManager) {
        this.collaborationManager = collaborationManager;
    }
}
