/*
 * Owns the two Jersey clients used to call the hub's HTTP API at one base URL, on which the Hub*
 * service classes build their requests. start creates both clients with Jackson JSON support: one
 * has 5 s connect and 25 s read timeouts, and the other has 80 s for both. stop closes whichever
 * clients exist. getClient and getClientWithLongTimeout return null until start runs.
 */
package com.dradelio.racom.http;

import com.dradelio.raapi.RaInputOutput;
import com.dradelio.racom.http.other.OutMapperProvider;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.filter.LoggingFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HubWebService {

    private static final Logger LOG = LoggerFactory.getLogger(HubWebService.class);

    private Client httpClient;
    private Client httpClientWithLongTimeout;
    private final String baseUrl;

    private RaInputOutput ioLog;

    public HubWebService(String url){
        baseUrl = url;
    }

    public void start(){

        LOG.info("HubWebService start {}", baseUrl);

        httpClient = ClientBuilder.newClient().register(new OutMapperProvider()).register(JacksonJsonProvider.class);
        httpClientWithLongTimeout = ClientBuilder.newClient().register(new OutMapperProvider()).register(JacksonJsonProvider.class);

        httpClient.property(ClientProperties.CONNECT_TIMEOUT, 5000);
        httpClient.property(ClientProperties.READ_TIMEOUT, 25000);

        httpClientWithLongTimeout.property(ClientProperties.CONNECT_TIMEOUT, 80000);
        httpClientWithLongTimeout.property(ClientProperties.READ_TIMEOUT, 80000);

        // The log must be set before start for request logging to be attached; calling setLog
        // afterwards only changes where already-attached logging prints.
        if(ioLog != null){
            
            // A JDK Logger subclass whose info(String) is overridden so messages passed to it go
            // to handleLog instead of the JDK logging handlers.
            java.util.logging.Logger logger = new java.util.logging.Logger("HubWebService", null){
                    @Override
                    public void info(String msg) {                      
                        
                        handleLog(msg);                                            
                        
                    }
                };
            
            // One filter instance serves both clients; 1024 is the maximum number of entity bytes
            // it logs.
            LoggingFilter loggingFilter = new LoggingFilter(logger, 1024);
            httpClient.register(loggingFilter);
            httpClientWithLongTimeout.register(loggingFilter);
        }

    }

    public void stop() {
        if (httpClient != null) {
            httpClient.close();
        }
        if (httpClientWithLongTimeout != null) {
            httpClientWithLongTimeout.close();
        }
    }

    protected Client getClient() {
        return httpClient;
    }

    protected Client getClientWithLongTimeout() {
        return httpClientWithLongTimeout;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
    
    /**
     * Plain concatenation with no separator added, so a base ending in /api and the path /can/send
     * give /api/can/send.
     */
    public String getUrl(final String path){
        return baseUrl + path;
    }

    public void setLog(RaInputOutput ioLog) {
        this.ioLog = ioLog;        
    }

    private void handleLog(String message) {        
        
        if(ioLog == null){
            return;
        }
        
        ioLog.getOut().println("[HTTP]" + message);
    }
}
