/*
 * Holds the shared HubWebService but defines no requests of its own.
 */
package com.dradelio.racom.http;

public class HubWebServiceCom {

    private final HubWebService hubWebService;

    public HubWebServiceCom(HubWebService hubWebService){
        this.hubWebService = hubWebService;
    }
}
