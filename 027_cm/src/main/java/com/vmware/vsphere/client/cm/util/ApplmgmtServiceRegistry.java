package com.vmware.vsphere.client.cm.util;

import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vise.security.UserSessionListener;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.cloudvm.CloudVmService;
import com.vmware.vise.vim.cloudvm.CloudVmServiceManager;
import com.vmware.vise.vim.lookup.UserSpecificLsFactory;
import com.vmware.vise.vim.security.sso.SsoServiceManager;
import com.vmware.vise.vim.vapi.VapiConnectionManager;
import com.vmware.vise.vim.vapi.VapiConnectionManagerRegistry;
import com.vmware.vsphere.client.cm.applmgmt.VapiBackedCloudVmService;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides access to the applmgmt service URL for the Authentication Framework servers and
 * constructs instances of the {@link CloudVmService}.
 * 
 * This class maps SSO server managed objects with the related applmgmt endpoints URLs for each
 * user session.
 */
public class ApplmgmtServiceRegistry implements UserSessionListener {
   private static final String APPLMGMT_SERVICE_URL_FORMAT = "https://%s/applmgmt/RPC2";
   private static final String APPLMGMT_ENDPOINT_URL_CACHE_KEY = "applmgmtEndpointUrlCache";
   private static final String APPLMGMT_LS_PRODUCT_ID = "com.vmware.applmgmt";
   private static final String APPLMGMT_LS_TYPE_ID = "applmgmt";
   private static final String APPLMGMT_LS_ENDPOINT_TYPE_ID = "com.vmware.applmgmt";

   private static final Log _logger = LogFactory.getLog(ApplmgmtServiceRegistry.class);

   private final UserSpecificLsFactory _lsFactory;
   private final SsoServiceManager _ssoServiceManager;
   private final VapiConnectionManagerRegistry<String> _applmgmtVapiConnectionRegistry;
   private final CloudVmServiceManager _cvsManager;

   /**
    * Creates applmgmt registry.
    */
   public ApplmgmtServiceRegistry(UserSpecificLsFactory lsFactory, SsoServiceManager ssoServiceManager,
         VapiConnectionManagerRegistry<String> applmgmtVapiConnectionRegistry, CloudVmServiceManager cvsManager) {
      _lsFactory = lsFactory;
      _ssoServiceManager = ssoServiceManager;
      _applmgmtVapiConnectionRegistry = applmgmtVapiConnectionRegistry;
      _cvsManager = cvsManager;
   }

   @Override
   public void sessionStarted(HttpSessionEvent event, Locale locale) throws Exception {
      // no-op, data is populated lazily
   }

   @SuppressWarnings("unchecked")
   @Override
   public void sessionEnded(HttpSessionEvent event) throws Exception {
      // Removes the map from the session, then clears it so any code still holding a reference
      // sees it empty.
      Map<String, InternalServiceInfo> cache = (Map<String, InternalServiceInfo>) SessionUtil
            .removeData(APPLMGMT_ENDPOINT_URL_CACHE_KEY, event.getSession());

      if (!MapUtils.isEmpty(cache)) {
         cache.clear();
      }
   }

   /**
    * Gets the {@link CloudVmService} instance bind to the given server.
    * 
    * @return
    *       the service which could handle the requests for the given server.
    */
   public CloudVmService getCloudVmService(String serverName) {
      Validate.notNull(serverName, "Attempting to get applmgmt for a null server");

      // Check vAPI first
      VapiConnectionManager vapiConnMgr = _applmgmtVapiConnectionRegistry
            .getConnectionManager(serverName);

      // A registered vAPI connection manager takes precedence. The lookup-service URL is used only
      // when the server has none.
      if (vapiConnMgr != null) {
         return new VapiBackedCloudVmService(vapiConnMgr);
      }

      // Fall back to the applmgmt endpoint registered in the lookup service.
      URL applmgmtServiceUrl = getRelatedApplmgmtServiceUrl(serverName);
      // Null when the server is not in this session's map, has no applmgmt registration, or no URL
      // could be built for it.
      if (applmgmtServiceUrl == null) {
         return null;
      }

      CloudVmService service = _cvsManager.getService(applmgmtServiceUrl);
      return service;
   }

