/*
 * Receives an HTTP call's result: the body with its status code, or a failure code alone.
 */
package com.evnerel.dieselist.androidinstagramconnector.connection.client.implementation;

public interface HttpCallback {
    void onResponse(String response, int responseCode);
    void onFail(int responseCode);
}
