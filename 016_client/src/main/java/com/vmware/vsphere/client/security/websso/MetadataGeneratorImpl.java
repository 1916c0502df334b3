/*
 * Builds and caches the SAML WebSSO metadata that lets this client act as a service provider of
 * the local SSO identity provider. processMetadata can first clear the store when the query string
 * asks for a reset. It then makes sure one shared IdP configuration exists, fetched as metadata
 * XML through a sidecar URL. Next it makes sure an SP configuration exists for the host and port
 * the request reached, importing its metadata into SSO through the admin service. Before an SP
 * alias or URL is derived, validateRequest checks the requested host against a configured
 * whitelist, the registered client endpoint host and the machine's non-loopback addresses. The
 * admin service, client endpoint and local addresses are each looked up once and cached in
 * volatile fields.
 */
package com.vmware.vsphere.client.security.websso;

import com.google.common.net.InetAddresses;
import com.vmware.identity.websso.client.AssertionConsumerService;
import com.vmware.identity.websso.client.IDPConfiguration;
import com.vmware.identity.websso.client.MetadataSettings;
import com.vmware.identity.websso.client.SPConfiguration;
import com.vmware.identity.websso.client.SingleLogoutService;
import com.vmware.identity.websso.client.SingleSignOnService;
import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vcenter.apigw.api.sso.SsoService;
import com.vmware.vcenter.apigw.api.sso.SsoServiceEndpoint;
import com.vmware.vcenter.apigw.api.sso.SsoServiceLocator;
import com.vmware.vcenter.apigw.api.sso.SsoServicesFederation;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.sso.admin.ConfigurationManagementService;
import com.vmware.vise.util.PropertyUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.http.HttpClient;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.util.net.ssl.SSLConfigurationProviderBuilder;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vise.vim.commons.ssl.SSLBuilder;
import com.vmware.vise.vim.lookup.LookupService;
import com.vmware.vise.vim.lookup.LookupUtil;
import com.vmware.vise.vim.security.sso.SsoAdminService;
import com.vmware.vise.vim.security.sso.SsoServiceManager;
import com.vmware.vise.vim.security.sso.SsoSolutionUser;
import com.vmware.vsphere.client.security.util.Util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Metadata generator implementation
 */
public class MetadataGeneratorImpl implements MetadataGenerator {
   private static final Log _logger = LogFactory.getLog(MetadataGeneratorImpl.class);
   /**
    * Matched as a plain substring of the raw query string, so any query containing this text, e.g.
    * a=1&metadataReset=true, triggers a reset.
    */
   private static final String METADATA_QUERY_PARAM = "metadataReset=true";

   /**
    * Used both in the lookup filter and again to pick the endpoint out of the returned
    * registrations in lookupClientEndpoint.
    */
   private static final String ENDPOINT_TYPE_CLIENT = "com.vmware.cis.client";

   private final LookupService _lookupService;
   private final MetadataSettings _metadataSettings;
   private final SsoServiceLocator _ssoServiceLocator;
   @Nonnull private final SsoService _ssoService;
   @Nonnull private final SsoServiceManager _ssoServiceManager;
   @Nullable private final SSLConfigurationProvider _sslConfigurationProvider;
   private final SidecarUrlService _sidecarUrlService;
   /**
    * When true, validateRequest accepts every request without further checks.
    */
   private final boolean _isLocalDevelopmentMode;
   /**
    * When true, generated SP URLs always use https, whatever scheme the request came in on.
    */
   private final boolean _forceHttps;
   private final boolean _spMetadataValidationEnabled;
   private final String _ssoUri;
   private final String _sloUri;

