/*
 * Handles the HTTP callback that carries a SAML assertion from WebSSO by handing the request and
 * response to the SSO response listener with the identifier "csp_ngc". After each pass it checks
 * whether the request is marked for a metadata refresh. If so, it clears the metadata settings,
 * regenerates metadata from the request, marks the request as retrying, and consumes the response
 * again. Otherwise it finishes. Any failure is logged and then rethrown unchanged.
 */
package com.vmware.vsphere.client.security.websso;

import com.vmware.identity.websso.client.MetadataSettings;
import com.vmware.identity.websso.client.endpoint.SsoResponseListener;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.HttpRequestHandler;

/**
 * HTTP Request handler for receiving SAML assertions from WEBSSO.
 */
public class WebssoAssertionHandler implements HttpRequestHandler {

   private static final Log _logger =
         LogFactory.getLog(WebssoAssertionHandler.class);

   /**
    * Consumes the assertion. The retry path calls it again on the same request and response
    * objects.
    */
   private final SsoResponseListener _ssoResponseListener;
   private final MetadataSettings _metadataSettings;
   private final MetadataGenerator _metadataGenerator;

   /**
    * Constructs an assertion handler with the following parameters.
    *
    * @param sessionListener consumes the SSO responses
    * @param metadataSettings the metadata cleared before a retry
    * @param metadataGenerator regenerates the metadata before a retry
    */
   @Autowired
   public WebssoAssertionHandler(SsoResponseListener sessionListener,
                                 MetadataSettings metadataSettings,
                                 MetadataGenerator metadataGenerator) {
      _ssoResponseListener = sessionListener;
      _metadataSettings = metadataSettings;
      _metadataGenerator = metadataGenerator;
   }

   /*
    * (non-Javadoc)
    *
    * @see
    * org.springframework.web.HttpRequestHandler#handleRequest(javax.servlet.
    * http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
    */
   @Override
   public void handleRequest(HttpServletRequest request,
                             HttpServletResponse response)
         throws ServletException,
               IOException {

      _logger.info("Received an SAML assertion from SSO server. Processing it now...");

      // Set only when a pass ends without a refresh request. An exception leaves the loop by being
      // rethrown instead.
      boolean stop = false;
      do {
         try {

            // consume the response, and receive a SAML Token
            _ssoResponseListener.consumeResponse(
                  "csp_ngc", request, response);

            if (WebssoUtil.WebssoAction.getFromRequest(request) ==
                  WebssoUtil.WebssoAction.REFRESH_METADATA_AND_RETRY) {
               _logger.info("Will refresh the metadata and will retry processing the WebSSO assertion");
               // Cleared first so that processMetadata rebuilds the metadata from the request,
               // rather than keeping the settings held before the retry.
               _metadataSettings.clear();
               _metadataGenerator.processMetadata(request);
               WebssoUtil.WebssoAction.REFRESHED_METADATA_AND_RETRYING.setInRequest(request);
            } else {
               stop = true;
            }
         } catch (ServletException | IOException | RuntimeException e) {
            // The multi-catch rethrows the same object, so callers still see the original
            // ServletException, IOException or RuntimeException after it has been logged here.
            _logger.error("The handling of a WebSSO assertion failed", e);
            throw e;
         }
      } while (!stop);
   }
}
