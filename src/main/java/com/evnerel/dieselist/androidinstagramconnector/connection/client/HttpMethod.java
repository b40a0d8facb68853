/*
 * Lists the five HTTP request methods a client call can choose from.
 */
package com.evnerel.dieselist.androidinstagramconnector.connection.client;

public enum HttpMethod {
    GET, POST, DELETE, PUT, HEAD
}
