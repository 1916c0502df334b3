// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.apigw.api.sso;

import java.net.URI;
import java.security.KeyStore;

/** An endpoint of an SSO service of a domain. */
public class SsoServiceEndpoint {
   private final SsoDomain ssoDomain;
   private final SsoServiceEndpointType type;
   private final URI uri;
   private final KeyStore trustStore;

   public SsoServiceEndpoint(SsoDomain ssoDomain, SsoServiceEndpointType type, URI uri, KeyStore trustStore) {
      this.ssoDomain = ssoDomain;
      this.type = type;
      this.uri = uri;
      this.trustStore = trustStore;
   }

   public SsoDomain getSsoDomain() {
      return ssoDomain;
   }

   public SsoServiceEndpointType getType() {
      return type;
   }

   public URI getUri() {
      return uri;
   }

   /** The URI as registered (the stand-in does not rewrite URIs: the same as {@link #getUri()}). */
   public URI getOriginalUri() {
      return uri;
   }

   /** The certificates the endpoint's TLS certificate is trusted by (null: the default trust). */
   public KeyStore getTrustStore() {
      return trustStore;
   }
}