   /**
    * Set once by lookupClientEndpoint; volatile so the unlocked fast-path read sees a fully
    * assigned value.
    */
   private volatile ServiceRegistration.Endpoint _clientEndpoint;
   /**
    * Non-loopback addresses of this machine, set once by lookupLocalInetAddresses and never
    * refreshed.
    */
   private volatile Set<InetAddress> _localAddresses;
   /**
    * Cached by getSsoAdminService on first use.
    */
   private volatile SsoAdminService _ssoAdminService;
   private volatile SsoSolutionUser _ngcSolutionUser;
   /**
    * Lower-cased host names read from configuration; validateRequest compares the lower-cased
    * server name against this set.
    */
   private final Set<String> _allowedSpAliases;

   /** Lock that protects the IdP configuration. */
   private final Lock _idpConfigurationLock = new ReentrantLock();

   /**
    * Constructor.  All parameters are required.
    *
    * @param lookupService   lookup service
    * @param configurationService   configuration service
    * @param ngcSolutionUser ngc solution user
    * @param metadataSettings metadata settings
    * @param ssoServiceLocator sso service locator
    * @param ssoService sso service
    * @param ssoServiceManager sso service manager
    * @param sslConfigurationProvider SSL configuration provider
    * @param sidecarUrlService sidecar url service
    */
   public MetadataGeneratorImpl(
         @Nonnull LookupService lookupService,
         @Nonnull ConfigurationService configurationService,
         @Nonnull SsoSolutionUser ngcSolutionUser,
         @Nonnull MetadataSettings metadataSettings,
         @Nonnull SsoServiceLocator ssoServiceLocator,
         @Nonnull SsoService ssoService,
         @Nonnull SsoServiceManager ssoServiceManager,
         @Nonnull SSLConfigurationProvider sslConfigurationProvider,
         @Nonnull SidecarUrlService sidecarUrlService) {
      // Delegates with forceHttps on and the default SSO and SLO paths that are placed into each
      // generated SP configuration.
      this(
            lookupService,
            configurationService,
            ngcSolutionUser,
            metadataSettings,
            ssoServiceLocator,
            ssoService,
            ssoServiceManager,
            sslConfigurationProvider,
            sidecarUrlService,
            true, // forceHttps
            "/saml/websso/sso",
            "/saml/websso/slo"
      );
   }

    public MetadataGeneratorImpl(
         @Nonnull LookupService lookupService,
         @Nonnull ConfigurationService configurationService,
         @Nonnull SsoSolutionUser ngcSolutionUser,
         @Nonnull MetadataSettings metadataSettings,
         @Nonnull SsoServiceLocator ssoServiceLocator,
         @Nonnull SsoService ssoService,
         @Nonnull SsoServiceManager ssoServiceManager,
         @Nonnull SSLConfigurationProvider sslConfigurationProvider,
         @Nonnull SidecarUrlService sidecarUrlService,
         boolean forceHttps,
         @Nonnull String ssoUri,
         @Nonnull String sloUri
    ) {
       // The leading true only selects the private overload. Validate.notNull throws on a null
       // argument and otherwise returns it, so every reference is checked before any field is
       // assigned.
       this(
          true,
          Validate.notNull(lookupService, "lookupService is null"),
          Validate.notNull(configurationService, "configurationService is null"),
          Validate.notNull(ngcSolutionUser, "ngcSolutionUser is null"),
          Validate.notNull(metadataSettings, "metadataSettings is null"),
          Validate.notNull(ssoServiceLocator, "ssoServiceLocator is null"),
          Validate.notNull(ssoService, "ssoService is null"),
          Validate.notNull(ssoServiceManager, "ssoServiceManager is null"),
          Validate.notNull(sslConfigurationProvider, "sslConfigurationProvider is null"),
          Validate.notNull(sidecarUrlService, "sidecarUrlService is null"),
          forceHttps,
          Validate.notNull(ssoUri, "ssoUri is null"),
          Validate.notNull(sloUri, "sloUri is null")
      );
   }

