/*
 * Builds ServiceLocator objects for VC, SPBM and VSM services out of lookup registration info,
 * each carrying the service's instance UUID, endpoint URL, an optional SHA-1 SSL thumbprint and a
 * SAML credential. The public methods choose the endpoint and the credential, then hand off to the
 * private three-argument createServiceLocator, which fills in the locator. A null credential there
 * makes it fall back to the token from securityTokenManager.getToken(), which is how the
 * solution-user variants authenticate. Failures come back as RuntimeException messages that name
 * the service info.
 */
package com.vmware.vsphere.vcde.vspheremgmt.session;

import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcde.common.services.sso.SecurityTokenManager;
import com.vmware.vcde.crypto.X509CertificateUtil;
import com.vmware.vim.binding.impl.vim.ServiceLocatorImpl;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.vim.ServiceLocator;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.impl.SslUtil;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.security.cert.X509Certificate;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

public class VcServiceLocatorFactory {

   private static final Logger logger = LoggerHelper.getLogger(VcServiceLocatorFactory.class.getName());

   /**
    * getVimServiceEndPoint compares each endpoint's type to this value with an exact equals check
    * to find the VIM endpoint.
    */
   private static final String VIM_SERVICE_END_POINT_TYPE_ID = "com.vmware.vim";

   @Autowired
   private SecurityTokenManager securityTokenManager;

   @Autowired
   private LookupManager lookupManager;

   /**
    * @param vcServiceInfo
    *           Service info of the VC service.
    * @return ServiceLocator.
    */
   public ServiceLocator createForSolutionUser(ServiceRegistration.Info vcServiceInfo) {
      logger.trace("Creating ServiceLocator for VC {0} to be used by the solution user.", vcServiceInfo);
      // A null token carries through as a null credential, so the helper uses the solution user's
      // token.
      return createServiceLocator(vcServiceInfo, null);
   }

   /**
    * @param vcServiceInfo
    *           Service info of the VC service.
    * @param token
    *           The SAML token.
    * @return ServiceLocator.
    */
   public ServiceLocator createForGivenUser(ServiceRegistration.Info vcServiceInfo, SamlToken token) {
      ServiceLocator locator = null;
      // The check runs before logging because both log calls dereference token.getId(). A null
      // token therefore throws NullPointerException here, before the try block in the helper, so
      // it is not wrapped.
      Objects.requireNonNull(token);

      logger.trace("Creating ServiceLocator for VC with service info {0} to be used by user ID {1}.", vcServiceInfo, token
            .getId());
      logger.debug("Creating ServiceLocator for VC ID {0} to be used by user ID {1}.", vcServiceInfo
            .getServiceId(), token.getId());

      locator = createServiceLocator(vcServiceInfo, token);
      return locator;
   }

   /**
    * Resolves the VIM endpoint and, when a token is given, turns its XML form into the SAML
    * credential. Any exception, including the IllegalStateException for a missing VIM endpoint, is
    * logged and rethrown as RuntimeException.
    */
   private ServiceLocator createServiceLocator(ServiceRegistration.Info vcServiceInfo, SamlToken token) {
      ServiceLocator locator = null;

      try {
         ServiceRegistration.Endpoint vcEndPoint = getVimServiceEndPoint(vcServiceInfo);

         // Passing null defers credential creation to the helper, which fetches the solution
         // user's token.
         if (token == null) {
            locator = createServiceLocator(vcServiceInfo, vcEndPoint, null);
         } else {
            ServiceLocator.Credential cred = new ServiceLocatorImpl.SAMLCredentialImpl(token.toXml());
            locator = createServiceLocator(vcServiceInfo, vcEndPoint, cred);
         }

         return locator;
      } catch (Exception e) {
         logger.error("Failure:", new Object[]{e});
         throw new RuntimeException(String.format("createForSolutionUser failed. VC=%s", vcServiceInfo));
      }
   }

   /**
    * @param spbmServiceInfo
    *           Service info of the SPBM service.
    * @return ServiceLocator.
    */
   public ServiceLocator createSpbmServiceLocatorForSolutionUser(ServiceRegistration.Info spbmServiceInfo) {
      ServiceLocator locator = null;

      try {
         logger.trace("Creating ServerServiceLocator for SPBM {0} to be used by the solution user.", spbmServiceInfo);
         // The endpoint comes from lookupManager instead of the VIM endpoint search, and the null
         // credential selects the solution user's token.
         locator = createServiceLocator(spbmServiceInfo, lookupManager.getSpbmEndPoint(spbmServiceInfo, true), null);

         return locator;
      } catch (final Exception e) {
         throw new RuntimeException(String.format("createSpbmServiceLocatorForSolutionUser failed. %s", spbmServiceInfo));
      }
   }

   /**
    * @param vsmServiceInfo
    *           Service info of the VSM service.
    * @return ServiceLocator.
    */
   public ServiceLocator createVsmServiceLocatorForSolutionUser(ServiceRegistration.Info vsmServiceInfo) {
      ServiceLocator locator = null;
      try {
         logger.trace("Creating ServerServiceLocator for VSM {0} to be used by the solution user.", vsmServiceInfo);
         // Same flow as the SPBM variant, with the endpoint taken from
         // lookupManager.getVsmEndPoint.
         locator = createServiceLocator(vsmServiceInfo, lookupManager.getVsmEndPoint(vsmServiceInfo, true), null);

         return locator;
      } catch (final Exception e) {
         throw new RuntimeException(String.format("createVsmServiceLocatorForSolutionUser failed. %s", vsmServiceInfo));
      }
   }


