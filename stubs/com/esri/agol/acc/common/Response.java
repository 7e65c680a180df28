// Stand-in for the online account service's client com.esri.agol.acc (a sign-in service no registry
// serves): the answer of a call.
package com.esri.agol.acc.common;

/** The status code and message of the account service's answer. */
public class Response {

    private final int code;
    private final String msg;

    public Response(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
