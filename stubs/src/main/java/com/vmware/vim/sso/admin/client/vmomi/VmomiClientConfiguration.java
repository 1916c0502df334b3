// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.sso.admin.client.vmomi;

import java.net.URI;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

/** How to reach the SSO administration server. */
public class VmomiClientConfiguration {
   private final URI uri;
   private final Version version;
   private final SslConfiguration sslConfiguration;

   private VmomiClientConfiguration(Builder b) {
      this.uri = b.uri;
      this.version = b.version;
      this.sslConfiguration = b.sslConfiguration;
   }

   public URI getUri() {
      return uri;
   }

   public Version getVersion() {
      return version;
   }

   public SslConfiguration getSslConfiguration() {
      return sslConfiguration;
   }

   /** The versions of the administration API. */
   public enum Version {
      Version2
   }

   /** How the server's certificate is checked. */
   public static class SslConfiguration {
      private final ThumbprintVerifier thumbprintVerifier;

      public SslConfiguration(ThumbprintVerifier thumbprintVerifier) {
         this.thumbprintVerifier = thumbprintVerifier;
      }

      public ThumbprintVerifier getThumbprintVerifier() {
         return thumbprintVerifier;
      }
   }

   public static class Builder {
      private final URI uri;
      private final Version version;
      private SslConfiguration sslConfiguration;

      public Builder(URI uri, Version version) {
         this.uri = uri;
         this.version = version;
      }

      public Builder setSslConfiguration(SslConfiguration sslConfiguration) {
         this.sslConfiguration = sslConfiguration;
         return this;
      }

      public VmomiClientConfiguration createConfig() {
         return new VmomiClientConfiguration(this);
      }
   }
}