   /**
    * @param vcServiceInfo Virtual Center Server service information
    * @param ownerId The owner id (username@domain)
    * @return ServiceLocator for provided service & owner values
    */
   public ServiceLocator createForServiceOwner(ServiceRegistration.Info vcServiceInfo, String ownerId) {

      ServiceLocator locator = null;
      try {

         logger.trace("Creating ServerServiceLocator of VC {0} for service owner {1}",
                     vcServiceInfo.getServiceId(), ownerId);

         // The owner name is the text before the first '@', so "ops@local" becomes "ops". An id
         // without '@' makes indexOf return -1, substring throws, and the catch below converts
         // that into its RuntimeException.
         String ownerName = ownerId.substring(0, ownerId.indexOf('@'));
         // The delegated token is made into an explicit credential, so the helper does not fall
         // back to the solution user's token.
         SamlToken samlToken = securityTokenManager.getDelegatedToken(ownerName);
         ServiceLocatorImpl.SAMLCredentialImpl impl = new ServiceLocatorImpl.SAMLCredentialImpl(samlToken.toXml());

         ServiceRegistration.Endpoint vcEndPoint = getVimServiceEndPoint(vcServiceInfo);

         locator = createServiceLocator(vcServiceInfo, vcEndPoint, impl);

         logger.debug("Created ServerServiceLocator {0} of VC {1} for service owner {2}.",
               locator, vcServiceInfo.getServiceId(), ownerId);

         return locator;

      } catch (final Exception e) {
         throw new RuntimeException(
               String.format("createForServiceOwner failed. VC=%s, owner=%s", vcServiceInfo, ownerId));
      }

   }

   /**
    * @param serviceInfo
    *           Service info of the service.
    * @param endpoint
    *           used for SSl details
    * @param cred
    *           Credentials to be used to connect to vc (optional)
    * @return A service locator object.
    */
   private ServiceLocator createServiceLocator(ServiceRegistration.Info serviceInfo,
         ServiceRegistration.Endpoint endpoint, ServiceLocator.Credential cred) {

      ServiceLocator locator = null;

      try {
         locator = new ServiceLocatorImpl();
         // The instance UUID comes from the service info, not from the endpoint.
         locator.setInstanceUuid(serviceInfo.getServiceId());

         // Only a null credential triggers the fallback to securityTokenManager.getToken(); a
         // non-null credential is used unchanged.
         if (cred == null) {
            SamlToken samlToken = securityTokenManager.getToken();
            cred = new ServiceLocatorImpl.SAMLCredentialImpl(samlToken.toXml());
         }
         locator.setUrl(endpoint.getUrl().toString());

         // Only the first certificate in the trust array is used. It is parsed into an
         // X509Certificate and its SHA-1 thumbprint is set on the locator. A null or empty array
         // leaves the thumbprint unset and only logs at debug level.
         String[] certs = endpoint.getSslTrust();
         if (certs != null && certs.length != 0) {
            X509Certificate certificate = X509CertificateUtil.parseSslCert(certs[0]);
            String sslThumbprint = SslUtil.computeCertificateThumbprint(certificate, "SHA-1");
            locator.setSslThumbprint(sslThumbprint);
         } else {
            logger.debug("No SSL trust found in ServiceEndPoint of {0}", serviceInfo);
         }

         locator.setCredential(cred);

         return locator;
      } catch (Exception e) {
         // Any failure, including a null endpoint URL or a parse error, surfaces as a
         // RuntimeException that names the service info.
         throw new RuntimeException(String.format("createForServiceLocator failed. %s", serviceInfo));
      }

   }

   /**
    * Finds the VIM service endpoint for the specified service info.
    *
    * @param vcServiceInfo
    *           Service info of the VC service.
    * @return ServiceRegistration.Endpoint for VIM communication
    */
   private ServiceRegistration.Endpoint getVimServiceEndPoint(ServiceRegistration.Info vcServiceInfo) {
      // Find service endpoints related to 'com.vmware.vim'
      ServiceRegistration.Endpoint vcEndPoint = null;
      // The first endpoint whose type matches wins, and any later matching endpoints are ignored.
      for (ServiceRegistration.Endpoint endPoint : vcServiceInfo.getServiceEndpoints()) {
         if (endPoint.getEndpointType().getType().equals(VIM_SERVICE_END_POINT_TYPE_ID)) {
            vcEndPoint = endPoint;
            break;
         }
      }

      // If no ServiceEndPoint for 'com.vmware.vim' is found, throw an exception.
      if (vcEndPoint == null) {
         // Thrown when nothing matches, which includes an empty endpoint list. Callers in this
         // class wrap it in their own RuntimeException.
         throw new IllegalStateException("'vcServiceInfo' does not have ServiceEndPoint for communicate with Virtual Center Server service");
      }
      return vcEndPoint;
   }

}