   /**
    * Assigns fields without checks; the unused boolean exists only to give this overload a
    * parameter list distinct from the public one.
    */
   private MetadataGeneratorImpl(
         boolean dummyArg,
         LookupService lookupService,
         ConfigurationService configurationService,
         SsoSolutionUser ngcSolutionUser,
         MetadataSettings metadataSettings,
         SsoServiceLocator ssoServiceLocator,
         SsoService ssoService,
         SsoServiceManager ssoServiceManager,
         SSLConfigurationProvider sslConfigurationProvider,
         SidecarUrlService sidecarUrlService,
         boolean forceHttps,
         String ssoUri,
         String sloUri)
   {
      _lookupService = lookupService;
      _metadataSettings = metadataSettings;
      _ssoServiceLocator = ssoServiceLocator;
      _ssoService = ssoService;
      _ssoServiceManager = ssoServiceManager;
      _sidecarUrlService = sidecarUrlService;
      // The public constructors reject null here, so the default builder branch runs only if a
      // null provider reaches this overload.
      if (sslConfigurationProvider != null) {
         _sslConfigurationProvider = sslConfigurationProvider;
      } else {
         _sslConfigurationProvider = new SSLConfigurationProviderBuilder().build();
      }
      _forceHttps = forceHttps;
      _ssoUri = ssoUri;
      _sloUri = sloUri;
      _ngcSolutionUser = ngcSolutionUser;

      // Local development mode and disabled validation both make validateRequest accept any host;
      // validation stays on unless configured off.
      _isLocalDevelopmentMode = PropertyUtil.getBooleanProperty(configurationService, "local.development", false);
      _spMetadataValidationEnabled =
            PropertyUtil.getBooleanProperty(configurationService, "sso.serviceprovider.metadata.validation.enabled", true);
      String spAliasWhitelist = configurationService.getProperty("sso.serviceprovider.alias.whitelist");
      Set<String> allowedSpAliases = new HashSet<String>();
      // Example: the value " NodeA ,, nodeB " yields {nodea, nodeb}; blank entries are dropped and
      // case is folded so the lower-cased host comparison matches.
      if (StringUtils.isNotEmpty(spAliasWhitelist)) {
          // property is a comma-separated list of aliases
         for (String entry : spAliasWhitelist.split(",")) {
            String alias = entry.trim();  // trim whitespace
            if (alias.length() > 0) {
               allowedSpAliases.add(alias.toLowerCase());  // standardize
            }
         }
      }
      // A missing or empty property gives an empty set, so only the endpoint and address checks
      // remain.
      _allowedSpAliases = Collections.unmodifiableSet(allowedSpAliases);
   }


   @Override
   public String getSsoUri() {
      return _ssoUri;
   }

   @Override
   public String getSloUri() {
      return _sloUri;
   }

   @Override
   public String getSpAlias(HttpServletRequest request) {
      // Returns null when the request fails validation; getSPConfiguration then turns that null
      // into an IllegalArgumentException.
      return validateRequest(request) ? getSpAliasFromRequest(request) : null;
   }

   @Override
   public String getSpUrl(HttpServletRequest request) {
      return validateRequest(request) ? getSpUrlFromRequest(request) : null;
   }

   @Override
   public void processMetadata(ServletRequest request) throws ServletException {
      try {
         _logger.info("Processing WebSSO metadata");

         HttpServletRequest req = (HttpServletRequest) request;

         // Clearing first makes both the IdP and SP lookups below miss, so both configurations are
         // rebuilt and the SP metadata is imported into SSO again.
         if (isMetadataCleanupRequired(req)) {

            _logger.info("Clearing websso metadata.");
            _metadataSettings.clear();
         }

         // 1. Get IdP configuration; create if necessary
         getIDPConfiguration();

         // 2. Get SP configuration of the request; create if necessary
         String spAlias = getSpAlias(req);
         // Both values are null when the host is rejected; getSPConfiguration checks this before
         // touching the store.
         String spUrl = getSpUrl(req);
         getSPConfiguration(spAlias, spUrl);

         _logger.info("Processed WebSSO metadata");
      }
      catch (IllegalArgumentException ex) {
         _logger.error("Failed to process WebSSO metadata", ex);
         // Validation failures, including a rejected host, map to the localized SP validation
         // message rather than the generic metadata error.
         throw new ServletException(Util.getLocalizedString("websso.spValidationError"));
      }
      catch (Throwable ex) {
         // Any other failure, including the IdP lock timeout, is wrapped with its message
         // formatted into the localized metadata error text.
         _logger.error("Failed to process WebSSO metadata", ex);
         String errorMessage =
               String.format(Util.getLocalizedString("websso.metadataError"), ex.getMessage());
         throw new ServletException(errorMessage);
      }
   }

