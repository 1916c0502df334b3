// Stands in for the maker's library: only what this project calls.
package com.vmware.identity.websso.client.endpoint;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import com.vmware.identity.websso.client.IDPConfiguration;
import com.vmware.identity.websso.client.MetadataSettings;
import com.vmware.identity.websso.client.SsoRequestSettings;

/** Sends login requests: redirects the browser to the identity provider's single sign-on service. */
public class SsoRequestSender {
   private final MetadataSettings metadataSettings;

   public SsoRequestSender(MetadataSettings metadataSettings) {
      this.metadataSettings = metadataSettings;
   }

   /** @throws IllegalStateException when the identity provider or its service is not known */
   public void sendRequest(SsoRequestSettings settings, HttpServletResponse response) throws IOException {
      IDPConfiguration idp = metadataSettings.getIDPConfiguration(settings.getIdpAlias());
      if (idp == null || idp.getSingleSignOnServices() == null || idp.getSingleSignOnServices().isEmpty()) {
         throw new IllegalStateException("Unknown identity provider " + settings.getIdpAlias());
      }
      String location = idp.getSingleSignOnServices().get(0).getLocation();
      response.sendRedirect(location + (location.contains("?") ? "&" : "?") + "RelayState="
            + URLEncoder.encode(String.valueOf(settings.getRelayState()), StandardCharsets.UTF_8));
   }
}
