package com.vmware.vsphere.client.vm.migration.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.vmware.vim.binding.cis.cm.ServiceEndPoint;
import com.vmware.vim.binding.cis.cm.ServiceInfo;
import com.vmware.vim.binding.cis.cm.fault.ComponentManagerFault;
import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vim.ServiceLocator;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.data.query.impl.Utils;
import com.vmware.vise.vim.cm.ComponentManagerService;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vise.vim.security.sso.SsoUtil;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;
import com.vmware.vsphere.client.common.ServiceLocatorFactory;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An implementation of {@link ServiceLocatorFactory} that creates
 * {@link ServiceLocator ServiceLocator}s for vCenter Server endpoints.
 */
public class VcServiceLocatorFactory implements ServiceLocatorFactory {

   private static final Log _logger = LogFactory
         .getLog(VcServiceLocatorFactory.class);

   private static final String VC_SERVICE_ENDPOINT_TYPE_ID = "com.vmware.vim";
   private static final String UPN_SEPARATOR = "@";
   /**
    * Sentinel stored in the cache for failed loads, because a Guava loader may not return null. It
    * is compared by identity and turned back into null for callers. Because it is cached, a
    * failure is remembered until the entry expires.
    */
   private static final ServiceLocator INVALID_LOCATOR = new ServiceLocator();

   private final SsoService _ssoService;
   private final ComponentManagerService _cmService;
   /**
    * Soft values let the garbage collector drop locators under memory pressure. expireAfterWrite
    * rebuilds each locator, with a freshly delegated token, at most 30 minutes after it was
    * created.
    */
   private final LoadingCache<Context, ServiceLocator> _cachedLocatorsByContext = CacheBuilder
         .newBuilder().softValues().expireAfterWrite(30, TimeUnit.MINUTES)
         .build(new Loader());

   public VcServiceLocatorFactory(SsoService ssoService,
         ComponentManagerService cmService) {
      _ssoService = ssoService;
      _cmService = cmService;
   }

   /**
    * This path skips the cache, so a null from createVcLocatorWithCredential reaches the caller
    * directly.
    */
   public ServiceLocator newServiceLocator(String serviceId,
         ServiceLocator.NamePassword credential) {
      ServiceLocator vcLocator = createVcLocatorWithCredential(serviceId,
            credential);
      return vcLocator;
   }

   /**
    * Create a ServiceLocator object for SAML-based authentication, to be used
    * for communication to the vCenter Server with the given
    * <code>serviceId</code>
    *
    * @return The technology specific ServiceLocator object, using SAML-based
    *         credential
    */
   @Override
   public ServiceLocator newServiceLocator(String serviceId, SamlToken token,
         String delegeeServiceId) {
      ServiceLocator vcLocator = null;
      try {
         Context context = new Context(serviceId, token, delegeeServiceId);
         // The Context constructor rejects a null serviceId or token with IllegalArgumentException
         // before the cache is consulted. Load failures arrive wrapped and are handled by the
         // second catch, leaving vcLocator null.
         vcLocator = _cachedLocatorsByContext.getUnchecked(context);
      } catch (IllegalArgumentException iaeException) {
         // Invalid Context
         _logger.error("Invalid ServiceLocator creation context: "
               + iaeException.getMessage(), iaeException);
      } catch (Exception exception) {
         _logger.error("Unexpected error, while creating ServiceLocator"
               + " for serviceId: " + serviceId + " and delegeeServiceId: "
               + delegeeServiceId + " : " + exception.getMessage(), exception);
      }

      // Notify caller with null if there was an error, while creating the
      // ServiceLocator
      if (vcLocator == INVALID_LOCATOR) {
         // The identity comparison is deliberate: only the shared sentinel means failure.
         return null;
      }
      return vcLocator;
   }

   /**
    * Creates a SAMLCredential with the given token and delegee service id
    *
    * @param token
    *           The token to delegate credentials from
    * @param delegeeServiceId
    *           The service id of the service to get credentials for.
    * @return The given token, delegated to the given service id
    */
   private ServiceLocator.Credential createSamlCredential(SamlToken token,
         String delegeeServiceId) {
      ServiceLocator.SAMLCredential credential = null;

      // No need to delegate to myself.
      if (delegeeServiceId == null) {
         // Without a delegee, the caller's own token is used unchanged.
         credential = new ServiceLocator.SAMLCredential(token.toXml());
         return credential;
      }

      // Delegate to delegeeServiceId.
      try {

         ServiceInfo vcInfo = _cmService.getService(delegeeServiceId);

         // A null owner id gives a null delegate name.
         String delegateName = extractUsernameFromUpn(vcInfo.getOwnerId());
         SamlToken delegatedToken = SsoUtil.getDelegatedToken(_ssoService,
               token, delegateName, true);

         credential = new ServiceLocator.SAMLCredential(delegatedToken.toXml());

      } catch (ComponentManagerFault cmFault) {
         _logger.error("Error, while retrieving delegee service from CM: "
               + cmFault.getMessage(), cmFault);
      } catch (SsoServiceException ssoException) {
         _logger.error("Error, while delegating token: "
               + ssoException.getMessage(), ssoException);
      }

      // Null after a CM or SSO failure. createVcLocatorWithCredential then logs and returns null,
      // and the loader caches the sentinel.
      return credential;
   }

