/*
 * Hands a result back along with the request code it answers.
 */
package com.cyvilor.netconfig.common;

public interface Callback<T> {
    void onResult(T result, int requestCode);
}
