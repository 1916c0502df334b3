/*
 * Answers property queries on the vSphere client instance: the SSO admin server reference, service
 * references built from (service ID, server GUID) pairs, the two authorization flags, Active
 * Directory info, SSO domain-controller nodes and the vCenter the session is logged into. Each
 * annotated getter works on its own and shares only the injected services held in final fields, so
 * there is no mutable state between calls. getVsphereServices relies on the private
 * getVcHostnamesByGuid to turn GUIDs from the user session into hostnames before building
 * references. Errors from the admin server data query are logged and end in a null result instead
 * of an exception.
 */
package com.vmware.vsphere.client.cm.impl;

import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vcenter.apigw.api.sso.SsoServiceLocator;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vise.util.Pair;
import com.vmware.vise.vim.lookup.LookupService;
import com.vmware.vise.vim.lookup.LookupUtil;
import com.vmware.vise.vim.security.sso.SsoServiceManager;
import com.vmware.vsphere.client.cm.InfrastructureNodeInfo;
import com.vmware.vsphere.client.cm.util.CmAuthorizationService;
import com.vmware.vsphere.client.cm.util.CmReferenceUtil;
import com.vmware.vsphere.client.cm.util.CmUtil;
import com.vmware.vsphere.client.cm.util.InternalServerInfo;
import com.vmware.vsphere.client.cm.util.ServerPropertyValueExtractor;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides values for object reference properties on the vSphere core client -
 * vc instance, etc.
 */
public class ObjectReferencePropertyProvider implements PropertyProviderBean {
   private static final Log _logger = LogFactory.getLog(ObjectReferencePropertyProvider.class);

   private final DataService _dataService;
   private final SsoServiceLocator _ssoServiceLocator;
   private final SsoServiceManager _ssoServiceManager;
   private final CmAuthorizationService _cmAuthorizationService;
   private final ServerPropertyValueExtractor _serverPropertyValueExtractor;
   private final UserSessionService _usService;
   private final LookupService _lookupService;

   /**
    * Stores the collaborators without checking them, so a missing one only shows up when a getter
    * that uses it runs.
    */
   public ObjectReferencePropertyProvider(DataService dataService, SsoServiceLocator ssoServiceLocator,
         CmAuthorizationService cmAuthorizationService, UserSessionService usService, ServerPropertyValueExtractor ext,
         SsoServiceManager ssoServiceManager, LookupService lookupService) {
      _lookupService = lookupService;
      _dataService = dataService;
      _ssoServiceLocator = ssoServiceLocator;
      _cmAuthorizationService = cmAuthorizationService;
      _usService = usService;
      _serverPropertyValueExtractor = ext;
      _ssoServiceManager = ssoServiceManager;
   }

   /**
    * Returns the reference of the server hosting the SSO admin service, or
    * null if no such server is found.
    */
   @ModelMetadata(type = "vsphere:vSphereClientInstance", property = "vsphere:adminServer")
   public URI getAdminServer(URI clientInstance) throws Exception {
      // The admin service host comes from the local SSO domain's federation endpoint, and that
      // host name is then matched exactly against the hostname property of cm:Server objects to
      // find the server that runs it.
      SsoDomain localDomain = SsoDomainHelper.getLocal();
      URI adminServiceUri = _ssoServiceLocator.getSsoServicesFederation(localDomain).getAdminSvcEndpointInfo()
            .getOriginalUri();
      String ssoHostName = adminServiceUri.getHost();

      PropertyConstraint magicalConstraint = QueryUtil.createPropertyConstraint("cm:Server", "hostname",
            Comparator.EQUALS, ssoHostName);
      QuerySpec query = QueryUtil.buildQuerySpec(magicalConstraint, new String[] { "cm.service.getAdminServer" });
      ResultSet result = null;
      // Exceptions from the query are logged and swallowed, so the method falls through to the
      // null return.
      try {
         result = QueryUtil.getData(_dataService, query);
      } catch (Exception e) {
         _logger.error(e.getMessage(), e);
      }

      // An error carried in the result set is logged, but any items it also holds are still used.
      if (result != null && result.error != null) {
         _logger.error(result.error.getMessage(), result.error);
      }

      if (result != null && !ArrayUtils.isEmpty(result.items)) {
         // Only the first item is taken; if several servers matched the host name, the others are
         // ignored.
         URI scaURI = (URI) result.items[0].resourceObject;
         return scaURI;
      }

      _logger.info("SSO Admin Server was not found!");
      return null;
   }