   @Override
   public void clearMetadata() {
      // Same reset as the query-string marker; the next processMetadata or getEntityId call
      // rebuilds the configurations it needs.
      _logger.info("Clearing websso metadata.");
      _metadataSettings.clear();
   }

   /**
    * Returns false for a null or empty query string, otherwise true when the reset marker appears
    * anywhere in it.
    */
   private boolean isMetadataCleanupRequired(HttpServletRequest request) {
      String queryString = request.getQueryString();
      if (StringUtils.isEmpty(queryString)) {
         return false;
      }
      return queryString.contains(MetadataGeneratorImpl.METADATA_QUERY_PARAM);
   }

   /**
    * Get sso admin service from solution service manager
    *
    * @return sso admin service
    *
    * @throws Exception on error
    */
   private synchronized SsoAdminService getSsoAdminService() throws Exception {
      // The method is synchronized on this, so concurrent first calls fetch the service only once;
      // later calls return the cached instance.
      if (_ssoAdminService != null) {
         return _ssoAdminService;
      }
      // Requested for the local SSO domain, passing null as the first argument.
      SsoAdminService ssoAdminService =
            _ssoServiceManager.getSolutionAdminService(null, SsoDomainHelper.getLocal());
      _ssoAdminService = ssoAdminService;
      return _ssoAdminService;
   }

   // get the IDP configuration from store,
   // if it is not found in store, create one
   // @return IDP configuration
   private IDPConfiguration getIDPConfiguration() throws Exception {
      // We need a lock for concurrency because unlike SPConfiguration
      // which are instantiated from HttpServletRequest data, there is
      // only one IdP configuration.
      if (_idpConfigurationLock.tryLock(30, TimeUnit.SECONDS)) {
         // Lookup and creation both run under the lock, so two threads that miss together do not
         // both fetch and add IdP metadata; a thread that waits more than 30 seconds fails instead
         // of blocking.
         try {
            // csp_ngc is the alias createIDPConfiguration passes when parsing the metadata, which
            // is how later calls find the stored entry.
            IDPConfiguration idpConfiguration =
                  _metadataSettings.getIDPConfiguration("csp_ngc");

            if (idpConfiguration == null) {
               idpConfiguration = createIDPConfiguration();
            }

            return idpConfiguration;
         } finally {
            _idpConfigurationLock.unlock();
         }
      }
      // Reached only when tryLock timed out; processMetadata turns the TimeoutException into a
      // ServletException.
      _logger.error("Time out processing IdP configuration metadata. " +
            "Failed to acquire IdP configuration lock after waiting for 30 seconds.");
      throw new TimeoutException("");
   }

   // get the SP configuration from store,
   // if it is not found in store, create one
   private synchronized SPConfiguration getSPConfiguration(String spAlias, String spUrl) throws Exception {
      // Null arrives here when validateRequest rejected the host. Because the method is
      // synchronized, lookup and creation are serialized, so a given alias is created and imported
      // only once.
      if (spAlias == null || spUrl == null) {
         throw new IllegalArgumentException(Util.getLocalizedString("websso.spValidationError"));
      }
      // get SP configuration from  metadata
      SPConfiguration spConfiguration = _metadataSettings.getSPConfiguration(spAlias);

      if (spConfiguration == null) {
         spConfiguration = createSPConfiguration(spAlias, spUrl);
      }

      return spConfiguration;
   }

