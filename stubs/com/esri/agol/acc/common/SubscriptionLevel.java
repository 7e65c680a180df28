// Stand-in for the online account service's client com.esri.agol.acc (a sign-in service no registry
// serves): a user's subscription level.
package com.esri.agol.acc.common;

/** A user's subscription: personal, or an account (organization) of its own. */
public enum SubscriptionLevel {
    PERSONAL, ACCOUNT;

    public boolean isAccount() {
        return this == ACCOUNT;
    }
}
