// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.apigw.api.sso;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import com.vmware.sso.tokenmgmt.SsoDomainHelper;

/**
 * Locates the SSO services of the SSO domains. The stand-in knows the local domain only; its services
 * are at the URL of system property {@code sso.standin.url} (default {@code https://localhost}):
 * {@code /sts/STSService}, {@code /websso/SAML2/Metadata} and {@code /sso-adminserver/sdk}; the WebSSO
 * metadata's URL is that of system property {@code sso.standin.websso.url} where it is set.
 */
public class SsoServiceLocator {

   public Map<SsoDomain, SsoServicesFederation> getSsoConfiguration() {
      SsoDomain local = SsoDomainHelper.getLocal();
      return Collections.singletonMap(local, getSsoServicesFederation(local));
   }

   /** @throws IllegalArgumentException for a domain other than the local one */
   public SsoServicesFederation getSsoServicesFederation(SsoDomain domain) {
      if (!SsoDomainHelper.getLocal().equals(domain)) {
         throw new IllegalArgumentException("Unknown SSO domain " + domain);
      }
      URI base = URI.create(System.getProperty("sso.standin.url", "https://localhost"));
      return new SsoServicesFederation(Arrays.asList(
            new SsoServiceEndpoint(domain, SsoServiceEndpointType.STS, base.resolve("/sts/STSService"), null),
            new SsoServiceEndpoint(domain, SsoServiceEndpointType.WEBSSO, URI.create(System.getProperty(
                  "sso.standin.websso.url", base.resolve("/websso/SAML2/Metadata").toString())), null),
            new SsoServiceEndpoint(domain, SsoServiceEndpointType.ADMIN_SVC, base.resolve("/sso-adminserver/sdk"),
                  null)),
            false);
   }
}
