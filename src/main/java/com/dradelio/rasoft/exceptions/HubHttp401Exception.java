package com.dradelio.rasoft.exceptions;

/**
 * The hub answered HTTP 401 Unauthorized.
 */
public class HubHttp401Exception extends HubHttpException {

    public HubHttp401Exception() {
        super("HTTP 401 Unauthorized");
    }
}
