/*
 * An immutable set of connection options, built with the nested Builder and read by HttpClientUtil
 * when it sets up the scheme registry and client parameters. The Builder starts from defaults: TCP
 * no-delay on, stale check on, plain HTTP on port 80, no trust manager and strict host names. Each
 * setter returns the builder for chaining, and build copies the current values.
 */
package com.vmware.vsphere.vcde.http.httpclient;

import javax.net.ssl.TrustManager;

public class HttpClientConfiguration {

   private final boolean tcpNoDelay;
   private final boolean staleConnectionCheck;
   /**
    * The array is stored and returned as given, so a caller that changes it after build changes
    * this configuration too.
    */
   private final int[] plainSocketPorts;
   private final TrustManager trustManager;
   private final boolean strictHostnameVerifier;

   public boolean getTcpNoDelay() {
      return tcpNoDelay;
   }

   public boolean getStaleConnectionCheck() {
      return staleConnectionCheck;
   }

   public int[] getPlainSocketPorts() {
      return plainSocketPorts;
   }

   public TrustManager getTrustManager() {
      return trustManager;
   }

   public boolean getStrictHostnameVerifier() {
      return strictHostnameVerifier;
   }

   private HttpClientConfiguration(Builder builder) {
      this.tcpNoDelay = builder.tcpNoDelay;
      this.staleConnectionCheck = builder.staleConnectionCheck;
      this.plainSocketPorts = builder.plainSocketPorts;
      this.trustManager = builder.trustManager;
      this.strictHostnameVerifier = builder.strictHostnameVerifier;
   }

   public static class Builder {
      private boolean tcpNoDelay = true;
      private boolean staleConnectionCheck = true;
      private int[] plainSocketPorts = {80};
      /**
       * Stays null unless trustManager is called. HttpClientUtil asserts that it is non-null when
       * building the SSL context, so set it before creating a session.
       */
      private TrustManager trustManager = null;
      private boolean strictHostnameVerifier = true;

      public Builder() {}

      public Builder tcpNoDelay(boolean val) {
         tcpNoDelay = val;
         return this;
      }

      public Builder staleConnectionCheck(boolean val) {
         staleConnectionCheck = val;
         return this;
      }

      public Builder plainSocketPorts(int[] val) {
         plainSocketPorts = val;
         return this;
      }

      public Builder trustManager(TrustManager val) {
         assert (val != null);
         trustManager = val;
         return this;
      }

      public Builder strictHostnameVerifier(boolean val) {
         strictHostnameVerifier = val;
         return this;
      }

      public HttpClientConfiguration build() {
         return new HttpClientConfiguration(this);
      }
   }
}
