/*
 * Stand-in for the platform SDK (com.dorrevik), which cannot be had: a platform account as the
 * account service answers it and as the sign-in and retrieve-password dialogs pass it on.
 */
package com.dorrevik.to;

public class UserTO extends ResTO {
    /** The platform member id. */
    public String userId;
    public String name;
    public String nickname;
    public String password;
    public String phone;
    public String question;
    /** Session token handed out at sign-in. */
    public String token;

    public UserTO() {
    }
}