   /*
    * Create IDP Configuration
    */
   private IDPConfiguration createIDPConfiguration() throws Exception {

      IDPConfiguration idpConfiguration = null;

      // Steps run in a fixed order: locate the WebSSO endpoint, fetch its metadata XML, parse it,
      // set clock tolerance, then store it; a failure at any step stores nothing.
      try {
         _logger.info("Creating an IDP configuration");

         // service provider federation
         SsoServicesFederation ssoFed = _ssoServiceLocator
               .getSsoServicesFederation(SsoDomainHelper.getLocal());

         // get metadata from sso configuration
         SsoServiceEndpoint metadataEndpoint = ssoFed.getWebSsoEndpointInfo();
         // The same endpoint supplies both the metadata URI and the trust store that the HTTP
         // client below is built with.
         URI metadataUri = metadataEndpoint.getUri();

         // create http client
         HttpClient httpClient =
               new SSLBuilder()
                     .sslConfigurationProvider(_sslConfigurationProvider)
                     .addTrustStore(metadataEndpoint.getTrustStore())
                     .buildHttpClientIgnoreErrors();

         // Create sidecar url with remote data
         URI sidecarUri = _sidecarUrlService.createSidecarUrl(
               metadataUri,
               SidecarUrlService.CertificateAuthority.VECS);

         // get metadata xml
         String metadata = httpClient.executeMethod(sidecarUri.toString(), null, null);

         // build IDP configuration from metadata xml
         idpConfiguration = WebssoUtil.getIDPConfigurationFromMetadata("csp_ngc", metadata);

         // The tolerance in seconds arrives as a long and is narrowed to int before it is set on
         // the configuration that is then stored.
         SsoDomain localDomain = SsoDomainHelper.getLocal();
         int clockToleranceInSeconds = (int)_ssoService.getClockToleranceSecs(localDomain);
         idpConfiguration.setClockTolerance(clockToleranceInSeconds);

         // register idp configuration to metadata settings
         _metadataSettings.addIDPConfiguration(idpConfiguration);

         // The whole store is described after each addition using the description helpers below.
         _logger.info("Added an IDP configuration to the metadata. All configs: " + buildIDPConfigurationsDesc(_metadataSettings.getAllIDPConfigurations()));

         return idpConfiguration;

      } catch (Exception ex) {
         // Logged and rethrown unchanged, so processMetadata still applies its own wrapping.
         _logger.error("Error when creating IDP metadata.", ex);
         throw ex;
      }
   }

   /**
    * Returns null for a null collection; otherwise each configuration becomes one line inside
    * brackets, e.g. [alias='a', ...\nalias='b', ...]. The length check works because only the
    * opening bracket precedes the first entry.
    */
   @Nullable
   private static String buildIDPConfigurationsDesc(Collection<IDPConfiguration> idpConfigs) {
      if (idpConfigs == null) {
         return null;
      }
      final StringBuilder sb = new StringBuilder(200).append('[');
      for (IDPConfiguration idpConfig : idpConfigs) {
         if (sb.length() > 1) {
            sb.append('\n');
         }
         sb.append("alias='").append(idpConfig.getAlias())
              .append("', entityID='").append(idpConfig.getEntityID())
              .append("', clockTolerance=").append(idpConfig.getClockTolerance())
              .append(", singleSignOnServices=").append(buildSingleSignOnServicesDesc(idpConfig.getSingleSignOnServices()))
              .append(", singleLogoutServices=").append(buildSingleLogoutServicesDesc(idpConfig.getSingleLogoutServices()))
            ;
      }
      sb.append(']');
      return sb.toString();
   }

