/* Stand-in for the Play Games client's ResultCallback: receives a PendingResult's value. */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
