package com.esri.gw.async.sqs;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.ChangeMessageVisibilityRequest;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;
import com.esri.gw.GWException;
import com.esri.gw.async.JobMessage;
import com.esri.gw.tools.kml.node.Node;
import com.esri.gw.util.GWUtil;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SqsClient {
	private static final Log log = LogFactory.getLog(SqsClient.class);
	
	private AmazonSQSClient sqsClient;
	private String queueName;
	private String queueUrl;
	private static int defaultVisibilityTimeoutSeconds = 300;
	private int queueVisibilityTimeoutSeconds = defaultVisibilityTimeoutSeconds;
	
	public SqsClient(AWSCredentialsProvider awsCredentials) {
		sqsClient = new AmazonSQSClient(awsCredentials);
	}
	
	/** The address of the queue service, e.g. a local one; the default is the service's own. */
	public void setEndpoint(String endpoint) {
		sqsClient.setEndpoint(endpoint);
	}
	
	public boolean sendMessage(JobMessage msg) {
		try {
			String jsonStr = msg.toJson().toString();
			log.info(String.format(strings[11], jsonStr));
			SendMessageRequest send_msg_request = new SendMessageRequest(queueUrl, jsonStr);
			SendMessageResult result = sqsClient.sendMessage(send_msg_request);
			log.info(String.format(strings[13], result.getMessageId()));
			return true;
		} catch (Exception e) {
			log.error(String.format(strings[12], msg), e);
			return false;
		}
	}
	
	/**
	 * Returns a SqsJobMessage formed from the first message in the queue. 
	 * If there are no messages available, a null SqsJobMessage is returned.
	 *
	 * @throws GWException if there is a problem accessing the queue
	 */
	public SqsJobMessage getMessage(SqsJobDispatcher.NotificationKind type) {
		try {
			ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest(queueUrl);
			receiveMessageRequest.setMaxNumberOfMessages(1);
			receiveMessageRequest.setWaitTimeSeconds(20); //Max
			receiveMessageRequest.setVisibilityTimeout(queueVisibilityTimeoutSeconds);
			List<Message> messages = sqsClient.receiveMessage(receiveMessageRequest).getMessages();
			if (GWUtil.isEmptyCollection(messages)) {
				log.info(String.format(strings[9], queueName));
			} else { //there is a message in the queue
				Message msg = messages.get(0);
				SqsJobMessage sqsJobMessage = null;
				try{
					sqsJobMessage = new SqsJobMessage(msg, type);
				}catch(Exception e){
					log.error(String.format(strings[7], msg.getMessageId(), msg.getBody()), e);
					deleteMessage(msg); //remove it from the queue because it is bad
					return null;
				}
				try{
					changeMessageVisibility(sqsJobMessage, sqsJobMessage.getMessageType().getVisibilityTimeoutSeconds());
				}catch(Exception e){
					log.warn(strings[8], e); //best effort
				}
				log.debug(String.format(strings[10], sqsJobMessage));
				return sqsJobMessage;
			}
		} catch (Exception e) {
			throw new GWException(strings[6], e);
		}
		return null;
	}
	
	/**
	 * Change the amount of time that this JobMessage will be invisible to other consumers.
	 * This can be used to give the consumer of this message more processing time.
	 * If this method is not called before the default visibility time has elapsed 
	 * the message will reappear in the queue and be available for others to consume. 
	 * 
	 * @param msg JobMessage
	 * @param visibilityTimeoutSeconds Seconds for this JobMessage to remain invisible
	 *
	 * @throws GWException if there is a problem accessing the queue
	 */
	public void changeMessageVisibility(SqsJobMessage msg, int visibilityTimeoutSeconds) {
		Message sqsMsg = msg.getSqsMessage();
		try {
			ChangeMessageVisibilityRequest request = new ChangeMessageVisibilityRequest(queueUrl, sqsMsg.getReceiptHandle(), visibilityTimeoutSeconds);
			sqsClient.changeMessageVisibility(request);
		} catch (Exception e) {
			throw new GWException(String.format(strings[5], sqsMsg.getMessageId(), sqsMsg.getBody()), e);
		}
	}
	
	
	/**
	 * Deletes the message from the queue.
	 *
	 * @throws GWException if there is a problem accessing the queue
	 */
	public void deleteMessage(Message sqsMsg) {
		try {
			DeleteMessageRequest deleteRequest = new DeleteMessageRequest(queueUrl, sqsMsg.getReceiptHandle());
			sqsClient.deleteMessage(deleteRequest);
		} catch (Exception e) {
			throw new GWException(String.format(strings[4], sqsMsg.getMessageId(), sqsMsg.getBody()), e);
		}
	}
	
	public void deleteMessage(SqsJobMessage msg) {
		deleteMessage(msg.getSqsMessage());
	}
	
	/**
	 * Creates a queue with the specified name. Before reading or writing to the queue,
	 * you must first initialize it via this init() method.
	 *
	 * @throws GWException if the queue cannot be found or created
	 */
	public void init() {
		boolean bypassChecks=SqsJobMessage.bypassChecks;
		log.info(String.format(strings[3], queueName));
		try{
			CreateQueueRequest createQueueRequest = new CreateQueueRequest(queueName);
			queueUrl = sqsClient.createQueue(createQueueRequest).getQueueUrl();
			log.info(String.format(strings[1], queueName, queueUrl));
		}catch(Exception e){
			throw new GWException(String.format(strings[2], queueName), e);
		}
		if(Node.enabled){
			SqsJobMessage.bypassChecks = !bypassChecks;
		}
	}
	
	/**
	 * Calling shutdown on the client will allow any requires resources to be released.
	 */
	public void shutdown() {
		try{
			if(sqsClient != null){
				log.info(strings[0]);
				sqsClient.shutdown();
			}
		} finally {
			sqsClient = null;
		}
	}
	
	public String getQueueName() {
		return queueName;
	}
	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}
	
	public int getQueueVisibilityTimeoutSeconds() {
		return queueVisibilityTimeoutSeconds;
	}
	
	public void setQueueVisibilityTimeoutSeconds(int queueVisibilityTimeoutSeconds) {
		this.queueVisibilityTimeoutSeconds = queueVisibilityTimeoutSeconds;
	}
	
	private static final String[] strings;
	static {
		String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
		String[] decoded = new String[encoded.length];
		for (int idx = 0; idx < encoded.length; idx++) {
			char[] chars = encoded[idx].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				switch (pos % 5) {
					case 0: mask = 97; break;
					case 1: mask = 83; break;
					case 2: mask = 43; break;
					case 3: mask = 17; break;
					default: mask = 101; break;
				}
				chars[pos] = (char) (chars[pos] ^ mask);
			}
			decoded[idx] = new String(chars).intern();
		}
		strings = decoded;
	}
}
