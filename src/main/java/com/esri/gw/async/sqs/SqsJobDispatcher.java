package com.esri.gw.async.sqs;

import com.esri.gw.async.JobMessageType;
import com.esri.gw.async.JobProcessor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SqsJobDispatcher takes the job messages from the SqsClient's queue and hands each to the
 * JobProcessor of its type; a message is deleted from the queue once it was handed on.
 */
public class SqsJobDispatcher implements Runnable {
	private static final Log log = LogFactory.getLog(SqsJobDispatcher.class);

	/** What the queue holds: the gateway's own job messages, or notifications posted by the mail service. */
	public enum NotificationKind {
		GWNOTIFICATION,
		AWSNOTIFICATION
	}

	private SqsClient sqsClient;
	private NotificationKind notificationKind = NotificationKind.GWNOTIFICATION;
	private volatile Map<JobMessageType, JobProcessor> processors = new ConcurrentHashMap<JobMessageType, JobProcessor>();
	private int numThreads = 1;
	private ExecutorService executor;
	private volatile boolean running;

	public synchronized void init() {
		running = true;
		executor = Executors.newFixedThreadPool(numThreads);
		for (int i = 0; i < numThreads; i++) {
			executor.execute(this);
		}
	}

	/**
	 * Waits up to five seconds for the dispatching threads to finish and then interrupts them.
	 */
	public synchronized void shutdown() {
		running = false;
		if (executor != null) {
			executor.shutdown();
			try {
				executor.awaitTermination(5L, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			executor.shutdownNow();
			executor = null;
		}
	}

	@Override
	public void run() {
		while (running && !Thread.currentThread().isInterrupted()) {
			try {
				SqsJobMessage msg = sqsClient.getMessage(notificationKind);
				if (msg != null) {
					dispatch(msg);
				}
			} catch (Exception e) {
				if (!running) {
					return;
				}
				log.error("Could not take a job from the queue", e);
				pause();
			}
		}
	}

	/** Hands the message to the processor of its type, then deletes it from the queue. */
	private void dispatch(SqsJobMessage msg) {
		JobProcessor processor = processors.get(msg.getMessageType());
		if (processor == null) {
			log.warn("No processor for " + msg);
		} else {
			processor.execute(msg);
		}
		sqsClient.deleteMessage(msg);
	}

	private void pause() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public SqsClient getSqsClient() {
		return sqsClient;
	}

	public void setSqsClient(SqsClient sqsClient) {
		this.sqsClient = sqsClient;
	}

	public NotificationKind getNotificationKind() {
		return notificationKind;
	}

	public void setNotificationKind(NotificationKind notificationKind) {
		this.notificationKind = notificationKind;
	}

	public Map<JobMessageType, JobProcessor> getProcessors() {
		return processors;
	}

	public void setProcessors(Map<JobMessageType, JobProcessor> processors) {
		this.processors = new ConcurrentHashMap<JobMessageType, JobProcessor>(processors);
	}

	public int getNumThreads() {
		return numThreads;
	}

	public void setNumThreads(int numThreads) {
		this.numThreads = numThreads;
	}
}
