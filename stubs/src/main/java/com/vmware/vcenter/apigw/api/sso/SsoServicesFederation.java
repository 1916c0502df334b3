// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.apigw.api.sso;

import java.util.List;
import java.util.Optional;

/** The SSO service endpoints of a domain. */
public class SsoServicesFederation {
   private final List<SsoServiceEndpoint> endpoints;
   private final boolean multiTokenSupport;

   public SsoServicesFederation(List<SsoServiceEndpoint> endpoints, boolean multiTokenSupport) {
      this.endpoints = endpoints;
      this.multiTokenSupport = multiTokenSupport;
   }

   public SsoServiceEndpoint getStsEndpointInfo() {
      return find(SsoServiceEndpointType.STS).orElse(null);
   }

   public SsoServiceEndpoint getWebSsoEndpointInfo() {
      return find(SsoServiceEndpointType.WEBSSO).orElse(null);
   }

   public SsoServiceEndpoint getAdminSvcEndpointInfo() {
      return find(SsoServiceEndpointType.ADMIN_SVC).orElse(null);
   }

   /** Whether the domain's STS issues tokens for principals of other domains. */
   public boolean hasMultiTokenSupport() {
      return multiTokenSupport;
   }

   public Optional<SsoServiceEndpoint> findEndpointByTypeAndOriginalHostName(SsoServiceEndpointType type,
         String hostName) {
      return endpoints.stream()
            .filter(e -> e.getType() == type && hostName != null && hostName.equalsIgnoreCase(e.getOriginalUri().getHost()))
            .findFirst();
   }

   private Optional<SsoServiceEndpoint> find(SsoServiceEndpointType type) {
      return endpoints.stream().filter(e -> e.getType() == type).findFirst();
   }
}
