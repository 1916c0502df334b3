/*
 * Builds a PbmService for one VC by creating a VMOMI client and wrapping it in PbmServiceImpl
 * together with the query executor and the VC GUID. The client's TLS trust comes from the keystore
 * when the VC belongs to a startup linked VC group, and otherwise from the VC's own thumbprint.
 * Requests carry the VC session cookie and pass through result and invocation interceptors. The
 * endpoint is resolved by lookupSpbmURI: it first tries the lookup service's SMS registration on
 * the VC's node, then falls back to the location lookup, and always ends by wrapping the result in
 * a sidecar URL validated by the VC thumbprint. Collaborators arrive through setters and must be
 * set before getService is called.
 */
package com.vmware.vsphere.client.spbm.impl;

import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.lookup.fault.ServiceFault;
import com.vmware.vim.binding.pbm.version.internal.versions;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.mks.util.SslThumbprintVerifier;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vmomi.request.DelegatingRequestContextProvider;
import com.vmware.vise.vim.commons.vmomi.request.ManagedObjectContextHandler;
import com.vmware.vise.vim.commons.vmomi.request.OpIdContextHandler;
import com.vmware.vise.vim.commons.vmomi.response.ResultInterceptorImpl;
import com.vmware.vise.vim.lookup.LookupService;
import com.vmware.vise.vim.lookup.LookupUtil;
import com.vmware.vsphere.client.context.VcSessionCookieContextProvider;
import com.vmware.vsphere.client.spbm.LocationLookupException;
import com.vmware.vsphere.client.spbm.PbmService;
import com.vmware.vsphere.client.spbm.PbmServiceFactory;
import com.vmware.vsphere.client.spbm.PbmServiceLocationLookup;

import java.net.URI;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link PbmService} factory implementation.
 * Creates a VLSI client for the VC specified as method argument.
 */
public class PbmServiceFactoryImpl implements PbmServiceFactory {

   private static final Log _logger = LogFactory
         .getLog(PbmServiceFactoryImpl.class);

   private Class<?> _versionClass;

   /**
    * Fallback resolver, used whenever the lookup-service path yields no PBM endpoint.
    */
   private PbmServiceLocationLookup _locationLookup;

   private ThreadPoolExecutor _threadPoolExecutor;

   /**
    * Optional; when null, every client verifies the VC thumbprint instead of using a trust store.
    */
   private KeystoreService _keystoreService;

   /**
    * Only consulted for VCs that belong to a startup linked VC group.
    */
   private LookupService _lookupService;
   private SidecarUrlService _sidecarUrlService;

   private QueryExecutor _queryExecutor;

   public void setVersionClass(Class<?> versionClass) {
      this._versionClass = versionClass;
   }

   public void setLocationLookup(PbmServiceLocationLookup locationLookup) {
      this._locationLookup = locationLookup;
   }

   public void setThreadPoolExecutor(ThreadPoolExecutor executor) {
      this._threadPoolExecutor = executor;
   }
   public void setKeystoreService(KeystoreService keystoreService) {
      this._keystoreService = keystoreService;
   }

   public void setLookupService(LookupService lookupService) {
      this._lookupService = lookupService;
   }

   public void setSidecarUrlService(SidecarUrlService sidecarUrlService) {
      this._sidecarUrlService = sidecarUrlService;
   }

   public void setQueryExecutor(QueryExecutor queryExecutor) {
      this._queryExecutor = queryExecutor;
   }

   /**
    * Each call builds a fresh Client and service and caches nothing here, so logout on the
    * returned service is what shuts this client down. A LocationLookupException from endpoint
    * resolution propagates unchanged.
    */
   @Override
   public PbmService getService(VcService vcService)
         throws LocationLookupException {
      PbmServiceImpl pbmService = null;
      Client client = createVlsiClient(vcService);
      pbmService = new PbmServiceImpl(_queryExecutor, client, vcService.getServiceGuid());
      return pbmService;
   }

