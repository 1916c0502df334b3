/*
 * Connects to the Lookup Service, finds the SSO STS and admin endpoints, gets a holder-of-key SAML
 * token by certificate, and authenticates the lookup stub with it so later service lookups
 * succeed. The public getters and lookup methods call init(), which runs once under lock. It
 * builds the vmomi client and stub, runs lookupAndConfigureSSO to fill stsUrl, stsSslTrust and
 * trustedRootCertificates, gets the first token and calls loginToLS. getToken replaces an expired
 * token and signs the stub in again under the same lock. acquireTokenInternal is public but
 * depends on fields that init sets.
 */
package com.vmware.vsphere.common.cm.impl;

import com.vmware.af.VmAfClient;
import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.lookup.ServiceRegistration.Endpoint;
import com.vmware.vim.binding.lookup.ServiceRegistration.EndpointType;
import com.vmware.vim.binding.lookup.ServiceRegistration.Filter;
import com.vmware.vim.binding.lookup.ServiceRegistration.Info;
import com.vmware.vim.binding.lookup.ServiceRegistration.ServiceType;
import com.vmware.vim.lookup.client.LookupUtil;
import com.vmware.vim.lookup.client.constants.EndpointTypes;
import com.vmware.vim.lookup.client.constants.ServiceTypes;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig.ConnectionConfig;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig.HolderOfKeyConfig;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.AllowAllThumbprintVerifier;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vsphere.common.authz.ConfigurationException;
import com.vmware.vsphere.common.authz.SslTrustProvider;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStore.TrustedCertificateEntry;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class LookupServiceUtil {
   private static final Logger logger = LoggerFactory.getLogger(LookupServiceUtil.class);

   /**
    * Product, service type, endpoint type and protocol that getMetadataService passes to
    * lookupLocalService to find the vAPI endpoint on this node.
    */
   private static final String SERVICE_PRODUCT = "com.vmware.cis";
   private static final String VAPI_SERVICE_TYPE = "cs.vapi";
   private static final String VAPI_METADATA_TYPE_ID = "com.vmware.vapi.endpoint";
   private static final String VAPI_METADATA_PROTOCOL = "vapi.json.http";

   /**
    * Current token attached to the lookup stub; getToken replaces it under lock when it has
    * expired.
    */
   private SamlToken samlToken;
   private ServiceRegistration ls;
   private Client vmomi;
   private Info ssoInfo;
   private URL stsUrl;

   /**
    * Trust from the STS endpoint registration, used only when no SslTrustProvider was given.
    */
   private X509Certificate[] stsSslTrust;
   /**
    * Issuer certificates downloaded from the SSO admin endpoint; they go into every STS
    * configuration and are handed out by getTrustedRootCertificates.
    */
   private X509Certificate[] trustedRootCertificates;
   /**
    * Rebuilt on every call to acquireTokenInternal.
    */
   private SecurityTokenService stsService;

   private final PrivateKey privateKey;
   private final X509Certificate certificate;
   private final SslTrustProvider sslTrustProvider;

   /**
    * Every token is requested as renewable with a lifetime of 600 seconds (10 minutes).
    */
   private boolean isRenewable = true;
   private long tokenLifetime = TimeUnit.MINUTES.toSeconds(10);

   /**
    * Guards both initialization and token replacement, so a token refresh never overlaps init.
    */
   private final Object lock = new Object();
   /**
    * Set only after init completes without error, so a failed init is retried from the start on
    * the next call.
    */
   private final AtomicBoolean isInitialized = new AtomicBoolean(false);

   /**
    * Field-injected and read by init and lookupLocalService, so it must be set before any method
    * that calls init.
    */
   @Autowired
   private ConfigurationService configurationService;

   /**
    * Create an instance.
    *
    * @param certificate
    * @param privateKey
    * @param sslTrustProvider
    *           may be null, in which case the sslTrust resolved from the LS will be used
    */
   public LookupServiceUtil(X509Certificate certificate, PrivateKey privateKey, SslTrustProvider sslTrustProvider) {
      super();
      this.privateKey = privateKey;
      this.certificate = certificate;
      this.sslTrustProvider = sslTrustProvider;
   }

   public X509Certificate[] getTrustedRootCertificates() {
      init();
      // Returns the field's own array.
      return trustedRootCertificates;
   }

   public SamlToken getToken() {
      init();
      synchronized (lock) {
         // A token is renewed only once its expiry time is already past; after renewal the stub
         // must be signed in again, or lookups keep using the old token.
         if (samlToken.getExpirationTime().before(new Date())) {
            samlToken = acquireTokenInternal();
            loginToLS();
         }
         return samlToken;
      }
   }

   public void close() throws InterruptedException, ExecutionException {
      if (vmomi != null) {
         vmomi.shutdown();
      }
   }

   /**
    * Each call returns a new token without storing it in samlToken or changing the stub's sign-in.
    */
   public SamlToken acquireToken() throws ConfigurationException {
      init();
      return acquireTokenInternal();
   }

   public URI getMetadataService() throws ConfigurationException {
      init();
      URI metadataURI = lookupLocalService(SERVICE_PRODUCT, VAPI_SERVICE_TYPE, VAPI_METADATA_TYPE_ID, VAPI_METADATA_PROTOCOL).getUrl();
      logger.info("Discovered metadata service: " + metadataURI.toString());
      return metadataURI;
   }

   /**
    * The stub is cast to Stub so the token and private key can be attached to the calls it makes.
    */
   private void loginToLS() throws ConfigurationException {
      LookupUtil.setAuthContext((Stub)ls, samlToken, privateKey);
   }

   private void lookupAndConfigureSSO() {
      // Only the first SSO registration is used; any others are ignored.
      final Info[] ssoInfos = ls.list(LookupUtil.typeFilter(ServiceTypes.SSO));
      if (ssoInfos.length > 0) {
         ssoInfo = ssoInfos[0];
      }

      if (ssoInfo == null) {
         throw new ConfigurationException("SSO service info not found.");
      }

      // If several endpoints share a type, the last one wins; without an STS endpoint, stsUrl
      // stays null and getting a token later fails.
      for (Endpoint ep : ssoInfo.getServiceEndpoints()) {
         if (EndpointTypes.SSO_STS.equals(ep.getEndpointType().getType())) {
            try {
               stsUrl = ep.getUrl().toURL();
               logger.debug("STS URL: " + stsUrl.toString());
            } catch (MalformedURLException e) {
               throw new ConfigurationException("Incorrect STS URL", e);
            }

            // Checked here so a missing trust gives a ConfigurationException instead of the
            // IllegalArgumentException from the conversion.
            if (ep.getSslTrust() == null) {
               throw new ConfigurationException("STS SSL trust can not be null.");
            }
            stsSslTrust = CertificateUtil.sslTrustToX509Certificates(ep.getSslTrust());
         }
         if (EndpointTypes.SSO_ADMIN.equals(ep.getEndpointType().getType())) {
            // The admin endpoint's own sslTrust pins the connection used to download the issuer
            // certificates.
            trustedRootCertificates = CertificateUtil.downloadTrustedRootCertificates(ep.getUrl(), ep.getSslTrust());
         }
      }
   }

   public Endpoint lookupLocalService(String productId, String serviceType, String typeId, String endpointProtocol)
      throws ConfigurationException {
      init();

      ServiceType vcType = new ServiceType();
      vcType.setProduct(productId);
      vcType.setType(serviceType);
      Filter searchCriteria = new Filter();
      searchCriteria.setServiceType(vcType);
      // Restricting by node id from cell.uuid keeps matches to services registered on this node.
      searchCriteria.setNodeId(configurationService.getString("cell.uuid"));
      Info[] allMatchedServices = ls.list(searchCriteria);
      if (allMatchedServices == null || allMatchedServices.length == 0) {
         throw new ConfigurationException("Requested Service not found.");
      }
      // Returns the first endpoint whose type and protocol both match exactly; a matched service
      // with no endpoints aborts the search even if a later service would match.
      for (Info svcInfo : allMatchedServices) {
         Endpoint[] serviceEndpoints = svcInfo.getServiceEndpoints();
         if (serviceEndpoints == null || serviceEndpoints.length == 0) {
            throw new ConfigurationException("No service endpoints registered by the requested Service.");
         }
         for (Endpoint ep : serviceEndpoints) {
            EndpointType epType = ep.getEndpointType();
            if (typeId.equals(epType.getType()) && endpointProtocol.equals(epType.getProtocol())) {
               return ep;
            }
         }
      }
      throw new ConfigurationException("Service not found.");
   }

   public SamlToken acquireTokenInternal() throws ConfigurationException {
      // The STS TLS trust is resolved on every call, so changes in the provider's trust store are
      // picked up on the next token request.
      ConnectionConfig stsSslConnectionConfig = new ConnectionConfig(stsUrl, resolveSslTrustedCerts(), null);
      // Security.getProvider returns null when no provider is registered under that name.
      HolderOfKeyConfig holderOfKeyConfig = new HolderOfKeyConfig(privateKey, certificate, Security.getProvider("RSA"));
      SecurityTokenServiceConfig stsConfig = new SecurityTokenServiceConfig(stsSslConnectionConfig, trustedRootCertificates,
         null, holderOfKeyConfig);
      stsService = DefaultSecurityTokenServiceFactory.getSecurityTokenService(stsConfig);
      TokenSpec spec = new TokenSpec.Builder(tokenLifetime).renewable(isRenewable).createTokenSpec();
      try {
         return stsService.acquireTokenByCertificate(spec);
      } catch (Exception e) {
         throw new ConfigurationException("Could not acquire token.", e);
      }
   }

   /**
    * A provider, when present, takes precedence over the trust registered for the STS endpoint.
    */
   X509Certificate[] resolveSslTrustedCerts() {
      if (sslTrustProvider != null) {
         return extractTrustedCerts(sslTrustProvider.getTrustStore());
      }
      return stsSslTrust;
   }

   /**
    * Copies only trusted-certificate entries holding X509 certificates; key entries and other
    * certificate types are skipped, and an empty store gives an empty array.
    */
   static X509Certificate[] extractTrustedCerts(KeyStore trustStore) {
      final LinkedList<X509Certificate> certs = new LinkedList<X509Certificate>();
      try {
         for (Enumeration<String> aliases = trustStore.aliases(); aliases.hasMoreElements();) {
            final String alias = aliases.nextElement();
            if (trustStore.isCertificateEntry(alias)) {
               // A null protection parameter is enough for trusted-certificate entries, which
               // carry no password.
               TrustedCertificateEntry entry = (TrustedCertificateEntry)trustStore.getEntry(alias, null);
               Certificate cert = entry.getTrustedCertificate();
               if (cert instanceof X509Certificate) {
                  certs.add((X509Certificate)cert);
               }
            }
         }
      } catch (GeneralSecurityException e) {
         throw new ConfigurationException("Cannot extract SSL trust certificate for SSO STS connection", e);
      }
      return certs.toArray(new X509Certificate[certs.size()]);
   }

   private void init() {
      // The unlocked check avoids taking the lock once initialized; the second check inside the
      // lock stops two threads from both initializing.
      if (isInitialized.get()) {
         return;
      }

      synchronized (lock) {
         try {
            if (isInitialized.get()) {
               return;
            }

            final URI lsUri;
            // When the dev.env flag is set, the lookup URL comes from ls.url in configuration;
            // otherwise it is read from the local VmAfClient.
            if (configurationService.getBoolean("dev.env", false)) {
               lsUri = new URI(configurationService.getString("ls.url"));
            } else {
               lsUri = new URI(new VmAfClient("localhost").getLSLocation());
            }

            logger.debug("Lookup Service URL: " + lsUri.toString());

            final KeyStore trustStore = null;

            // accepts any server thumbprint
            final ThumbprintVerifier verifier = new AllowAllThumbprintVerifier();
            vmomi = LookupUtil.createVmomiClient(lsUri, trustStore, verifier);

            ls = LookupUtil.createStub(vmomi, ServiceRegistration.class, "ServiceRegistration");

            // Order matters: SSO discovery sets the STS URL and trust that acquireTokenInternal
            // needs, and loginToLS needs the resulting token.
            lookupAndConfigureSSO();
            samlToken = acquireTokenInternal();
            loginToLS();

         } catch (Exception e) {
            // The half-built client is shut down and cleared; isInitialized stays false, so the
            // next call repeats the whole sequence.
            if (vmomi != null) {
               vmomi.shutdown();
               vmomi = null;
            }
            throw new ConfigurationException("Couldn't initialize Lookup Service", e);
         }

         isInitialized.set(true);
      }
   }
}
