// Stands in for the maker's library: only what this project calls.
package com.vmware.identity.websso.client.endpoint;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import com.vmware.identity.websso.client.IDPConfiguration;
import com.vmware.identity.websso.client.MetadataSettings;
import com.vmware.identity.websso.client.SloRequestSettings;

/** Sends logout requests: redirects the browser to the identity provider's logout service. */
public class SloRequestSender {
   private final MetadataSettings metadataSettings;

   public SloRequestSender(MetadataSettings metadataSettings) {
      this.metadataSettings = metadataSettings;
   }

   /** @throws IllegalStateException when the identity provider or its service is not known */
   public void sendRequest(SloRequestSettings settings, HttpServletResponse response) throws IOException {
      IDPConfiguration idp = metadataSettings.getIDPConfiguration(settings.getIdpAlias());
      if (idp == null || idp.getSingleLogoutServices() == null || idp.getSingleLogoutServices().isEmpty()) {
         throw new IllegalStateException("Unknown identity provider " + settings.getIdpAlias());
      }
      response.sendRedirect(idp.getSingleLogoutServices().get(0).getLocation());
   }
}