   /**
    * Joins non-null locations with commas, e.g. [u1, u2]; null entries are skipped, an empty list
    * gives [], and a null list gives null, which StringBuilder appends as the text null.
    */
   private static String buildSingleSignOnServicesDesc(List<SingleSignOnService> ssoSvcs) {
      if (ssoSvcs == null) {
         return null;
      }
      final StringBuilder sb = new StringBuilder(70).append('[');
      for (SingleSignOnService ssoSvc : ssoSvcs) {
         if (ssoSvc == null) {
            continue;
         }
         if (sb.length() > 1) {
            sb.append(", ");
         }
         sb.append(ssoSvc.getLocation());
      }
      sb.append(']');
      return sb.toString();
   }

   /**
    * Same format as the single sign-on helper, applied to logout service locations.
    */
   private static String buildSingleLogoutServicesDesc(List<SingleLogoutService> sloServices) {
      if (sloServices == null) {
         return null;
      }
      final StringBuilder sb = new StringBuilder(70).append('[');
      for (SingleLogoutService sloSvc : sloServices) {
         if (sloSvc == null) {
            continue;
         }
         if (sb.length() > 1) {
            sb.append(", ");
         }
         sb.append(sloSvc.getLocation());
      }
      sb.append(']');
      return sb.toString();
   }

   //create sp configuration from url and cert
   private SPConfiguration createSPConfiguration(String spAlias, String spUrl) throws Exception {

      SPConfiguration spConfiguration = null;

      try {
         // The solution user's private key and certificate are passed into the SP configuration
         // that is then serialized and registered.
         PrivateKey ngcPrivateKey = _ngcSolutionUser.getPrivateKey();
         X509Certificate ngcSigningCert = _ngcSolutionUser.getCertificate();

         // 1. Create SP configuration from request parameter
         spConfiguration = WebssoUtil.createDefaultSPConfiguration(
            spAlias,
            spUrl,
            ngcSigningCert,
            ngcPrivateKey,
            _ssoUri,
            _sloUri);

         // 2. Register the ngc solution in SSO
         String metadata = WebssoUtil.getMetadataFromSPConfiguration(spConfiguration);

         // The full metadata XML is logged only at debug level.
         if (_logger.isDebugEnabled()) {
            _logger.debug("SP Metadata XML:\n"  + metadata);
         }

         // The import into SSO happens before the local store is updated, so if it throws nothing
         // is stored and the next request retries creation.
         ConfigurationManagementService metadataService =
               getSsoAdminService().getConfigurationManagementService();

         metadataService.importSAMLMetadata(metadata);

         // 3. Add spConfiguration to metadataSettings
         _metadataSettings.addSPConfiguration(spConfiguration);

         _logger.info("Added an SP configuration to the metadata. All configs: " + buildSPConfigurationsDesc(_metadataSettings.getAllSPConfigurations()));
      }
      catch (Exception ex) {
         // Logged and rethrown unchanged, so the caller's wrapping still applies.
         _logger.error("Error when registering ngc metadata.", ex);
         throw ex;
      }

      return spConfiguration;
   }

   /**
    * Same one-line-per-entry format as the IdP description, listing assertion consumer and logout
    * locations for each SP configuration.
    */
   @Nullable
   private static String buildSPConfigurationsDesc(Collection<SPConfiguration> spConfigs) {
      if (spConfigs == null) {
         return null;
      }
      final StringBuilder sb = new StringBuilder(200).append('[');
      for (SPConfiguration spConfig : spConfigs) {
         if (sb.length() > 1) {
            sb.append('\n');
         }
         sb.append("alias='").append(spConfig.getAlias())
              .append("', entityID='").append(spConfig.getEntityID())
              .append("', assertionConsumerServices=").append(buildAssertionConsumerServicesDesc(spConfig.getAssertionConsumerServices()))
              .append(", singleLogoutServices=").append(buildSingleLogoutServicesDesc(spConfig.getSingleLogoutServices()))
            ;
      }
      sb.append(']');
      return sb.toString();
   }

