/*
 * Stand-in for the platform SDK (com.dorrevik), which cannot be had: the answer of the platform's
 * account service. A request succeeded when msg is null and code is 0 or below.
 */
package com.dorrevik.to;

public class ResTO {
    public int code;
    public String msg;

    public ResTO() {
    }

    public ResTO(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
