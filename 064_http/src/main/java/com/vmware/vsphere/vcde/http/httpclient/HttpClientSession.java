/*
 * Bundles one connection manager with the client built on it. The constructor builds a scheme
 * registry from the configuration, creates a basic connection manager over it, and wraps a
 * configured DefaultHttpClient in HttpClientImpl. getClient hands out that client, and destroy
 * shuts down the manager that its connections depend on.
 */
package com.vmware.vsphere.vcde.http.httpclient;

import com.vmware.vsphere.vcde.http.httpclient.impl.HttpClientImpl;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.conn.BasicClientConnectionManager;

public class HttpClientSession {

   public static class Factory {

      public static HttpClientSession create(HttpClientConfiguration clientConfiguration) {
         return new HttpClientSession(clientConfiguration);
      }
   }

   private final HttpClient httpClient;
   private final ClientConnectionManager connMgr;

   public HttpClientSession(HttpClientConfiguration clientConfiguration) {
      // Use plain (non-thread-safe) connection manager
      connMgr = new BasicClientConnectionManager(HttpClientUtil.createSchemeRegistry(clientConfiguration));
      httpClient = new HttpClientImpl(HttpClientUtil.createClient(connMgr, clientConfiguration));
   }

   public void destroy() {
      connMgr.shutdown();
   }

   public HttpClient getClient() {
      return httpClient;
   }
}
