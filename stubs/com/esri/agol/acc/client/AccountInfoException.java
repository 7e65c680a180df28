// Stand-in for the online account service's client com.esri.agol.acc (a sign-in service no registry
// serves): the error of a refused call.
package com.esri.agol.acc.client;

/** The account service found no account, or refused the call. */
public class AccountInfoException extends Exception {

    private static final long serialVersionUID = 1L;

    public AccountInfoException(String username) {
        super(username);
    }
}