   /**
    * Returns references of services we know about.
    */
   @ModelMetadata(type = "vsphere:vSphereClientInstance", property = "vsphere:serviceList")
   public URI[] getVsphereServices(URI clientInstance, Object[] serviceIdsByServerGuids) throws Exception {
      // Empty input or an unauthorized user yields an empty array, never null.
      if (ArrayUtils.isEmpty(serviceIdsByServerGuids) || !_cmAuthorizationService.isCurrentUserAuthorized()) {
         return new URI[0];
      }

      // The output is parallel to the input: result[i] is the reference built from pair i.
      URI[] result = new URI[serviceIdsByServerGuids.length];
      Map<String, String> hostnamesByGuid = getVcHostnamesByGuid();
      for (int i = 0; i < serviceIdsByServerGuids.length; i++) {
         // Each element must be a Pair whose first value is the service ID and second the server
         // GUID; any other element type fails the cast.
         @SuppressWarnings("unchecked")
         Pair<String, String> serviceIdByServerGuid = (Pair<String, String>) serviceIdsByServerGuids[i];
         // Validate.isTrue throws IllegalArgumentException on an empty ID or GUID, which aborts
         // the whole call and no partial array is returned.
         Validate.isTrue(StringUtils.isNotEmpty(serviceIdByServerGuid.first), "Empty service ID in service URI.");
         Validate.isTrue(StringUtils.isNotEmpty(serviceIdByServerGuid.second), "Empty server guid in service URI.");

         String serviceId = serviceIdByServerGuid.first;
         // The lookup ignores case; a GUID not in the session gives a null hostname, which is
         // passed on to the reference builder as is.
         String hostname = hostnamesByGuid.get(serviceIdByServerGuid.second);

         // "applmgmt" is matched ignoring case and maps to the server reference itself, e.g.
         // ("APPLMGMT", guid) gives the reference of the server with that GUID's hostname, while
         // any other ID gives a service reference on that host.
         if ("applmgmt".equalsIgnoreCase(serviceId)) {
            result[i] = CmReferenceUtil.getServerReference(hostname);
         } else {
            result[i] = CmReferenceUtil.getServiceReference(serviceId, hostname);
         }
      }
      return result;
   }

   /**
    * Returns whether the user is authorized to perform operations on the CM
    * data.
    */
   @ModelMetadata(type = "vsphere:vSphereClientInstance", property = "vsphere:isSysAdminPrivilegeGranted")
   public Boolean getIsSysAdminPrivilegeGranted(URI clientInstance) {
      return _cmAuthorizationService.isCurrentUserAuthorized();
   }

   /**
    * Returns whether the user is member of group which has privilege to
    * initialize CA.
    */
   @ModelMetadata(type = "vsphere:vSphereClientInstance", property = "vsphere:isCaAdminPrivilegeGranted")
   public Boolean getIsCaAdminPrivilegeGranted(URI clientInstance) {
      return _cmAuthorizationService.isCaAdminsUser();
   }

