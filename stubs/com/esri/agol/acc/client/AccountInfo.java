// Stand-in for the online account service's client com.esri.agol.acc (a sign-in service no registry
// serves): it refuses. No account signs up, signs in or is found.
package com.esri.agol.acc.client;

import com.esri.agol.acc.common.Response;
import com.esri.agol.acc.common.SubscriptionLevel;

/** The client of the account service: signs users up and in, and tells their details. */
public class AccountInfo {

    /** Refused: no account signs up. */
    public Response signUp(String username, String password) {
        return new Response(403, "");
    }

    /** The id of the signed-in user; none: no account signs in. */
    public String authenticateUser(String username, String password) {
        return null;
    }

    /** The user's details as JSON text; no account is found. */
    public String getUserInfo(String username) throws AccountInfoException {
        throw new AccountInfoException(username);
    }

    /** The user's storage quota (MB); no account is found. */
    public long getUserStorageQuota(String username) throws AccountInfoException {
        throw new AccountInfoException(username);
    }

    /** The user's subscription level; no account is found. */
    public SubscriptionLevel getUserLevel(String username) throws AccountInfoException {
        throw new AccountInfoException(username);
    }
}
