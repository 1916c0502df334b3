package com.vmware.vsphere.client.security.oauth2.logout;

import com.vmware.vcenter.identity.FederationType;
import com.vmware.vise.util.feature.FeatureStateService;
import com.vmware.vise.util.feature.names.Feature;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vsphere.client.security.oauth2.common.Oauth2LogoutParams;
import com.vmware.vsphere.client.security.util.Oauth2UrlUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handler class for OIDC logout redirect.
 */
public class OidcLogoutRedirectHandler implements LogoutRedirectHandler {

   private final FeatureStateService _featureStateService;
   private final SidecarUrlService _sidecarUrlService;

   private static final Log _logger = LogFactory.getLog(OidcLogoutRedirectHandler.class);
   private static final String POST_LOGOUT_PARAM = "post_logout_redirect_uri";
   private static final String ID_TOKEN_PARAM = "id_token_hint";
   private static final String LOGOUT_PARAM = "logout";

   public OidcLogoutRedirectHandler(FeatureStateService featureStateService,
                                    SidecarUrlService sidecarUrlService) {
      _featureStateService = featureStateService;
      _sidecarUrlService = sidecarUrlService;
   }

   /**
    * Initializes the OIDC logout redirect. Creates an instance of Oauth2LogoutParams to store the logout endpoint and its request parameters.
    *
    * @param request
    * @param response
    * @param logoutUrl
    * @param tokenId
    */
   @Override
   public void handleRedirect(final HttpServletRequest request,
         final HttpServletResponse response, final String logoutUrl,
         final String tokenId) throws IOException {
      _logger.info("Received external IdP logout redirect request");
      // The indirect-federation target applies only when the WS1 feature is also enabled.
      String postLogoutRedirectUri = Oauth2UrlUtil.getPostLogoutRedirectUri(request, isIndirectFederation(request));

      // Build logout params
      Oauth2LogoutParams oauth2LogoutParams = new Oauth2LogoutParams.Builder().setLogoutUrl(logoutUrl)
            .setPostLogoutRedirectUri(postLogoutRedirectUri).setTokenId(tokenId).build();

      if (_logger.isDebugEnabled()) {
         // Logged through toString, which masks the id token.
         _logger.debug(oauth2LogoutParams);
      }
      handleRedirectBrowserGetCall(response, oauth2LogoutParams);
   }

   /**
    * Redirects back by performing browser's Get Call. Builds the required URL with Oauth2LogoutParams as query parameter.
    *
    * @param oauth2LogoutParams
    * @param response
    */
   private void handleRedirectBrowserGetCall(final HttpServletResponse response,
         Oauth2LogoutParams oauth2LogoutParams) throws IOException {
      // The parameters travel in the query string, so the browser follows this as a plain GET
      // redirect.
      String idpLogoutUrl = Oauth2UrlUtil.getLogoutUrl(oauth2LogoutParams);
      response.sendRedirect(idpLogoutUrl);
   }

   /**
    * Checks whether the request uses indirect federation and the WS1 integration feature is enabled.
    */
   private boolean isIndirectFederation(final HttpServletRequest request) {
      FederationType federationType = (FederationType) request.getAttribute("federation_type");
      // The feature flag is checked first. A missing federation_type attribute gives false.
      return _featureStateService.isEnabled(Feature.VCSA_WS1_INTEGRATION) && (federationType == FederationType.INDIRECT_FEDERATION);
   }
}