   private static String buildAssertionConsumerServicesDesc(List<AssertionConsumerService> acSvcs) {
      if (acSvcs == null) {
         return null;
      }
      final StringBuilder sb = new StringBuilder(70).append('[');
      for (AssertionConsumerService acSvc : acSvcs) {
         if (acSvc == null) {
            continue;
         }
         if (sb.length() > 1) {
            sb.append(", ");
         }
         sb.append(acSvc.getLocation());
         if (acSvc.isDefault()) {
            sb.append(" (default)");
         }
      }
      sb.append(']');
      return sb.toString();
   }

   // retrieve SP alias from request
   private String getSpAliasFromRequest(HttpServletRequest request) {
      // get it from server name and port
      return generateSpAlias(request.getServerName(), request.getServerPort());
   }

   /**
    * Example: host vc with port 9443 gives vc:9443; a port of zero or below leaves just the host,
    * so the alias also serves as the store key.
    */
   private String generateSpAlias(String host, int port) {
      String result = host;
      if (port > 0) {
         result += ":" + port;
      }
      return result;
   }

   // retrieve SP URL from request
   private String getSpUrlFromRequest(HttpServletRequest request) {
      // Scheme, host, port and context path come straight from the request; the scheme may be
      // overridden by forceHttps.
      return generateSpUrl(
            request.getScheme(),
            request.getServerName(),
            request.getServerPort(),
            request.getContextPath());
   }

   private String generateSpUrl(
         String scheme,
         String host,
         int port,
         String path) {

      String result;

      if (_forceHttps) {
         scheme = "https";
      }
      if ((port <= 0) || (port == 80) || (port == 443)) {
         result = scheme + "://" + host + path;
      } else {
         result = scheme + "://" + host + ":" + port + path;
      }

      _logger.info("SP url generated is " + result);

      return result;
   }

   /**
    * Verifies that the given request is from an authorized service provider.
    *
    * @param request web request
    * @return boolean based on whether request is authorized.
    */
   private boolean validateRequest(HttpServletRequest request) {
      // Checks run in order and the first match accepts: configuration bypass, whitelist,
      // registered client endpoint host, then local IP addresses.
      if (this._isLocalDevelopmentMode) {
         return true;
      }
      if (!this._spMetadataValidationEnabled) {
         return true;
      }

      // Lower-cased to match whitelist entries, which were lower-cased when read.
      final String host = request.getServerName().toLowerCase();
      if (this._allowedSpAliases.contains(host)) {
         return true;
      }

      // Each lookup runs only once; lookupClientEndpoint throws a RuntimeException when no
      // endpoint is found, and that exception escapes this method.
      this.lookupClientEndpoint();
      this.lookupLocalInetAddresses();

      if (this._clientEndpoint != null) {
         URI endpointUrl = this._clientEndpoint.getUrl();
         if (null != endpointUrl) {
            String endpointHost = endpointUrl.getHost();
            // Accepts when the request host equals the registered client endpoint's host, compared
            // case-insensitively.
            if (null != endpointHost && host.equals(endpointHost.toLowerCase())) {
               return true;
            }
         }
      }

      // Guava's isUriInetAddress accepts only IP literals in URI form, IPv6 in brackets, so a host
      // name that matched neither the whitelist nor the endpoint host is rejected here without any
      // DNS lookup.
      if (!InetAddresses.isUriInetAddress(host)) {
         _logger.warn(String.format(
               "The request made to %s did not pass validation, since the host %s is invalid. " +
               "Check that the request URL is correct and in FQDN format, or the hostname matches a local address, or is a whitelisted service provider alias.",
               request.getRequestURL().toString(),
               host
               ));
         return false;  // invalid if we can't figure it out beyond here.
      }

      boolean result = false;
      InetAddress hostInetAddress = null;
      try {
         hostInetAddress = InetAddress.getByName(host);
         result = this._localAddresses.contains(hostInetAddress);
      } catch (UnknownHostException|SecurityException exception) {
         // we've tried our best
         _logger.error("A request could not be validated.", exception);
      }

      // Logged for any rejection at this stage, including a parse failure where hostInetAddress is
      // still null.
      if (!result) {
         _logger.warn(String.format(
               "The request made to %s with host InetAddress: (%s) did not pass validation. " +
               "Check that the request URL is correct and in FQDN format, or the hostname matches a local address, or is a whitelisted service provider alias.",
               request.getRequestURL().toString(),
               hostInetAddress
               ));
     }
     return result;

   }

