package com.vmware.vsphere.client.h5.devcenter.http;

import java.net.URI;

import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Creates HttpClientBuilder objects
 */
public interface HttpClientBuilderFactory {

    /**
     * Creates an HttpClientBuilder
     * @param uri The target address. The builder might be configured according to the properties of this URI
     * @return an HttpClientBuilder
     */
    HttpClientBuilder getHttpClientBuilder(URI uri);

}
