/*
 * Receives each request's tag, its success flag and the response body.
 */
package com.zenrovik.attribution;

public interface ResultListener {
    /**
     * callback
     *
     * @param tag       action tag
     * @param satisfied to meet expectations
     * @param response  response body
     */
    void onResult(String tag, boolean satisfied, String response);
}
