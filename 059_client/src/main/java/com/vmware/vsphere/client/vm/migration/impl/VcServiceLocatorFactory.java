/*
 * Builds vCenter ServiceLocator objects that carry either a name/password credential or a SAML
 * credential. On the token path, newServiceLocator wraps its arguments in a Context key and reads
 * a Guava loading cache; on a miss, Loader either derives a bearer token from the session's token
 * or delegates the supplied token through SSO to the delegee service's owner. It then resolves the
 * VC endpoint URL through the lookup service and the SSL thumbprint through the service helper. A
 * loader that cannot build a locator returns the shared INVALID_LOCATOR marker, which is cached
 * like any value and becomes null for the caller. The name/password path bypasses the cache.
 */
package com.vmware.vsphere.client.vm.migration.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vcenter.apigw.api.sso.MultiTokenNotSupportedException;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vcenter.apigw.api.sso.SsoService;
import com.vmware.vcenter.apigw.api.sso.SsoServiceException;
import com.vmware.vcenter.apigw.api.sso.SsoServiceLocator;
import com.vmware.vcenter.apigw.api.sso.SsoServicesFederation;
import com.vmware.vcenter.apigw.api.sso.TokenProperties;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.SamlTokenEx;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.lookup.fault.EntryNotFoundFault;
import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vim.ServiceLocator;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.data.query.impl.Utils;
import com.vmware.vise.util.ExceptionUtil;
import com.vmware.vise.vim.commons.VcServiceHelper;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;
import com.vmware.vise.vim.lookup.LookupService;
import com.vmware.vise.vim.lookup.LookupUtil;
import com.vmware.vise.vim.security.sso.SsoUtil;
import com.vmware.vsphere.client.common.ServiceLocatorFactory;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VcServiceLocatorFactory implements ServiceLocatorFactory{
   private static final Log _logger = LogFactory.getLog(VcServiceLocatorFactory.class);
   private static final String VC_SERVICE_ENDPOINT_TYPE_ID = "com.vmware.vim";
   private static final String UPN_SEPARATOR = "@";
   /**
    * Sentinel for "no locator": a Guava CacheLoader may not return null, so Loader returns this
    * instance instead, and newServiceLocator recognises it by identity and maps it to null.
    */
   @SuppressWarnings("serial")
   private static final ServiceLocator INVALID_LOCATOR = new ServiceLocator();

   private final SsoServiceLocator _ssoServiceLocator;
   private final SsoService _ssoService;
   private final LookupService _lookupService;
   private final VcServiceHelper _vcServiceHelper;
   /**
    * Keyed by Context, whose equals and hashCode decide when two requests share one locator.
    */
   private final LoadingCache<Context, ServiceLocator> _cachedLocatorsByContext;

   public VcServiceLocatorFactory(SsoServiceLocator ssoServiceLocator, SsoService ssoService,
         LookupService lookupService, VcServiceHelper vcSvcHelper) {

      // Soft values let the garbage collector drop locators under memory pressure, and
      // expireAfterWrite reuses a locator, or a cached INVALID_LOCATOR, for at most 30 seconds.
      // Loader is an inner class, so loads run against this instance's services; loads only happen
      // later, through getUnchecked.
      _cachedLocatorsByContext = CacheBuilder.newBuilder()
            .softValues()
            .expireAfterWrite(30, TimeUnit.SECONDS)
            .build(new Loader());

      // Each dependency is checked here, so a missing one fails construction with a
      // NullPointerException rather than failing on a later request.
      _ssoServiceLocator = Objects.requireNonNull(ssoServiceLocator);
      _ssoService = Objects.requireNonNull(ssoService);
      _lookupService = Objects.requireNonNull(lookupService);
      _vcServiceHelper = Objects.requireNonNull(vcSvcHelper);
   }

   /**
    * Creates a ServiceLocator with a name/password credential.
    *
    * @param serviceId
    *           the ID of the VC service.
    * @param credential
    *           the credentials to be passed to the ServiceLocator.
    * @return a new instance of a VC ServiceLocator, or null if it cannot be
    *         created.
    */
   @Override
   public ServiceLocator newServiceLocator(String serviceId,
         ServiceLocator.NamePassword credential) {
      // Not cached: each call does a fresh lookup and returns null if the credential is null or
      // either endpoint lookup fails.
      ServiceLocator vcLocator = createVcLocatorWithCredential(serviceId,
            credential);

      return vcLocator;
   }

   /**
    * Creates a ServiceLocator with a Credential obtained from an SAML token.
    * The token is delegated to the VC given via delegeeServiceId.
    *
    * @param delegeeServiceId - the VC to which the token should be delegated
    */
   @Override
   public ServiceLocator newServiceLocator(String serviceId, SsoDomain targetSsoDomain,
         SsoDomain sourceSsoDomain, SamlTokenEx tokenEx, String delegeeServiceId) {
      ServiceLocator vcLocator = null;

      try {
         // The Context constructor throws NullPointerException when serviceId is null, or when a
         // token is given without both SSO domains; the second handler below logs it and null is
         // returned.
         Context context = new Context(serviceId, targetSsoDomain, sourceSsoDomain,
               tokenEx, delegeeServiceId);
         // Checked exceptions from Loader, such as SsoServiceException, arrive wrapped by
         // getUnchecked; every handler leaves vcLocator null. A Context equal to one loaded in the
         // last 30 seconds reuses that locator.
         vcLocator = _cachedLocatorsByContext.getUnchecked(context);
      } catch (IllegalArgumentException iaeException) {
         _logger.error("Invalid ServiceLocator creation context: "
               + iaeException.getMessage(), iaeException);
      } catch (Exception exception) {
         _logger.error("Unexpected error while creating ServiceLocator for "
               + "serviceId: " + serviceId + " and delegeeServiceId: "
               + delegeeServiceId + " : " + exception.getMessage(), exception);
      }

      // Identity comparison with the sentinel, so a cached failure is still reported to callers as
      // null.
      if (vcLocator == INVALID_LOCATOR) {
         return null;
      }

      return vcLocator;
   }

   /**
    * Returns a credential for the given token as is when there is no delegee; otherwise it
    * delegates the token to the delegee's owner and, if needed, exchanges it at the target
    * domain's STS. Every failure on the delegation path surfaces as SsoServiceException.
    */
   private ServiceLocator.Credential createSamlCredential(SsoDomain targetSsoDomain,
         SsoDomain sourceSsoDomain, SamlTokenEx tokenEx, String delegeeServiceId)
               throws SsoServiceException {
      ServiceLocator.SAMLCredential credential = null;

      // no need for delegation just create credentials with the acquired token
      if (delegeeServiceId == null) {
         credential = new ServiceLocator.SAMLCredential(tokenEx.getToken().toXml());
         return credential;
      }

      try {
         // Get the information about the service we need to delegate to:
         ServiceRegistration.Info vcInfo = _lookupService.find(delegeeServiceId);
         // The owner ID from the lookup service is reduced to its part before "@", which becomes
         // the delegate name passed to SSO.
         String delegateName = extractUsernameFromUpn(vcInfo.getOwnerId());
         // A delegee registration without an SSO domain falls back to the local domain.
         SsoDomain delegateDomain =
            LookupUtil.getSsoDomain(vcInfo).orElse(SsoDomainHelper.getLocal());

         SsoDomain authzTokenIssuerDomain = tokenEx.getIssuerSsoDomain();

         // tokenEx may come from a different SSO than the source SSO domain.
         SamlToken authzToken = tokenEx.getToken();

         SsoServicesFederation sourceSsoFed =
            _ssoServiceLocator.getSsoServicesFederation(sourceSsoDomain);
         SsoServicesFederation delegateSsoFed =
            _ssoServiceLocator.getSsoServicesFederation(delegateDomain);

         // Five hours is 18,000,000 ms, or 18,000 s. The two flags follow the same order
         // getBearerToken uses for isDelegable and isRenewable.
         long tokenLifetimeMs = TimeUnit.HOURS.toMillis(5);
         long tokenLifetimeSecs = TimeUnit.MILLISECONDS.toSeconds(tokenLifetimeMs);
         TokenProperties tokenProps =
            new TokenProperties(tokenLifetimeSecs, true, true);

         // If we're dealing with multitoken environment, we'll try to acquire a
         // token from the source SSO. If we're not dealing with multitoken
         // environment, we'd have to get a token from the authz token's domain.
         SsoDomain delegatedTokenIssuerDomain = sourceSsoDomain;
         // Multi-token is only attempted when both the source and delegate federations support it;
         // otherwise the token must come from the issuer of the authorization token.
         if (!sourceSsoFed.hasMultiTokenSupport() ||
             !delegateSsoFed.hasMultiTokenSupport()) {
            delegatedTokenIssuerDomain = authzTokenIssuerDomain;
         }

         SamlToken delegatedToken;
         try {
            _logger.info("Acquiring a token for the source VC. sourceSsoDomain=" + sourceSsoDomain
                  + ", delegatedTokenIssuerDomain=" + delegatedTokenIssuerDomain
                  + ", authzTokenIssuerDomain=" + authzTokenIssuerDomain
                  + ", delegateDomain=" + delegateDomain
                  + ".  delegateName=" + delegateName);
            SamlTokenEx delegatedTokenEx =
                  _ssoService.acquireDelegatedToken(delegatedTokenIssuerDomain,
                        authzTokenIssuerDomain, authzToken, delegateDomain, delegateName,
                        tokenProps);
            delegatedToken = delegatedTokenEx.getToken();
            // The issuer is read back from the returned token rather than assumed, because the
            // check against targetSsoDomain below depends on it.
            delegatedTokenIssuerDomain = delegatedTokenEx.getIssuerSsoDomain();
         } catch (Exception e) {
            // The fallback runs only for a MultiTokenNotSupportedException cause and only if the
            // first attempt was not already made at the authorization token's domain; any other
            // failure is rethrown to the outer handler.
            if (!ExceptionUtil.isCausedBy(e, MultiTokenNotSupportedException.class)) {
               throw e;
            }

            if (delegatedTokenIssuerDomain.equals(authzTokenIssuerDomain)) {
               throw e;
            }

            _logger.error("Multi-token failed for domain " + delegatedTokenIssuerDomain + ". " +
                  "Will switch to single-token, and more specifically, will try to acquire a " +
                  "token from the authorization token's domain " + authzTokenIssuerDomain, e);
            // Retries with the authorization token's issuer as the issuing domain, which is the
            // single-token case.
            SamlTokenEx delegatedTokenEx =
                  _ssoService.acquireDelegatedToken(authzTokenIssuerDomain,
                        authzTokenIssuerDomain, authzToken, delegateDomain, delegateName,
                        tokenProps);
            delegatedToken = delegatedTokenEx.getToken();
            delegatedTokenIssuerDomain = delegatedTokenEx.getIssuerSsoDomain();
         }

         // The guard avoids building the token description when debug logging is off.
         if (_logger.isDebugEnabled()) {
            _logger.debug("Acquired token: " +
                          SsoUtil.getTokenDescription(delegatedToken));
         }

         // If the delegated token was not issued by the target SSO domain and both
         // source and target support multi-token, acquire a token from the target
         // SSO domain by using the delegated token.
         if (!delegatedTokenIssuerDomain.equals(targetSsoDomain)) {

            SsoServicesFederation targetSsoFed =
               _ssoServiceLocator.getSsoServicesFederation(targetSsoDomain);
            // Exchange happens only when both source and target federations support multi-token;
            // otherwise the delegated token is used even though another domain issued it.
            if (sourceSsoFed.hasMultiTokenSupport() &&
                targetSsoFed.hasMultiTokenSupport()) {
               _logger.info("Acquiring a token for the target VC from STS " +
                     " in domain " + targetSsoDomain +
                     ". delegatedTokenIssuerDomain=" + delegatedTokenIssuerDomain +
                     ", delegateName=" + delegateName);
               try {
                  // Exchanges the delegated token at the target STS. delegatedTokenIssuerDomain is
                  // not updated afterwards; it is not read again on this path.
                  SamlTokenEx tokenExIssuedByTargetSts =
                        _ssoService.acquireDelegatedToken(targetSsoDomain,
                              authzTokenIssuerDomain, authzToken,
                              delegatedTokenIssuerDomain, delegatedToken, tokenProps);
                  delegatedToken = tokenExIssuedByTargetSts.getToken();
                  if (_logger.isDebugEnabled()) {
                     _logger.debug("Acquired token: " +
                                   SsoUtil.getTokenDescription(delegatedToken));
                  }
               } catch (Exception e) {
                  // As in the first attempt, only a missing multi-token feature is tolerated;
                  // other causes abort delegation.
                  if (!ExceptionUtil.isCausedBy(e, MultiTokenNotSupportedException.class)) {
                     throw e;
                  }
                  _logger.warn("Failed to acquire a token for the target SSO domain " +
                        targetSsoDomain + " due to lack of multi-token support. " +
                        "Will switch to single-token.", e);

                  // Make sure the delegated token has the correct domain
                  if (!delegatedTokenIssuerDomain.equals(authzTokenIssuerDomain)) {
                     // Delegate the authorization token from its own domain instead
                     SamlTokenEx acqTokenEx = _ssoService.acquireDelegatedToken(
                           authzTokenIssuerDomain, // The new token issuer
                           authzTokenIssuerDomain,
                           authzToken, delegateDomain, delegateName, tokenProps);
                     // Replaces the token with one issued by the authorization token's domain.
                     // When the delegated token already came from that domain, it is kept.
                     delegatedToken = acqTokenEx.getToken();
                  }
               }
            }
         }

         // Serialises whichever token the steps above settled on into the credential.
         credential = new ServiceLocator.SAMLCredential(delegatedToken.toXml());
      } catch (EntryNotFoundFault lsFault) {
         String errorMsg = "Error while retrieving delegate service from LS: "
               + lsFault.getMessage();
         _logger.error(errorMsg, lsFault);
         // A delegee absent from the lookup service is reported as SsoServiceException so callers
         // see a single checked type.
         throw new SsoServiceException(errorMsg, lsFault);
      } catch (Exception e) {
         String errorMsg = "Error while delegating token: " + e.getMessage();
         _logger.error(errorMsg, e);
         // An SsoServiceException is rethrown as is, so it is not wrapped a second time; other
         // exceptions are wrapped with the logged message.
         if (e instanceof SsoServiceException) {
            throw (SsoServiceException) e;
         } else {
            throw new SsoServiceException(errorMsg, e);
         }
      }

      return credential;
   }

   /**
    * Returns null, after logging, unless the credential is present and both the lookup-service URL
    * and the service-helper endpoint resolve for serverGuid.
    */
   private ServiceLocator createVcLocatorWithCredential(String serverGuid,
         ServiceLocator.Credential credential) {
      if (credential == null) {
         _logger.error("Error, during ServiceLocator creation! "
               + "Provided credential must not be null!");
         return null;
      }

      // The URL comes from the lookup service, while the thumbprint comes from the service
      // helper's endpoint; the locator needs both.
      String vcEndpointUrl = getVcEndpointUrl(serverGuid);
      if (vcEndpointUrl == null) {
         _logger.error("Error, during ServiceLocator creation! "
               + "Cannot find ServiceEndpoint data for VC with GUID: "
               + serverGuid);
         return null;
      }

      ServiceDirectory.ServiceEndpoint vcEndpoint = _vcServiceHelper
            .getServiceEndpoint(serverGuid);
      if (vcEndpoint == null) {
         _logger.error("Error, during ServiceLocator creation! "
               + "Cannot find ServiceEndpoint data for VC with GUID: "
               + serverGuid);
         return null;
      }

      ServiceLocator vcLocator = new ServiceLocator(serverGuid, vcEndpointUrl,
            credential, vcEndpoint.sslThumbprint);

      return vcLocator;
   }

   /**
    * Returns null only when the lookup service has no entry for serverGuid; the endpoint itself is
    * looked up by the "com.vmware.vim" type id.
    */
   private String getVcEndpointUrl(String serverGuid) {
      ServiceRegistration.Endpoint endpoint = null;

      try {
         ServiceRegistration.Info vcServiceInfo = _lookupService.find(serverGuid);
         endpoint = LookupUtil.getEndpoint(vcServiceInfo, VC_SERVICE_ENDPOINT_TYPE_ID);

      } catch (EntryNotFoundFault lsFault) {
         // There is no VC service with given id in LS
         return null;
      }

      if (_logger.isDebugEnabled()) {
         _logger.debug("Url retrived from lookup service : "
               + endpoint.getUrl().toString());
      }

      return endpoint.getUrl().toString();
   }

   /**
    * Extracts username from the owner's user principal name and returns it
    * as 'Domain Less' user name (username only without domain).
    *
    * @param ownerId - user principal name string( <username>@<domain> )
    * @return - 'Domain Less' user name (username without domain), or null
    * if ownerId is null
    */
   private static String extractUsernameFromUpn(String ownerId) {
      if (ownerId == null) {
         return null;
      }

      // The separator is "@", matching the <username>@<domain> form described above.
      String username = Utils.getStringBeforeSubStr(ownerId, UPN_SEPARATOR);
      return username;
   }

   /**
    * Derives a bearer token from the session's token for the domain, or for the local domain when
    * none is given. It throws IllegalStateException when the session has no token, and returns
    * null when SSO refuses.
    */
   private SamlToken getBearerToken(SsoDomain ssoDomain) {
      if (ssoDomain == null) {
         ssoDomain = SsoDomainHelper.getLocal();
      }

      SamlTokenEx tokenEx = AuthSessionUtil.getSsoTokenEx(ssoDomain);
      if (tokenEx == null) {
         throw new IllegalStateException(
               "Can't find a token for domain " + ssoDomain);
      }

      SamlToken hokToken = tokenEx.getToken();

      Date now = new Date();
      // The bearer token gets the remaining lifetime of the session token: for example, 90 minutes
      // left is 5,400,000 ms, which becomes 5,400 s after the integer division truncates
      // milliseconds.
      long bearerLifetimeMs = hokToken.getExpirationTime().getTime() - now.getTime();
      long bearerLifetimeS = bearerLifetimeMs / 1000;

      SamlToken bearerToken = null;
      try {
         // Delegable and renewable flags are copied from the session token, so the bearer token
         // gains no extra rights.
         TokenProperties tokenProps =
               new TokenProperties(bearerLifetimeS, hokToken.isDelegable(),
               hokToken.isRenewable());
         SamlTokenEx bearerTokenEx =
               _ssoService.acquireBearerTokenFromToken(ssoDomain,
                     tokenEx.getIssuerSsoDomain(), hokToken, tokenProps);
         bearerToken = bearerTokenEx.getToken();
      } catch (SsoServiceException e) {
         // The failure is only logged; the null result makes Loader cache INVALID_LOCATOR.
         _logger.error("Could not construct a bearer token.", e);
      }

      return bearerToken;
   }

   /**
    * Called by the cache on a miss; its return value is stored for up to 30 seconds, so returning
    * INVALID_LOCATOR also suppresses retries for that Context during that time.
    */
   final class Loader extends CacheLoader<Context, ServiceLocator> {
      @Override
      public ServiceLocator load(Context context) throws Exception {
         ServiceLocator.Credential credential = null;

         // With no token, the Context constructor did not require SSO domains, so targetSsoDomain
         // may be null here; getBearerToken then uses the local domain.
         if (null == context.tokenEx()) {
            // No token given: acquire a bearer token for the target SSO domain
            SamlToken bearerToken = VcServiceLocatorFactory.this.getBearerToken(context.targetSsoDomain());
            // A failed bearer acquisition becomes the sentinel, because the cache cannot hold
            // null.
            if (bearerToken == null) {
               return INVALID_LOCATOR;
            }

            _logger.info("Created a bearer token " + bearerToken.getId()
                  + " for VC " + context.serviceId());
            credential = new ServiceLocator.SAMLCredential(bearerToken.toXml());
         } else {
            // SsoServiceException from delegation propagates out of load, so nothing is cached for
            // this Context and the next call tries again.
            credential = VcServiceLocatorFactory.this.createSamlCredential(context.targetSsoDomain(),
                  context.sourceSsoDomain(), context.tokenEx(), context.delegeeServiceId());
         }

         ServiceLocator vcLocator =
               VcServiceLocatorFactory.this.createVcLocatorWithCredential(context.serviceId(), credential);

         // A null locator means a missing endpoint or credential, and is cached as the sentinel.
         if (vcLocator == null) {
            return INVALID_LOCATOR;
         }

         return vcLocator;
      }
   }

   /**
    * Represents an immutable 'key' to the locators cache
    */
   static final class Context {
      /**
       * All key fields are final, and the hash cached in _hashCode depends on them.
       */
      private final String _serviceId;
      private final SsoDomain _targetSsoDomain;
      private final SsoDomain _sourceSsoDomain;
      private final SamlTokenEx _tokenEx;
      private final String _delegeeServiceId;

      /**
       * Lazily computed hash; 0 means "not yet computed", so a true hash of 0 is recomputed on
       * each call. Concurrent threads may compute it twice, with the same result.
       */
      private volatile int _hashCode;

      public Context(String serviceId, SsoDomain targetSsoDomain,
            SsoDomain sourceSsoDomain, SamlTokenEx tokenEx, String delegeeServiceId) {
         // 'serviceId' is always mandatory; the SSO domains only when a token is given
         Objects.requireNonNull(serviceId,
               "The serviceId argument cannot be null!");
         // Domains are mandatory only with a token, since createSamlCredential uses both; without
         // a token, null domains stay valid key values.
         if (tokenEx != null) {
            Objects.requireNonNull(targetSsoDomain,
                  "The target sso domain argument cannot be null!");
            Objects.requireNonNull(sourceSsoDomain,
                  "The source sso domain argument cannot be null!");
         }

         _serviceId = serviceId;
         _targetSsoDomain = targetSsoDomain;
         _sourceSsoDomain = sourceSsoDomain;
         _tokenEx = tokenEx;
         _delegeeServiceId = delegeeServiceId;
      }

      public String serviceId() {
         return _serviceId;
      }

      public SsoDomain targetSsoDomain() {
         return _targetSsoDomain;
      }

      public SsoDomain sourceSsoDomain() {
         return _sourceSsoDomain;
      }

      public SamlTokenEx tokenEx() {
         return _tokenEx;
      }

      public String delegeeServiceId() {
         return _delegeeServiceId;
      }

      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         }
         if (!(other instanceof Context)) {
            return false;
         }

         Context otherContext = (Context)other;
         // Direct equals cannot throw here because the constructor rejects a null serviceId.
         if (!_serviceId.equals(otherContext._serviceId)) {
            return false;
         }
         if (!Objects.equals(_targetSsoDomain, otherContext._targetSsoDomain)) {
            return false;
         }
         if (!Objects.equals(_sourceSsoDomain, otherContext._sourceSsoDomain)) {
            return false;
         }
         // Token identity goes through SamlTokenEx.equals, whereas hashCode uses the token's id.
         if (!Objects.equals(_tokenEx, otherContext._tokenEx)) {
            return false;
         }
         if (!Objects.equals(_delegeeServiceId, otherContext._delegeeServiceId)) {
            return false;
         }

         return true;
      }

      @Override
      public int hashCode() {
         int result = _hashCode;
         // Hashes domain ids and the token id instead of the objects themselves; null parts hash
         // as null inside Objects.hash.
         if (result == 0) {
            String targetSsoDomainId = _targetSsoDomain == null ? null
                  : _targetSsoDomain.getId();
            String sourceSsoDomainId = _sourceSsoDomain == null ? null
                  : _sourceSsoDomain.getId();
            String tokenId = (_tokenEx == null) ? null
               : _tokenEx.getToken().getId();

            result = Objects.hash(_serviceId, targetSsoDomainId, sourceSsoDomainId,
                  tokenId, _delegeeServiceId);
            _hashCode = result;
         }

         return result;
      }
   }
}
