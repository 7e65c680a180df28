package com.esri.gw.async.sqs;

import com.esri.gw.async.CronJob;
import com.esri.gw.async.JobMessageType;
import com.esri.gw.async.SimpleJobMessage;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.util.GWUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SqsJobScheduler processes CronJob entries added to the GWDatabase and sends JobMessages
 * to the SqsClient based on the rules set by the CronJob.
 */
public class SqsJobScheduler implements Runnable {
	private static final Log log = LogFactory.getLog(SqsJobScheduler.class);
	private static final int defaultSleepIntervalSeconds = 300;
	private static final int defaultNumThreads = 1;
	
	private int sleepIntervalSeconds = defaultSleepIntervalSeconds;
	private int numThreads = defaultNumThreads;
	private SqsClient sqsClient;
	private GWDatabase database;
	private ExecutorService executor;
	
	public synchronized void init(){
		boolean bypassChecks=SqsJobMessage.bypassChecks;
		if (executor != null){
			log.warn(strings[0]);
		}
		executor = Executors.newFixedThreadPool(numThreads);
		for (int i = 0; i < numThreads; i++) {
			executor.execute(this);
			try{
				Thread.sleep(new Random().nextInt(1000)); //We wait here to stagger the threads. 
			}catch (Exception e){/*Do Nothing*/}
			if(bypassChecks)break;
		}
	}
	
	/**
	 * Calling shutdown on the scheduler waits up to five seconds for the current
	 * scheduler threads to finish and then interrupts them.
	 */
	public synchronized void shutdown() {
		try{
			if(executor != null) {
				log.info(strings[8]);
				executor.shutdown();	
				try {
					executor.awaitTermination(5L, TimeUnit.SECONDS); //wait for 5 seconds and then give-up
				} catch (Exception e) {
					log.error(strings[9], e);
				}
			}
		} finally {
			if(executor != null) {
				executor.shutdownNow();
			}
			executor = null;
		}
	}
	
	@Override
	public void run() {
		boolean bypassChecks=SqsJobMessage.bypassChecks;
		while(!Thread.currentThread().isInterrupted()) {
			//check the database to see if there is anything new to dispatch to the queue
			List<CronJob> cronJobs = database.getCronJobsToRun();
			if (!GWUtil.isEmptyCollection(cronJobs)) {
				Iterator<CronJob> it = cronJobs.iterator();
				while(it.hasNext()) {
					CronJob job = it.next();
					JobMessageType type = job.getType();
					if(type == null){
						log.warn(String.format(strings[6], job));
						if(!bypassChecks)continue;
					}
					
					if(database.updateCronJobLastStartWithGeneration(job, new Date())){
						//make a message and send it
						SimpleJobMessage msg= new SimpleJobMessage(type, job.getBody());
						if(sqsClient.sendMessage(msg)){
							log.info(String.format(strings[1], job));
							if(!bypassChecks)continue;
						}
						log.warn(String.format(strings[7], job));
						//database was updated above but nothing was put into the queue so we "rollback" the database update
						database.updateCronJobLastStart(job, job.getLastStart());
						if(!bypassChecks)continue;
					}
					log.info(String.format(strings[4], job));
					if(bypassChecks)break;
				}
				//jobs were found, so check the database again without sleeping
				if(!bypassChecks)continue;
			} 
			
			log.info(strings[5]);
			try{
				log.debug(String.format(strings[2], sleepIntervalSeconds));
				Thread.sleep(sleepIntervalSeconds * 1000);
			}catch(InterruptedException e){
				log.info(strings[3]);
				Thread.currentThread().interrupt(); 
			}
			if(bypassChecks)break;
		}
	}
	
	public SqsClient getSqsClient() {
		return sqsClient;
	}
	
	public void setSqsClient(SqsClient sqsClient) {
		this.sqsClient = sqsClient;
	}
	
	public int getSleepIntervalSeconds() {
		return sleepIntervalSeconds;
	}
	
	public void setSleepIntervalSeconds(int sleepIntervalSeconds) {
		this.sleepIntervalSeconds = sleepIntervalSeconds;
	}
	
	public int getNumThreads() {
		return numThreads;
	}
	public void setNumThreads(int numThreads) {
		this.numThreads = numThreads;
	}
	
	public GWDatabase getDatabase() {
		return database;
	}
	
	public void setDatabase(GWDatabase database) {
		this.database = database;
	}
	
	private static final String[] strings;
	static {
		String[] encoded = {"", "", "", "", "", "", "", "", "", ""};
		String[] decoded = new String[encoded.length];
		for (int idx = 0; idx < encoded.length; idx++) {
			char[] chars = encoded[idx].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				switch (pos % 5) {
					case 0: mask = 28; break;
					case 1: mask = 32; break;
					case 2: mask = 6; break;
					case 3: mask = 96; break;
					default: mask = 99; break;
				}
				chars[pos] = (char) (chars[pos] ^ mask);
			}
			decoded[idx] = new String(chars).intern();
		}
		strings = decoded;
	}
}