   /**
    * Returns the Active Directory information from the SSO server.
    */
   @ModelMetadata(type = "vsphere:vSphereClientInstance", property = "vsphere:activeDirectoryInfo")
   public Object getActiveDirectoryInfo(URI clientInstance, InfrastructureNodeInfo serverInfo) {
      // The extractor's result is indexed first by property and then by server, as the issue
      // adapter's reads show, so [0] is the activeDirectoryInfo row for the single server passed
      // in, returned as a one-element array.
      InternalServerInfo internalServerInfo = new InternalServerInfo(serverInfo.getHostname(),
            serverInfo.getDomainController());
      return _serverPropertyValueExtractor.getValues(new InternalServerInfo[] { internalServerInfo },
            new String[] { "activeDirectoryInfo" })[0];
   }

   /**
    * Returns a collection with all SSO nodes in the system
    */
   @ModelMetadata(type = "vsphere:vSphereClientInstance", property = "vsphere:infrastructureNodes")
   public Collection<InfrastructureNodeInfo> getSsoNodes(URI clientInstance) throws Exception {
      Collection<InfrastructureNodeInfo> ssoServers = new ArrayList<InfrastructureNodeInfo>();
      Collection<InternalServerInfo> servers = CmUtil.getServers(_ssoServiceManager);
      Iterator<InternalServerInfo> iterator = servers.iterator();
      while (iterator.hasNext()) {
         InternalServerInfo serverInfo = iterator.next();
         // Only domain controllers are kept; the encoded hostname is set to the plain hostname,
         // with no encoding done here.
         if (serverInfo.isDomainController()) {
            InfrastructureNodeInfo server = new InfrastructureNodeInfo();
            server.setHostname(serverInfo.getHostname());
            server.setDomainController(serverInfo.isDomainController());
            server.setEncodedHostname(serverInfo.getHostname());
            ssoServers.add(server);
         }
      }

      return ssoServers;

   }

   /**
    * Returns the VC (hostname) to which the user is logged in.
    * @throws Exception 
    */
   @ModelMetadata(type = "vsphere:vSphereClientInstance", property = "vsphere:loggedInVCenter")
   public Map<String, String> getLoggedInVCenter(URI clientInstance) throws Exception {
      String hostId = _lookupService.getLocalHostId();
      String nodeId = _lookupService.getLocalHostNodeId();
      Map<String, String> vcenterInfo = new HashMap<String, String>();

      // A missing local host ID gives null, not an empty map.
      if (hostId == null) {
         return null;
      }

      // The filter selects "sca" registrations of product com.vmware.cis in the local SSO domain
      // only.
      ServiceRegistration.ServiceType scaType = new ServiceRegistration.ServiceType();
      scaType.setProduct("com.vmware.cis");
      scaType.setType("sca");
      ServiceRegistration.Filter filter = new ServiceRegistration.Filter();
      filter.setSearchAllSsoDomains(false);
      filter.setServiceType(scaType);
      ServiceRegistration.Info[] vcServiceInfos = null;
      vcServiceInfos = _lookupService.getServiceRegistrationInfos(filter);
      if (vcServiceInfos != null) {
         for (ServiceRegistration.Info info : vcServiceInfos) {
            String serviceHostId = LookupUtil.getServiceHostId(info);
            // The first registration on the local host wins: the host of its first endpoint
            // becomes "name", and "nodeId" is added even when that endpoint is null.
            if (hostId.equals(serviceHostId)) {
               if (info.serviceEndpoints[0] != null) {
                  vcenterInfo.put("name", info.serviceEndpoints[0].getUrl().getHost());
               }
               vcenterInfo.put("nodeId", nodeId);
               return vcenterInfo;
            }
         }
      }
      // No sca registration on the local host also gives null.
      return null;
   }

   /**
    * Builds a GUID-to-name map from the session's servers; CASE_INSENSITIVE_ORDER makes GUID
    * lookups ignore case, and for a repeated GUID the last server's name wins.
    */
   private Map<String, String> getVcHostnamesByGuid() {
      ServerInfo[] serverInfos = _usService.getUserSession().serversInfo;
      Map<String, String> result = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

      for (ServerInfo si : serverInfos) {
         result.put(si.serviceGuid, si.name);
      }
      return result;
   }
}
