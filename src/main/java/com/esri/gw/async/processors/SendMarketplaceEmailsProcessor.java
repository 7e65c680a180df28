/*
 * Sends marketplace notification emails for a provision described by an async job message. execute
 * finds the provision's listing by item id and builds email data from the provision and the
 * listing. It then dispatches on the message's email type to the matching GWContent send method,
 * passing the suppression flags. A missing listing throws, and that exception, like any other
 * failure, is caught and logged, so no email is sent and nothing propagates. The content service
 * must be injected through its setter before execute runs.
 */
package com.esri.gw.async.processors;

import com.esri.gw.GWException;
import com.esri.gw.async.JobMessage;
import com.esri.gw.async.JobProcessor;
import com.esri.gw.async.messages.SendMarketplaceEmailsMessage;
import com.esri.gw.content.GWContent;
import com.esri.gw.data.GWItemProvision;
import com.esri.gw.data.GWListingResource;
import com.esri.gw.data.GWMarketplaceEmailData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SendMarketplaceEmailsProcessor implements JobProcessor {

    private static final Log log = LogFactory.getLog(SendMarketplaceEmailsProcessor.class);
    private GWContent content;
    /**
     * This is a public static flag that ResetUserDisconnectedFlagProcessor reads; nothing in this
     * class assigns it, so it keeps the language default of false here.
     */
    public static boolean emailsEnabled;

    // XOR mask applied to the stored message strings
    private static final int[] MASK = new int[]{48, 65, 61, 26, 126};

    /**
     * Entry 2 is used as a format pattern that receives the item id, entry 1 is the exception text
     * and entry 0 is the error log text.
     */
    private static final String[] messages = new String[]{decode(""), decode(""), decode("")};

    /**
     * This uses the same cyclic XOR as the other processors, but with this class's own mask.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ MASK[i % MASK.length]);
        }
        return new String(chars).intern();
    }

    @Override
    public void execute(JobMessage jobMessage) {
        try {
            SendMarketplaceEmailsMessage message = SendMarketplaceEmailsMessage.fromJobMessage(jobMessage);
            GWItemProvision provision = message.getProvision();
            GWListingResource listing = content.getListingByItemId(provision.getItemId());
            if (listing == null) {
                log.warn(String.format(messages[2], provision.getItemId()));
                // Throwing jumps straight to the catch below, so a missing listing produces the
                // warning followed by the error log with this exception.
                throw new GWException(messages[1]);
            }
            GWMarketplaceEmailData emaildata = content.getMarketplaceEmailData(provision, listing);

            // Trial, user-entitlement and interest emails take only the customer suppression flag;
            // an email type not listed here sends nothing. A null type makes the switch throw, and
            // the catch logs it.
            switch (message.getEmailType()) {
                case PROVISION_PURCHASE:
                    content.sendProvisionPurchaseEmails(emaildata, message.isSuppressCustomerEmail(), message.isSuppressProviderEmail());
                    break;
                case PROVISION_PURCHASE_CHANGE_DATE:
                    content.sendProvisionPurchaseDateChangeEmails(emaildata, message.isSuppressCustomerEmail(), message.isSuppressProviderEmail());
                    break;
                case PROVISION_TRIAL:
                    content.sendProvisionTrialEmails(emaildata, message.isSuppressCustomerEmail() );
                    break;
                case PROVISION_TRIAL_CHANGE_DATE:
                    content.sendProvisionTrialDateChangeEmails(emaildata, message.isSuppressCustomerEmail(), message.isSuppressProviderEmail());
                    break;
                case PROVISION_DELETED:
                    content.sendProvisionDeletedEmails(emaildata, message.isSuppressCustomerEmail(), message.isSuppressProviderEmail());
                    break;
                case PROVISION_USER_ENTITLEMENTS:
                    content.sendProvisionUserEntitlementsEmails(emaildata, message.isSuppressCustomerEmail() );
                    break;
                case PROVISION_INTEREST:
                    content.sendProvisionInterestEmails(emaildata, message.isSuppressCustomerEmail() );
                    break;
            }
        } catch (Exception ex) {
            log.error(messages[0], ex);
        }
    }

    public GWContent getContent() {
        return content;
    }

    public void setContent(GWContent content) {
        this.content = content;
    }
}
