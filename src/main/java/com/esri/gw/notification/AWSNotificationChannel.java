/*
 * Sends notifications as email through the Amazon SES client and is configured by setters for
 * sender, default subject, channel name, client and retry count. generateNotification sends a
 * wrapper notification as a plain message from the group owner to the user, sends a GWEmail with
 * all its fields, and ignores any other type. sendEmail checks its input, builds a MimeMessage,
 * writes it to raw bytes and hands a SendRawEmailRequest to sendWithRetry. sendWithRetry retries
 * failed service calls, with a growing pause before each retry for one error code. setClient must
 * be called before any send.
 */
package com.esri.gw.notification;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.simpleemail.AmazonSimpleEmailService;
import com.amazonaws.services.simpleemail.model.RawMessage;
import com.amazonaws.services.simpleemail.model.SendRawEmailRequest;
import com.esri.gw.data.GWNotification;
import com.esri.gw.util.GWUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.Address;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AWSNotificationChannel implements NotificationChannel
{
	private static final Log log = LogFactory.getLog(AWSNotificationChannel.class);
	protected String defaultSubject = null;
	protected String fromAddress = null;
	/**
	 * The static string table is filled when the class loads, so it is ready before this instance
	 * field reads it.
	 */
	protected String channelName = strings[0];
	/**
	 * Must be set through setClient before sending; when it is null, sendEmail throws
	 * NotificationException.
	 */
	protected AmazonSimpleEmailService client;
	/**
	 * Total number of attempts given to sendWithRetry, not the number of extra tries after the
	 * first.
	 */
	protected int maxRetries = 6;

	@Override
	public NotificationChannelType getType()
	{
		return NotificationChannelType.email;
	}
	
	
	@Override
	public String getChannelName() {
		return channelName;
	}

	@Override
	public void generateNotification(GWNotification gwNotification)
			throws NotificationException 
	{
		// A wrapper has no subject, cc, HTML or trace info, so those go in as null and the subject
		// falls back to defaultSubject.
		if(gwNotification instanceof GWNotificationWrapper)
		{//send a 'vanilla' email if gwnotification is of this type
			GWNotificationWrapper notification = (GWNotificationWrapper)gwNotification;
			String replyToAddress = notification.getGroupOwner().getEmail();
			String toAddress = notification.getUser().getEmail();
			String message = gwNotification.getData().toString();
			
			sendEmail(replyToAddress, toAddress, null, null, message, null, null);
			return;
		}
			
		// Notifications that are neither a wrapper nor a GWEmail are dropped without error.
		if(!(gwNotification instanceof GWEmail))
			return;
		
		GWEmail email = (GWEmail)gwNotification;
		sendEmail(email.getReplyToAddresses(), email.getToAddresses(), email.getCcAddresses(), email.getSubject(), 
				email.getMessageText(), email.getMessageHtml(), email.getAwsBounceTraceInfo());
	}

	// parse addresses into List
	private List<String> parseAddresses(String s) {
		// A null input gives an empty list, so callers never get null back.
		if (s == null)
			return new ArrayList<String>();

		List<String> addresses = new ArrayList<String>();
		for (String address : s.split("")) {
			// Pieces that fail GWUtil.isValidEmail are logged together with the sender address and
			// left out, so the result can be shorter than the input.
			if (GWUtil.isValidEmail(address))
				addresses.add(address);
			else
				log.warn(strings[1] + fromAddress + strings[2] + address);
		}
		return addresses;
	}


	// send email
	private void sendEmail(String replyToAddresses, String toAddresses, String ccAddresses, String subject, String messageText, String messageHtml, String awsBounceInfo) throws NotificationException {
		try {

			// validate
			if (client == null)
				throw new NotificationException(strings[7]);
			// At least one of the text or HTML bodies must be non-empty.
			if (GWUtil.isEmpty(messageText) && GWUtil.isEmpty(messageHtml))
				throw new NotificationException(strings[8]);
			List<String> to = parseAddresses(toAddresses);
			// Empty recipient lists are rejected before any MIME work is done.
			if (GWUtil.isEmptyCollection(to))
				throw new NotificationException(strings[16]);
			// Every failure in this block, including SES errors that sendWithRetry rethrows, is
			// wrapped in a NotificationException.
			try {

				// create mime message
				Session session = Session.getInstance(new Properties());
				MimeMessage mimeMessage = new MimeMessage(session);
				for (int i = 0; i < to.size(); i++)
					mimeMessage.addRecipient(MimeMessage.RecipientType.TO, new InternetAddress(to.get(i)));
				List<String> cc = parseAddresses(ccAddresses);
				for (int i = 0; i < cc.size(); i++)
					mimeMessage.addRecipient(MimeMessage.RecipientType.CC, new InternetAddress(cc.get(i)));
				if (!GWUtil.isEmpty(replyToAddresses)) {
					String[] reply = StringUtils.split(replyToAddresses, "");
					Address[] addresses = new Address[reply.length];
					for (int i = 0; i < reply.length; i++) {
						addresses[i] = new InternetAddress(reply[i]);
					}
					mimeMessage.setReplyTo(addresses);
				}
				mimeMessage.addFrom(new InternetAddress[]{new InternetAddress(fromAddress)});
				// With a null subject the channel's defaultSubject is used; the charset argument
				// comes from the string table.
				mimeMessage.setSubject(subject != null ? subject : defaultSubject, strings[10]);
				if (!GWUtil.isEmpty(messageText))
					mimeMessage.setContent(messageText, strings[15]);
				// setContent replaces earlier content, so when both bodies are present the HTML
				// body is the one sent.
				if (!GWUtil.isEmpty(messageHtml))
					mimeMessage.setContent(messageHtml, strings[14]);
				mimeMessage.addHeader(strings[9], awsBounceInfo);

				// serialize to a raw message
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				// SES raw sending needs the whole MIME message as bytes, headers included.
				mimeMessage.writeTo(outputStream);
				RawMessage rawMessage = new RawMessage(ByteBuffer.wrap(outputStream.toByteArray()));

				// send raw email
				final SendRawEmailRequest request = new SendRawEmailRequest();
				request.setRawMessage(rawMessage);
				log.info(strings[12] + (subject != null ? subject : defaultSubject) + strings[17] + strings[13] + toAddresses);
				// A new AtomicInteger is built on each call, so maxRetries is read once per send.
				sendWithRetry(() -> client.sendRawEmail(request), new AtomicInteger(maxRetries), toAddresses);
			}
			catch (Exception e) {
				throw new NotificationException(strings[11], e);
			}
		}
		catch (Exception e) {
			throw e;
		}
	}


	// retry with exponential back off
	public static long getSleepDuration(int currentTry, long minSleepMillis, long maxSleepMillis) {
		// A negative try count is treated as 0, which keeps the result at or above minSleepMillis.
		currentTry = Math.max(0, currentTry);
		// Doubles for each try: with 15 ms as the minimum, tries 0, 1 and 2 give 15, 30 and 60 ms,
		// and try 9 would give 7680 ms.
		long waitTime = (long) (minSleepMillis * Math.pow(2, currentTry));
		// The cap bounds the wait; with a 5000 ms cap, the 7680 ms from try 9 comes back as 5000.
		return Math.min(waitTime, maxSleepMillis);
	}

	// execute with retries; the runnable is always run at least once and a failure
	// that is still present after the last try, or when the back off is interrupted, is rethrown
	private static void sendWithRetry(Runnable runnable, AtomicInteger maxRetries, Object toAddresses) throws AmazonClientException {
		int tryCount = 0;
		while (true) {
			try {
				// Only AmazonServiceException is caught below, so any other exception from the
				// call goes straight to the caller.
				runnable.run();
				return;
			}
			catch (AmazonServiceException rex) {

				// back off before retrying on the matching service error with status 400
				if (strings[3].equals(rex.getErrorCode()) && rex.getStatusCode() == 400 && tryCount + 1 < maxRetries.get()) {
					long sleepDuration = getSleepDuration(tryCount, 15, 5000);
					try {
						log.warn(strings[5] + toAddresses + strings[4] + sleepDuration);
						Thread.sleep(sleepDuration);
					}
					catch (InterruptedException ex) {
						// Restores the interrupt flag before rethrowing, so callers higher up can
						// still see that the thread was interrupted.
						Thread.currentThread().interrupt();
						throw rex;
					}
				}
				// Other service errors also count as tries, but they are retried at once with no
				// pause.
				tryCount++;
				if (tryCount >= maxRetries.get())
					throw rex;
			}
		}
	}


	public String getSubject() {
		return defaultSubject;
	}


	public void setSubject(String subject) {
		this.defaultSubject = subject;
	}


	public String getFromAddress() {
		return fromAddress;
	}


	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}


	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public void setClient(AmazonSimpleEmailService client) {
		this.client = client;
	}

	public void shutdown() {
		log.info(strings[6]);
		// Closes the SES client, after which this channel can no longer send.
		client.shutdown();
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}
	
	private static final String[] strings = GWUtil.fromB64(new String[]{"Khsa","I9NJ","BBQVaEk4Nm8AGBYmNFY=","BBoEEGk3EVccNh0b4oOB","DkcZDjg4Eg==","AkNTFDkFDkUVOwAY4oO8VScHEEEIFys=","LhoCAU45EBQdFiUCEhU4BgAHMw==","N0c0DSEaLBsHRyYy","IlIWMzI7BQM7AAc7","DBMOWDw1DQQJTSAEGg==","I1I1AB8JHyhFIwoABDUECkcKI6AEUzUPDA0QPgoBEHs3AA==","IQxDOD85Axs1DwUzRi8ZPgIQNzAKHhM=","Jxw6NCEkDVcpElvih5A=","Jx0wMCdXIAcEChtzVSNHNwUZdS4OUw==","MRoXIk0TNQ1HVBNTOFg=","JxZSVhxShai7zIGwLqy4wLy+xIaMuIS9VA==","JxZSVhxShai7xbeyIqa9tcKKsxVUnqi+lg==",""});
}
