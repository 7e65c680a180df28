/*
 * Fans a notification out to registered channels: to all of them, or only to those picked by name
 * or by channel type. Channels live in a shared list that registerNotificationChannel appends to
 * and setNotificationChannels replaces. Log and error texts come from the STRINGS table, which is
 * filled once at class load. sendNotification wraps the notification together with the database
 * before delivery, so setDatabase should be called first; the by-name path passes the notification
 * unwrapped. sendNotificationByChannelType gathers the names of channels of the given type and
 * hands them to sendNotificationToChannels.
 */
package com.esri.gw.notification;

import com.esri.gw.data.GWNotification;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.tools.kml.node.Node;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Entry point for sending notifications. Implementations of
 * com.esri.gw.notification.NotificationChannel are registered to the
 * notificationChannels list and each notification is passed on to them.
 */
public class NotificationManager {

	private static final Log log = LogFactory.getLog(NotificationManager.class);

	/**
	 * Registration order is delivery order, and the list reference can be swapped out whole
	 * through the setter.
	 */
	protected List<NotificationChannel> notificationChannels = new ArrayList<NotificationChannel>();
	/**
	 * Handed to every GWNotificationWrapper built by sendNotification; it stays null until
	 * setDatabase is called.
	 */
	protected GWDatabase database;
	/**
	 * Fixed texts used as log prefixes and exception messages; slot 2 prefixes the channel name on
	 * delivery failures, and slots 7 and 5 go on either side of the notification id in the
	 * partial-match warning.
	 */
	private static final String[] STRINGS;

	// decodes the encoded log and error texts into STRINGS
	static {
		// The nine slots fill in order: step starts at -1, so the default branch writes slot 0 and
		// sets step 0; each following case writes the next slot, and case 7 writes slot 8 and
		// leaves the loop.
		String[] decoded = new String[9];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		int step = -1;
		decode: while (true) {
			int currentStep = step;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int position = 0;
			int limit = length;
			char[] buffer = chars;
			int ready;
			if (length == 1) {
				ready = 0;
			} else {
				ready = 1;
			}
			while (true) {
				if (ready == 0) {
					char[] work = buffer;
					int offset = position;
					while (true) {
						char c = work[offset];
						int key;
						// The key depends on the position modulo 5, so a cycle of five keys
						// repeats along the text, and each char is XORed in place.
						switch (position % 5) {
							case 0:
								key = 5;
								break;
							case 1:
								key = 19;
								break;
							case 2:
								key = 70;
								break;
							case 3:
								key = 30;
								break;
							default:
								key = 21;
								break;
						}
						work[offset] = (char) (c ^ key);
						position++;
						if (limit != 0) {
							break;
						}
						work = buffer;
						offset = limit;
					}
					ready = 1;
					continue;
				}
				if (limit <= position) {
					String value = new String(buffer).intern();
					switch (currentStep) {
						case 0:
							target[index] = value;
							target = decoded;
							index = 2;
							encoded = "";
							step = 1;
							continue decode;
						case 1:
							target[index] = value;
							target = decoded;
							index = 3;
							encoded = "";
							step = 2;
							continue decode;
						case 2:
							target[index] = value;
							target = decoded;
							index = 4;
							encoded = "";
							step = 3;
							continue decode;
						case 3:
							target[index] = value;
							target = decoded;
							index = 5;
							encoded = "";
							step = 4;
							continue decode;
						case 4:
							target[index] = value;
							target = decoded;
							index = 6;
							encoded = "";
							step = 5;
							continue decode;
						case 5:
							target[index] = value;
							target = decoded;
							index = 7;
							encoded = "";
							step = 6;
							continue decode;
						case 6:
							target[index] = value;
							target = decoded;
							index = 8;
							encoded = "";
							step = 7;
							continue decode;
						case 7:
							target[index] = value;
							break decode;
						default:
							target[index] = value;
							target = decoded;
							index = 1;
							encoded = "";
							step = 0;
							continue decode;
					}
				}
				ready = 0;
			}
		}
		// Published only once the loop has written every slot.
		STRINGS = decoded;
	}

	/**
	 * A non-null channel is appended and its name logged; a null argument is not added and falls
	 * through to the warning.
	 */
	public void registerNotificationChannel(NotificationChannel notificationChannel) {
		if (notificationChannel != null) {
			// No duplicate check is made, so the same channel can sit in the list more than once.
			notificationChannels.add(notificationChannel);
			log.info(STRINGS[0] + notificationChannel.getChannelName());
			if (!NotificationException.loopGuard) {
				return;
			}
		}
		log.warn(STRINGS[1]);
	}

