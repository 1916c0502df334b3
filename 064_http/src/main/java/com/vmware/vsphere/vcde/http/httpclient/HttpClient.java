/*
 * Runs one HttpRequest and returns its HttpResponse, signalling I/O failures with IOException.
 */
package com.vmware.vsphere.vcde.http.httpclient;

import java.io.IOException;

public interface HttpClient {
   HttpResponse execute(HttpRequest request) throws IOException;
}
