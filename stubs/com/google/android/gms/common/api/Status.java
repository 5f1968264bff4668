/*
 * Stand-in for the Play Games client's Status: whether a call to the service went through. Here a
 * call fails only when the client is not connected, as when the player has signed out.
 */
package com.google.android.gms.common.api;

public class Status {
    private final boolean success;

    public Status(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