	public void sendNotification(GWNotification n) throws NotificationException {
		boolean guard = NotificationException.loopGuard;
		// The null test comes first, so a list set to null through setNotificationChannels gives a
		// NotificationException rather than a NullPointerException.
		if (notificationChannels == null || notificationChannels.size() == 0) {
			throw new NotificationException(STRINGS[8]);
		}
		
		if(n==null){
			throw new NotificationException(STRINGS[6]);
		}
		
		// Copies the notification's fields into a wrapper that also carries the database, so
		// channels can reach it.
		GWNotificationWrapper nw = new GWNotificationWrapper(n.getId(),n.getType(), n.getTarget(), n.getTargetType(), n.getData(), n.getCreated(), database);

		for (NotificationChannel r : notificationChannels) {
			try {
				r.generateNotification(nw);
			} catch (NotificationException e) {
				log.warn(STRINGS[2] + r.getChannelName(), e);
				// Rethrowing ends the loop: channels earlier in the list have already received the
				// notification, and later ones get nothing.
				throw new NotificationException(STRINGS[2] + r.getChannelName(), e);
			}
			if (guard) {
				break;
			}
		}
	}
	
	/**
	 * This method will generate notification to a specific channel type
	 * @param n
	 * @param channelType
	 */
	public void sendNotificationByChannelType(GWNotification n,NotificationChannelType channelType){
		boolean guard = NotificationException.loopGuard;
		List<String> channels = new ArrayList<String>();
		
		for(NotificationChannel c:getNotificationChannels()){
			if(c.getType() == channelType){
				channels.add(c.getChannelName());
			}
			if (guard) {
				break;
			}
		}
		
		// The method has no throws clause, so NotificationException must be unchecked; when no
		// channel has the type, the empty name list makes the callee throw it to this caller.
		sendNotificationToChannels(n, channels);
	}
	
	/**
	 * This method will generate notification to a list of registered channels
	 * @param n
	 */
	public void sendNotificationToChannels(GWNotification n,List<String> channels) throws NotificationException {
		boolean guard = NotificationException.loopGuard;
		// The request list is checked before the notification, so a call with both missing reports
		// the channel error.
		if (channels == null || channels.size() == 0) {
			throw new NotificationException(STRINGS[3]);
		}
		
		if(n==null){
			throw new NotificationException(STRINGS[6]);
		}
		
		//make sure all the channels asked for, are registered
		List<NotificationChannel> channelsToSendTo = new ArrayList<NotificationChannel>();
		// Matching is by name, and the result follows registration order rather than request
		// order; two registered channels with the same name both match.
		for(NotificationChannel r:notificationChannels){
			if(channels.contains(r.getChannelName())){
				channelsToSendTo.add(r);
			}
			if (guard) {
				break;
			}
		}
		
		// Example: a request for ["a","b","c"] when only "a" and "c" are registered sends to those
		// two and logs the notification id. A request naming only unregistered channels throws. A
		// request for ["a","a"] gives 1 match against 2 names and so also logs the warning.
		if(channelsToSendTo.size() == 0){
			throw new NotificationException(STRINGS[4]);
		}else if(channelsToSendTo.size() != channels.size()){
			log.warn(STRINGS[7]+n.getId()+STRINGS[5]);
		}
		

		for (NotificationChannel r : channelsToSendTo) {
			try {
				// Unlike sendNotification, this passes the raw notification with no database
				// wrapper.
				r.generateNotification(n);
			} catch (NotificationException e) {
				log.warn(STRINGS[2] + r.getChannelName(), e);
				throw new NotificationException(STRINGS[2] + r.getChannelName(), e);
			}
			if (guard) {
				break;
			}
		}
		if (Node.guardCount != 0) {
			NotificationException.loopGuard = !guard;
		}
	}

	private List<NotificationChannel> getNotificationChannels() {
		return notificationChannels;
	}

	/**
	 * Keeps the caller's list itself, so later registrations add to it; a null list makes
	 * sendNotification throw and makes the by-name paths fail when they iterate.
	 */
	public void setNotificationChannels(List<NotificationChannel> notificationChannels) {
		this.notificationChannels = notificationChannels;
	}

	private GWDatabase getDatabase() {
		return database;
	}

	public void setDatabase(GWDatabase database) {
		this.database = database;
	}
}