   // Bound applmgmt service url lookup
   private URL getRelatedApplmgmtServiceUrl(String serverName) {
      assert (!StringUtil.isNullOrEmpty(serverName));

      // Per-session map keyed by lower-cased host name. A key with a null value means a known
      // server without an endpoint; containsKey separates that from a name not fetched yet.
      @SuppressWarnings("unchecked")
      Map<String, URL> cache = (Map<String, URL>) SessionUtil.getData(APPLMGMT_ENDPOINT_URL_CACHE_KEY);

      // The keys were lower-cased the same way when the map was built, so lookups ignore case.
      String hostnameKey = serverName.toLowerCase();
      if (!MapUtils.isEmpty(cache) && cache.containsKey(hostnameKey)) {
         return cache.get(hostnameKey);
      }

      // After the map is filled it is never refreshed for the session. A name missing from it
      // takes this path and gets null.
      return getRelatedApplmgmtServiceUrlSynchronized(hostnameKey);
   }

   /**
    * Synchronized on the registry, so lookups are serialized across all sessions. The map is read
    * again because another thread of the same session may have filled it while this one waited.
    */
   private synchronized URL getRelatedApplmgmtServiceUrlSynchronized(String serverName) {
      // Another thread could have acquired the lock first and attempted to forward
      // populate the cache. So, securing against data change at that sessionScopeData.
      @SuppressWarnings("unchecked")
      Map<String, URL> cache = (Map<String, URL>) SessionUtil.getData(APPLMGMT_ENDPOINT_URL_CACHE_KEY);

      // Only an absent or empty map triggers the lookup-service query. If no servers or endpoints
      // are found, the empty result makes later calls query again.
      if (MapUtils.isEmpty(cache)) {
         cache = retrieveApplmgmtEndpointUrls();

         // Data is not available for this session yet.
         SessionUtil.setData(APPLMGMT_ENDPOINT_URL_CACHE_KEY, cache);
      }

      return cache.get(serverName);
   }

   private Map<String, URL> retrieveApplmgmtEndpointUrls() {
      Map<String, URL> result = new HashMap<String, URL>();

      Collection<InternalServerInfo> servers = CmUtil.getServers(_ssoServiceManager);

      for (InternalServerInfo server : servers) {
         // Initialize means no related endpoint.
         result.put(server.getHostname().toLowerCase(), null);
      }

      // Building the lookup service query
      ServiceRegistration.Filter filterCriteria = new ServiceRegistration.Filter();

      ServiceRegistration.ServiceType serviceType = new ServiceRegistration.ServiceType();
      serviceType.setProduct(APPLMGMT_LS_PRODUCT_ID);
      serviceType.setType(APPLMGMT_LS_TYPE_ID);

      ServiceRegistration.EndpointType endpointType = new ServiceRegistration.EndpointType();
      endpointType.setProtocol("http");
      endpointType.setType(APPLMGMT_LS_ENDPOINT_TYPE_ID);

      filterCriteria.setServiceType(serviceType);
      filterCriteria.setEndpointType(endpointType);

      ServiceRegistration.Info[] applmgmtServices = _lsFactory
            .getLookupService().getServiceRegistrationInfos(filterCriteria);

      if (applmgmtServices != null) {
         for (ServiceRegistration.Info applmgmtService : applmgmtServices) {
            // Only the first endpoint of each registration is used.
            ServiceRegistration.Endpoint endpoint = applmgmtService.getServiceEndpoints()[0];

            URI endpointUri = endpoint.getUrl();
            // URI.getHost keeps the brackets of an IPv6 literal, for example "[::1]". Stripping
            // them makes the key match the bracketless server host name.
            String hostName = endpointUri.getHost().toLowerCase().replaceAll("[\\]\\[]", "");
            try {
               // A registered endpoint replaces the null seed. It may also add hosts that are not
               // in the server list.
               result.put(hostName, endpointUri.toURL());
            } catch (MalformedURLException e) {
               _logger.error("Invalid applmgmgt endpoint URI retrieved for host" + hostName, e);
               // We'll try with a default constructed URL and may be we'll get luck
               result.put(hostName, buildApplmgmtUrl(hostName));
            }
         }
      }

      return result;
   }

   private URL buildApplmgmtUrl(String serverName) {
      try {
         return new URL(String.format(APPLMGMT_SERVICE_URL_FORMAT, serverName));
      } catch (MalformedURLException e) {
         _logger.error("Failed to build URL for server " + serverName, e);
      }

      // A null here is stored in the map like a server with no endpoint.
      return null;
   }
}
