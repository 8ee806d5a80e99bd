/*
 * Gives the RestClient to use for an endpoint string.
 */
package com.lanviza.library.net;

public interface RestClientFactory {
    public RestClient getRestClient(String endpoint);
}
