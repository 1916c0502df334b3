/*
 * Supplies SAML tokens for a solution user and reuses cached ones from an Ehcache keyed by
 * solution owner id. On a miss, or when a cached token expires too soon, acquireTokenByCertificate
 * builds a token spec and a SecurityTokenService, then requests a token with the user's
 * certificate and private key. The service's STS URL, issuer signing certificates and trusted
 * certificates come from the SSO lookup, the SSO admin client and the vSphere key store. Each new
 * token is cached with an idle time equal to the requested duration and a two-hour lifetime.
 * Checked SSO, certificate and URL exceptions are logged and rethrown as TokenProviderException.
 */
package com.vmware.vsphere.client.impl;

import com.vmware.cis.sso.client.SsoClient;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;
import com.vmware.vsphere.client.LookupManager;
import com.vmware.vsphere.client.SecurityTokenManager;
import com.vmware.vsphere.client.VSphereKeyStore;
import com.vmware.vsphere.client.exceptions.TokenProviderException;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Default implementation of {@link SecurityTokenManager}
 * 
 */
public class SecurityTokenManagerImpl
implements SecurityTokenManager {
   private static final Logger logger = LoggerFactory
         .getLogger(SecurityTokenManagerImpl.class);

   /**
    * Shared cache of SamlToken values keyed by solution owner id; each entry expires by the idle
    * and live times that getToken sets on its element.
    */
   @Autowired
   private Ehcache securityTokenCache;

   /**
    * Used on every token acquisition for both the SSO service info and the STS endpoint URL.
    */
   @Autowired
   private LookupManager lookupManager;

   @Autowired
   private VSphereKeyStore vSphereKeyStore;

   @Override
   public SamlToken getToken(final String solutionOwnerId,
         final X509Certificate solutionUserCert,
         final PrivateKey solutionUserPk)
               throws TokenProviderException {

      // Asks for a token that stays valid for at least 600 more seconds.
      return getToken(solutionOwnerId, solutionUserCert, solutionUserPk, 600);
   }

   @Override
   public SamlToken getToken(final String solutionOwnerId,
         final X509Certificate solutionUserCert, final PrivateKey solutionUserPk,
         final int durationSeconds) throws TokenProviderException {
      // First try to see if we have token, that we can reuse
      try {
         // Only the owner id forms the key, so a cached token is returned for that id whatever
         // certificate and key are passed in.
         String cacheKey = solutionOwnerId;
         Element element = securityTokenCache.get(cacheKey);
         if (element != null) {
            SamlToken token = (SamlToken) element.getObjectValue();
            if (token != null) {
               // Check if this token will be available for durationSeconds
               long actualDurationSeconds = (token.getExpirationTime().getTime()
                     - new Date().getTime()) / 1000;
               // Example: a token expiring 900000 ms from now gives 900 seconds, so with
               // durationSeconds 600 it is reused; one expiring in 500 seconds is replaced by a
               // new request.
               if (actualDurationSeconds > durationSeconds) {
                  return token;
               }
            }
         }
         // Token lifetime and cache time-to-live share this 7200-second value, so the cache entry
         // is dropped no later than about when its token expires.
         int maxLifeTime = 7200; // 2 hours
         SamlToken token = acquireTokenByCertificate(
               solutionUserCert, solutionUserPk, maxLifeTime);
         // The idle time set below is the durationSeconds of the call that fetched the token, so
         // an entry left unread for that long is evicted before the token expires.
         element = new Element(cacheKey, token, false);
         // Set the idle period 
         element.setTimeToIdle(durationSeconds);
         // Set the maximum lifetime of a token to 2 hours
         element.setTimeToLive(maxLifeTime);
         // Replaces any earlier entry under the same key, including one whose token was too close
         // to expiry.
         securityTokenCache.put(element);
         return token;
      } catch (InvalidTokenException | TokenRequestRejectedException
            | CertificateValidationException | KeyStoreException
            | MalformedURLException | URISyntaxException
            | SsoClient.SsoClientException e) {
         // Logs the certificate subject, not the owner id. A TokenProviderException from the
         // acquisition path is not in this catch and propagates unchanged.
         logger.error("Unable to acquire solution user token for subject {}",
               solutionUserCert.getSubjectDN(), e);
         throw new TokenProviderException(e);
      }
   }

   /**
    * Creates SecurityTokenService that will be used to acquire token
    * 
    * @param solutionUserCert
    *           - solution user certificate used to request token
    * @param solutionUserPk
    *           - private key used to request the token
    * @return SecurityTokenService
    * @throws TokenProviderException
    * @throws URISyntaxException
    * @throws SsoClient.SsoClientException
    * @throws KeyStoreException
    * @throws MalformedURLException
    */
   private SecurityTokenService createSecurityTokenService(
         final X509Certificate solutionUserCert,
         final PrivateKey solutionUserPk) throws TokenProviderException,
               URISyntaxException, SsoClient.SsoClientException, KeyStoreException,
               MalformedURLException {

      // Create SSO client from the looked-up SSO service info
      SsoClient ssoClient = new SsoClient(
            lookupManager.getSsoServiceInfo(false));

      // Create SSO Admin Client for retrieving the issuer certificates
      AdminClient adminClient = ssoClient.createAdminClient();

      // Issuers
      X509Certificate[] signingCerts =
            adminClient.getServerConfigurator().getIssuersCertificates()
                  .toArray(new X509Certificate[0]);

      // Trusted certificates
      X509Certificate[] trustedCerts = vSphereKeyStore.getTrustCertificates();

      // Sets the solution user's private key and certificate as holder-of-key credentials, so
      // token requests are made as that solution user.
      SecurityTokenServiceConfig.HolderOfKeyConfig solutionUserHokConfig =
            new SecurityTokenServiceConfig.HolderOfKeyConfig(
            solutionUserPk, solutionUserCert, null);

      // STS URL
      URL stsUrl =
            this.lookupManager.getSsoEndPoint(false).getUrl().toURL();

      // stsUrl comes from a second lookup, separate from the one that built the SsoClient; the key
      // store's trust certificates are passed as trusted certificates for the STS connection.
      SecurityTokenServiceConfig.ConnectionConfig connConfig =
            new SecurityTokenServiceConfig.ConnectionConfig(
            stsUrl, trustedCerts, null);
      // signingCerts are the issuer certificates fetched through the SSO admin client above.
      SecurityTokenServiceConfig stsConfig =
            new SecurityTokenServiceConfig(connConfig, signingCerts, null,
                  solutionUserHokConfig);
      return DefaultSecurityTokenServiceFactory
            .getSecurityTokenService(stsConfig);
   }

   /*
    * Makes a call to STS to acquire SamlToken for our solution
    */
   private SamlToken acquireTokenByCertificate(
         final X509Certificate solutionUserCert,
         final PrivateKey solutionUserPk, final long tokenLifetimeSecs)
               throws InvalidTokenException, TokenRequestRejectedException,
               CertificateValidationException, TokenProviderException,
               KeyStoreException, MalformedURLException, URISyntaxException,
               SsoClient.SsoClientException {
      // Requests a delegable, renewable token for tokenLifetimeSecs with no audience restriction;
      // getToken always passes 7200.
      TokenSpec tokenSpec =
            createTokenSpec(tokenLifetimeSecs, null, new TokenSpec.DelegationSpec(true));
      // A new SecurityTokenService, with its SSO lookups and admin-client calls, is built for
      // every request that misses the cache.
      SecurityTokenService sts =
            createSecurityTokenService(solutionUserCert, solutionUserPk);
      SamlToken token = sts.acquireTokenByCertificate(tokenSpec);
      return token;
   }

   /**
    * Starts the builder from the lifetime, adds delegation only when given and audience
    * restrictions only when non-null, and always sets renewable; duplicate audience entries
    * collapse in the HashSet.
    */
   private TokenSpec createTokenSpec(final long tokenLifetimeSecs,
         final String[] audienceRestrictions,
         final TokenSpec.DelegationSpec delegationSpec) {
      TokenSpec.Builder builder = new TokenSpec.Builder(tokenLifetimeSecs);
      if (delegationSpec != null) {
         builder.delegationSpec(delegationSpec);
      }
      if (audienceRestrictions != null) {
         HashSet<String> audienceRestiction = new HashSet<String>();
         audienceRestiction.addAll(Arrays.asList(audienceRestrictions));
         builder.audienceRestriction(audienceRestiction);
      }
      return builder.renewable(true).createTokenSpec();
   }

}
