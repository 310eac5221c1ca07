package com.zennovan.photoalbum.dutil;

/**
 * Receives the body of a server reply on the main thread; "" when the request failed.
 */
public interface ResponseCallback {
    /**
     * A successful but empty reply also arrives as "", the same as a failure.
     */
    void onResponse(String response);
}
