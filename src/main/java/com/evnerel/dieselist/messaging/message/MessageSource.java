/*
 * Three message origins: the local user, an external user, or general.
 */
package com.evnerel.dieselist.messaging.message;

public enum  MessageSource {
    LOCAL_USER,
    EXTERNAL_USER,
    GENERAL;
}