   private ServiceLocator createVcLocatorWithCredential(String serverGuid,
         ServiceLocator.Credential credential) {
      if (credential == null) {
         _logger.error("Error, during ServiceLocator creation!"
               + " Provided credential must not be null!");
         return null;
      }

      // Get VC endpoint data
      String vcEndpointUrl = getVcEndpointUrl(serverGuid);
      if (vcEndpointUrl == null) {
         _logger.error("Error, during ServiceLocator creation! "
               + "Cannot find ServiceEndpoint data for VC with GUID: "
               + serverGuid);
         return null;
      }

      ServiceDirectory.ServiceEndpoint vcEndpoint = VcServiceUtil
            .getServiceEndpoint(serverGuid);
      if (vcEndpoint == null) {
         _logger.error("Error, during ServiceLocator creation!"
               + " Cannot find ServiceEndpoint data for VC with GUID: "
               + serverGuid);
         return null;
      }

      ServiceLocator vcLocator = new ServiceLocator(serverGuid, vcEndpointUrl,
            credential, vcEndpoint.sslThumbprint);

      return vcLocator;
   }

   /**
    * Get vCenter Server endpoint URL from CM
    */
   private String getVcEndpointUrl(String serverGuid) {
      ServiceInfo vcInfo = null;
      try {
         vcInfo = _cmService.getService(serverGuid);
      } catch (ComponentManagerFault cmFault) {
         // The fault is not logged here; the caller logs the missing endpoint.
         return null;
      }

      // Get VC endpoint url
      for (ServiceEndPoint endpoint : vcInfo.getServiceEndPoints()) {
         // An endpoint with a null type or URL is skipped, and the search goes on with the
         // next endpoint.
         if ((endpoint == null) || (endpoint.getEndPointType() == null)
               || (endpoint.getUrl() == null)) {
            continue;
         }
         // The first endpoint of type "com.vmware.vim" wins.
         if (VC_SERVICE_ENDPOINT_TYPE_ID.equals(endpoint.getEndPointType().getTypeId())) {
            return endpoint.getUrl().toString();
         }
      }
      return null;
   }

   /**
    * Extract the username from an UPN (User Principal Name)
    *
    * @param ownerId
    *           - the UPN
    * @return the extracted username or <code>null</code> if a {@code null}
    *         owner id is passed
    */
   private static String extractUsernameFromUpn(String ownerId) {

      if (ownerId == null) {
         return null;
      }

      // Owner ID is in the UPN format: name@domain
      String username = Utils.getStringBeforeSubStr(ownerId, UPN_SEPARATOR);
      return username;
   }

   /**
    * A loader for the {@code _cachedLocatorsByContext} that loads and
    * constructs new ServiceLocator based on a key context.
    */
   private final class Loader extends CacheLoader<Context, ServiceLocator> {

      @Override
      public ServiceLocator load(Context context) throws Exception {
         // extract method arguments from the Context
         ServiceLocator.Credential credential = createSamlCredential(context.token(),
               context.delegeeServiceId());
         ServiceLocator vcLocator = createVcLocatorWithCredential(
               context.serviceId(), credential);
         // Create an INVALID_LOCATOR object, if there was an error, creating a
         // ServiceLocator
         if (vcLocator == null) {
            return INVALID_LOCATOR;
         }
         return vcLocator;
      }
   }

   /**
    * Encapsulates the context for the creation of a ServiceLocator. Currently
    * used as the key for the _cachedLocatorsByContext cache.
    */
   private static final class Context {

      private final String _serviceId;
      private final SamlToken _token;
      private final String _delegeeServiceId;
      /**
       * Lazily computed hash, where 0 means "not yet computed". Racing threads compute the same
       * value, so the volatile write needs no lock.
       */
      private volatile int _hashCode;

      public Context(String serviceId, SamlToken token, String delegeeServiceId) {
         if (serviceId == null) {
            throw new IllegalArgumentException(
                  "The serviceId argument cannot be null!");
         }
         if (token == null) {
            throw new IllegalArgumentException(
                  "The token argument cannot be null!");
         }
         // Note: delegeeServiceId can be null (('self-delegation' case))
         _serviceId = serviceId;
         _token = token;
         _delegeeServiceId = delegeeServiceId;
      }

      public String serviceId() {
         return _serviceId;
      }

      public SamlToken token() {
         return _token;
      }

      public String delegeeServiceId() {
         return _delegeeServiceId;
      }

      /**
       * Tokens compare by id rather than by instance. A token re-issued with the same id shares
       * the cached locator, while a new id gets its own entry. hashCode uses the same three
       * fields, which keeps the cache key contract.
       */
      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         }
         if (!(other instanceof Context)) {
            return false;
         }
         Context otherContext = (Context) other;
         // test serviceId
         if (!_serviceId.equals(otherContext._serviceId)) {
            return false;
         }
         // test token id
         if (!Objects.equals(_token.getId(), otherContext._token.getId())) {
            return false;
         }
         // test delegeeServiceId
         if (!Objects.equals(_delegeeServiceId,
               otherContext._delegeeServiceId)) {
            return false;
         }
         return true;
      }

      @Override
      public int hashCode() {
         int result = _hashCode;
         if (result == 0) {
            // Standard 17/31 combination, and int overflow simply wraps. A hash that is truly 0 is
            // recomputed on every call, with the same result.
            result = 17;
            result = 31 * result + _serviceId.hashCode();
            result = 31 * result + Objects.hashCode(_token.getId());
            result = 31 * result + Objects.hashCode(_delegeeServiceId);
            _hashCode = result;
         }
         return result;
      }
   }
}