   private Client createVlsiClient(VcService vcService)  throws LocationLookupException {
      Client client = null;
      HttpConfiguration httpConfiguration = new HttpConfigurationImpl();
      // Keystore trust needs both a configured keystore and membership in a startup group; every
      // other VC, including all VCs when no keystore is set, gets the thumbprint check.
      if (_keystoreService != null && isVcFromStartupLinkedVcGroup(vcService.getServiceGuid())) {
         httpConfiguration.setTrustStore(_keystoreService.getKeyStore());
      } else {
         SslThumbprintVerifier sslThumbprintVerifier = new SslThumbprintVerifier();
         sslThumbprintVerifier.setThumbprint(vcService.getThumbprint());
         httpConfiguration.setThumbprintVerifier(sslThumbprintVerifier);
      }
      HttpClientConfiguration httpClientConfiguration = HttpClientConfiguration.Factory.newInstance();
      httpClientConfiguration.setExecutor(_threadPoolExecutor);
      httpClientConfiguration.setHttpConfiguration(httpConfiguration);

      // The cookie handler and the op-id handler are combined into one request context provider,
      // so PBM calls are sent with the cookie taken from this VC's current connection.
      String sessionCookie = vcService.getConnectionInfo().getSessionCookie();
      VcSessionCookieContextProvider cookieProvider = new VcSessionCookieContextProvider(sessionCookie);
      DelegatingRequestContextProvider contextProvider = new DelegatingRequestContextProvider(
              new ManagedObjectContextHandler[] {
                      cookieProvider,
                      new OpIdContextHandler()});
      httpClientConfiguration.setRequestContextProvider(contextProvider);

      httpClientConfiguration.setResultInterceptor(new ResultInterceptorImpl());
      // The interceptor is given the VC GUID, tying each invocation on this client to the VC it
      // was built for.
      httpClientConfiguration.setInvocationInterceptor(new PbmInvocationInterceptor(vcService.getServiceGuid()));

      // The URI is resolved last, after all configuration is in place; the client is bound to the
      // newest PBM version constant.
      client = Client.Factory.createClient(lookupSpbmURI(vcService), versions.PBM_VERSION_NEWEST, httpClientConfiguration);
      return client;
   }

   /**
    * Returns true only when the registry exists, its startup group array is non-null, and at least
    * one group resolves the GUID to a VC service. A missing registry or a null array gives false
    * instead of an error.
    */
   private static boolean isVcFromStartupLinkedVcGroup(String vcServiceGuid) {
      LinkedVcGroupRegistry linkedVcGroupRegistry =
            VimSessionUtil.getLinkedVcGroupRegistry();
      if (linkedVcGroupRegistry == null) {
         return false;
      }
      LinkedVcGroup[] startupGroups = linkedVcGroupRegistry.getUtils()
            .getStartupLinkedVcGroups();
      if (startupGroups == null) {
         return false;
      }
      for (LinkedVcGroup vcGroup : startupGroups) {
         if (vcGroup.getVcService(vcServiceGuid) != null) {
            return true;
         }
      }
      return false;
   }

   /**
    * Tries the lookup service first and falls back to the manual lookup, so a PBM URI is always
    * produced unless the fallback throws. Lookup faults are logged and swallowed so that the
    * fallback still runs.
    */
   private URI lookupSpbmURI(VcService vcService) throws LocationLookupException {
      URI pbmUri = null;

      if (isVcFromStartupLinkedVcGroup(vcService.getServiceGuid())) {
         try {
            ServiceRegistration.Info vcServiceInfo = this._lookupService.find(vcService.getServiceGuid());
            ServiceRegistration.Filter filter = new ServiceRegistration.Filter();
            filter.setServiceType(LookupUtil.SMS);
            // The search is narrowed to SMS registrations on the same node as the VC and spans all
            // SSO domains.
            filter.setNodeId(vcServiceInfo.getNodeId());
            filter.setSearchAllSsoDomains(true);
            ServiceRegistration.Info[] infos = this._lookupService.getServiceRegistrationInfos(filter);
            if (infos != null && infos.length > 0) {
               // Only the first registration is used, even when several match; a registration
               // without a PBM endpoint leaves pbmUri null.
               ServiceRegistration.Info info = infos[0];
               ServiceRegistration.Endpoint endpoint = LookupUtil.getEndpoint(info, "com.vmware.vim.pbm");
               if (endpoint != null) {
                  pbmUri = endpoint.getUrl();
                  _logger.info(
                          String.format("SPBM endpoint for linked group: " +
                                     "URI is '%s'; " +
                                     "nodeId is '%s', " +
                                     "VC GUID is '%s';",
                          pbmUri,
                          vcServiceInfo.getNodeId(),
                          vcService.getServiceGuid()));
               }
            }
         } catch (InvalidArgument | SecurityError | ServiceFault e) {
            _logger.error(e);
         }
      }

      // Reached with null when the VC is outside the startup groups, no registration or endpoint
      // was found, or a lookup fault was caught.
      if (pbmUri == null) {
         pbmUri = this._locationLookup.getPbmServiceLocation(vcService);
      }

      // Whichever branch supplied pbmUri, the caller always gets the sidecar URL built from it and
      // the VC thumbprint, never the raw endpoint.
      URI sidecarUri =
            this._sidecarUrlService.createSidecarUrlValidatedByThumbprint(
                  pbmUri, vcService.getThumbprint());
      _logger.info(String.format("Sidecar URI for SPBM endpoint is '%s'", sidecarUri));
      return sidecarUri;
   }

}
