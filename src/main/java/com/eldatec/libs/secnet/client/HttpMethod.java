/*
 * Lists the request methods that a client request can use.
 */
package com.eldatec.libs.secnet.client;

/**
 * The HTTP verbs; toString gives the verb as sent.
 */
public enum HttpMethod {
    GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE
}
