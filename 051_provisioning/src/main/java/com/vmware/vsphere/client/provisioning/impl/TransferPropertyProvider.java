package com.vmware.vsphere.client.provisioning.impl;

import com.vmware.sso.tokenmgmt.SsoDomain;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.sso.client.ConfirmationType;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;
import com.vmware.vise.vim.lookup.LookupService;
import com.vmware.vise.vim.lookup.LookupUtil;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vsphere.client.provisioning.util.ProvisioningServiceUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Exposes the vAPI REST endpoint and an encoded SSO token as properties of any object type.
 */
public class TransferPropertyProvider implements PropertyProviderBean {

   private static final Log _logger = LogFactory.getLog(TransferPropertyProvider.class);

   private final SsoService _ssoService;

   private final LookupService _lookupService;

   public TransferPropertyProvider(SsoService ssoService, LookupService lookupService) {
      Validate.notNull(ssoService, "SSO service null");
      Validate.notNull(lookupService, "Lookup service null");
      this._ssoService = ssoService;
      this._lookupService = lookupService;
   }

   /**
    * Returns Rest endpoint for cmVapi
    * @param dummyContextItem is used because of extension framework restrictions
    * @return the url of the service
    * @throws Exception
    */
   @type("*")
   public URI getVApiRestEndpoint(Object dummyContextItem) throws Exception {
        // Extract endpoint from obtained service.
        String endpointType = "com.vmware.vapi.endpoint";
        String endpointProtocol = "vapi.rest.https";

        ServiceRegistration.Filter filter = new ServiceRegistration.Filter();
        filter.setNodeId(LookupUtil.getLocalHostLduGuid(_lookupService));
        filter.setEndpointType(new ServiceRegistration.EndpointType(endpointProtocol, endpointType));
        // The search is limited to the local SSO domain, matching the local domain token from
        // getVApiRestAuthToken.
        filter.searchAllSsoDomains = false;

        // search by filter
        ServiceRegistration.Info[] searchResult = _lookupService.getServiceRegistrationInfos(filter);
        ServiceRegistration.Endpoint endpoint = null;

        // Only the first registration found on the local node is used; an empty result leaves the
        // endpoint null and leads to the error below.
        if(searchResult.length > 0) {
            ServiceRegistration.Info transferPropertyProviderServiceVersion = searchResult[0];
            endpoint = LookupUtil.getEndpoint(transferPropertyProviderServiceVersion, endpointType);
        }

        if (endpoint == null) {
            _logger.error(
                "Unable to obtain vApi endpoint of type '"
                + endpointType
                + "' and protocol '"
                + endpointProtocol
                + "' from Lookup Service. Search returned:\n"
                + ObjectUtil.prettyPrint(searchResult)
            );

            String message = ProvisioningServiceUtil.getLocalizedString("error.cmVapiRestEndpoint");
            // This is a java.lang.Error, so callers catching only Exception will not intercept it.
            throw new Error(message);
        } else {
            _logger.debug("Url retrived from lookup service : " + endpoint.getUrl().toString());
            return endpoint.getUrl();
        }
    }

   /**
    * Returns Auth token for cmvApi
    * @param dummyContextItem is used because of extension framework restrictions
    * @return the auth token
    */
   @type("*")
   public String getVApiRestAuthToken(Object dummyContextItem) {
      // Get session SSO token from the local SSO domain.
      SsoDomain ssoDomain = SsoDomain.getLocal();
      SamlToken ssoToken = AuthSessionUtil.getSsoToken(ssoDomain);
      // Every failure path returns an empty string rather than null, so callers must treat "" as
      // no token.
      if (ssoToken == null) {
         _logger.error("No SSO token in session");
         return "";
      }
      if (!ssoToken.isDelegable()) {
         _logger.error("Session SSO token is not delegable");
         return "";
      }
      // Obtain bearer token from session token.
      SamlToken bearerToken = getBearerToken(ssoToken);
      if (bearerToken == null) {
         return "";
      }
      String encodedToken = "";
      String tokenXml = bearerToken.toXml();
      // Gzip-encode token.
      // TODO: support non-Java-platform endpoints by enforced UTF-8 encoding.
      byte[] tokenBytes = tokenXml.getBytes();
      ByteArrayOutputStream bufferStream = null;
      GZIPOutputStream compressorStream = null;
      try {
         // The token length is only an initial capacity; the buffer grows if needed.
         bufferStream = new ByteArrayOutputStream(tokenBytes.length);
         compressorStream = new GZIPOutputStream(bufferStream);
         compressorStream.write(tokenBytes);
         // Closing the gzip stream writes its remaining compressed data and trailer; reading the
         // buffer before this would yield a truncated archive.
         compressorStream.close();
         byte[] gzipedToken = bufferStream.toByteArray();
         // Base64-encode token
         encodedToken = new String(Base64.encodeBase64(gzipedToken));
      } catch(IOException error) {
         // Both streams are closed on failure, and the empty token is returned.
         tryClose(bufferStream);
         tryClose(compressorStream);
         _logger.error("Error packaging SAML token.", error);
      }
      return encodedToken;
   }

   /**
    * Returns a SAML token of bearer confirmation type that has the same subject and delegation
    * spec properties as the passed source SAML token. 
    * If the passed source SAML token is a bearer one, then the source token is returned. If not,
    * this method acquires and returns a compatible bearer SAML token using the SSO service.
    * An invalid (null) SAML token is returned if the source token is not bearer confirmation type
    * and cannot be converted to one or if the acquisition of the compatible bearer token fails.
    */
   private SamlToken getBearerToken(SamlToken sourceToken) {
      // Only checked when assertions are enabled; the caller already rejects a null token.
      assert (sourceToken != null) : "sourceToken null";
      ConfirmationType type = sourceToken.getConfirmationType();
      if (ConfirmationType.BEARER.equals(type)) {
         _logger.debug("Token is a already bearer token. Returning original.");
         return sourceToken;
      }
      // Acquire new bearer token based on the session token.
      SamlToken result = null;
      try {
         // For the new outgoing token, we would like to preserve the renewable/delegable properties
         // of the source session token, but set its confirmation type to bearer.
         long lifetime = (sourceToken.getExpirationTime().getTime() -
               sourceToken.getStartTime().getTime()) / 1000L;
         TokenSpec.Builder builder = new TokenSpec.Builder(lifetime);
         // NONE requests a bearer token; the returned type is still checked below, because the
         // service may issue another type.
         TokenSpec tokenSpec = builder.confirmation(TokenSpec.Confirmation.NONE)
            .renewable(sourceToken.isRenewable())
            .delegationSpec(new TokenSpec.DelegationSpec(true))
            .createTokenSpec();
         SamlToken cloneToken = this._ssoService.acquireTokenByToken(sourceToken, tokenSpec);
         ConfirmationType clonedTokenType = cloneToken.getConfirmationType();
         if (ConfirmationType.BEARER.equals(clonedTokenType)) {
            result = cloneToken;
         } else {
            _logger.error("Attempts to acquire bearer token from token " + sourceToken.toString() +
                  " of type " + type + " failed. The new token type is " + clonedTokenType);
         }
      } catch (Exception ex) {
         _logger.error("Exception acquiring bearer token from existing token.", ex);
      }
      return result;
   }

   // Utility method to try to close a stream, logging any errors not rethrowing them.
   private void tryClose(Closeable stream) {
      if (stream != null) {
         try {
            stream.close();
         } catch(Throwable error) {
            _logger.error("Exception closing stream", error);
         }
      }
   }
}