   /**
    * Double-checked: the volatile read skips locking once set, and the second check under
    * synchronized(this) keeps concurrent callers from repeating the lookup.
    */
   private void lookupClientEndpoint() {
      if (this._clientEndpoint != null) {
         return;
      }
      synchronized(this) {
         // double-check just in case
         if (this._clientEndpoint != null) {
            return;
         }
         // Filters by local node, client service type and endpoint type; the loops below recheck
         // node id and endpoint type on each returned registration.
         ServiceRegistration.Filter filter = new ServiceRegistration.Filter();
         String localNodeId = this._lookupService.getLocalHostNodeId();
         filter.setNodeId(localNodeId);
         filter.setServiceType(LookupUtil.H5C);
         filter.setEndpointType(new ServiceRegistration.EndpointType("", MetadataGeneratorImpl.ENDPOINT_TYPE_CLIENT));
         ServiceRegistration.Info[] serviceRegistrationInfos = this._lookupService.getServiceRegistrationInfos(filter);

         // The break leaves only the inner loop, so when several registrations match, the last
         // matching one is kept.
         for (ServiceRegistration.Info info: serviceRegistrationInfos) {
            if (localNodeId.equals(info.getNodeId())) {
               for (ServiceRegistration.Endpoint endpoint: info.getServiceEndpoints()) {
                  ServiceRegistration.EndpointType type = endpoint.getEndpointType();
                  if (type != null && MetadataGeneratorImpl.ENDPOINT_TYPE_CLIENT.equals(type.getType())) {
                     this._clientEndpoint = endpoint;
                     break;
                  }
               }
            }
         }
         // Throwing leaves the field null, so the next validation attempts the lookup again.
         if (this._clientEndpoint == null) {
            throw new RuntimeException("Client endpoint data could not be retrieved.");
         }
      }
   }

   /**
    * Uses the same double-checked pattern as lookupClientEndpoint, but never throws.
    */
   private void lookupLocalInetAddresses() {
      if (this._localAddresses != null) {
         return;
      }
      synchronized(this) {
         // double-check just in case
         if (this._localAddresses != null) {
             return;
         }
         Set<InetAddress> result = new HashSet<InetAddress>();

         try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
               NetworkInterface iface = interfaces.nextElement();
               // Loopback interfaces are skipped, so loopback addresses never validate a request.
               if (!iface.isLoopback()) {
                  Enumeration<InetAddress> inetAddresses = iface.getInetAddresses();
                  while (inetAddresses.hasMoreElements()) {
                     result.add(inetAddresses.nextElement());
                  }
               }
            }
         } catch (Exception exception) {
            // On failure the addresses gathered so far, possibly none, are still cached below and
            // never reloaded.
            _logger.error("Failed to get network interface data.", exception);
         }
         this._localAddresses = Collections.unmodifiableSet(result);
      }
   }

   /**
    * @see com.vmware.vsphere.client.security.websso.MetadataGenerator#getEntityId(javax.servlet.ServletRequest)
    */
   @Override
   public String getEntityId(ServletRequest request) throws Exception {
      // Uses the same validation and lookup-or-create path as processMetadata but skips the IdP
      // step and reset; a rejected host throws IllegalArgumentException directly instead of a
      // ServletException.
      HttpServletRequest req = (HttpServletRequest) request;
      String spAlias = getSpAlias(req);
      String spUrl = getSpUrl(req);
      SPConfiguration spconfig = getSPConfiguration(spAlias, spUrl);
      return spconfig.getEntityID();
   }
}
