/*
 * Contract for the background job scheduler: a job is identified by its name and group, the pair
 * that schedule registers and that reschedule, getJobInfo, deleteJob and executeJob take to find
 * it again. Every method may throw a checked Exception, which callers must handle or pass on.
 */
package com.esri.gw;

import com.esri.gw.collaboration.GWJobType;
import com.esri.gw.util.json.JSONObject;

import java.util.Date;
import java.util.Map;

/**
 * Runs the gateway's background jobs.
 */
public interface GWScheduler
{
    void init() throws Exception;

    void start() throws Exception;

    void shutdown(boolean waitForJobsToComplete) throws Exception;

    void schedule(GWJobType gwJobType, String jobName, String jobGroup, Map<String, String> jobData,
            boolean requestRecovery, Date startTime, int interval, int repeat) throws Exception;

    void reschedule(String jobName, String jobGroup, Date startTime, int interval, int repeat) throws Exception;

    JSONObject getJobInfo(String jobName, String jobGroup) throws Exception;

    boolean deleteJob(String jobName, String jobGroup) throws Exception;

    void executeJob(String jobName, String jobGroup) throws Exception;
}
