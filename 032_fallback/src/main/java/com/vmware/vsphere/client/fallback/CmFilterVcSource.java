/*
 * Supplies the vCenter server list for login by querying Component Manager and narrowing the
 * result for mixed-mode deployments. getVcs fetches the vcenterserver and cs.inventory services
 * and wraps each VC service. It can refresh versions through the VcVersionRetriever, then drops
 * VCs newer than 6.0.0 and records them in the HTTP session as compatibility errors. It keeps only
 * the inventory services on the surviving VC hosts and puts peers and endpoints onto 6.0.0 VCs.
 * Finally it collapses all 6.0.0 VCs into one entry placed first. Calling getVcs also raises a
 * static flag that UserSessionServiceAdapter reads to gate user sessions.
 */
package com.vmware.vsphere.client.fallback;

import com.vmware.cis.cm.common.EndpointUtil;
import com.vmware.vim.binding.cis.cm.SearchCriteria;
import com.vmware.vim.binding.cis.cm.ServiceInfo;
import com.vmware.vim.binding.cis.cm.fault.ComponentManagerFault;
import com.vmware.vim.binding.impl.cis.cm.SearchCriteriaImpl;
import com.vmware.vim.binding.impl.cis.cm.ServiceTypeImpl;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.collection.CollectionUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.cm.ComponentManagerService;
import com.vmware.vise.vim.commons.vcservice.ServerInfoEx;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcSource;
import com.vmware.vsphere.client.security.impl.LinkedGroupUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves VC's from CM and filters them based on specific rules
 * used in mixed mode deployment.
 */
public class CmFilterVcSource implements VcSource {

   /**
    * The flag below is static and volatile, so it is shared by every instance and visible across
    * request threads. It is only ever set to true, so after the first getVcs call it stays true
    * for the life of the class.
    */
   private static final Log _logger = LogFactory.getLog(CmFilterVcSource.class);
   private final ComponentManagerService _cmService;
   private final ConfigurationService _configService;
   private final VcVersionRetriever _versionRetriever;

   // set once getVcs has been called
   private static volatile boolean _executedFlag = false;

   /**
    * Constructor
    *
    * @param cmService
    *           Service used for fetching vc's from CM
    *
    * @param configService
    *           Service used for accessing config.properties values
    *
    * @param versionRetriever
    *           class used for retrieving vcenter server version
    */
   public CmFilterVcSource(ComponentManagerService cmService,
                           ConfigurationService configService,
                           VcVersionRetriever versionRetriever) {
      if (cmService == null) {
         throw new IllegalArgumentException(
               "Invalid argument: ComponentManagerService was null.");
      }

      if (configService == null) {
         throw new IllegalArgumentException(
                  "Invalid argument: ConfigurationService was null.");
      }

      _cmService = cmService;
      _configService = configService;
      // versionRetriever is not null-checked. It is dereferenced only in updateVcVersions, which
      // runs only when the update-version switch is on.
      _versionRetriever = versionRetriever;
   }

   /**
    * Indicates whether {@link #getVcs} is executed
    *
    * @return true when executed, false otherwise
    */
   /* package */static boolean isCmFilterVcSourceExecuted() {
      return _executedFlag;
   }

   /**
    * Return the list of serverInfoEx based on the filtered VCs.
    *
    * @return
    *    list of {@link ServerInfoEx}
    */
   public List<ServerInfoEx> getVcs() {
      // Set before any CM call, so the flag is true even when this call returns an empty list or
      // throws.
      _executedFlag = true;
      List<ServerInfoEx> serverInfoExList = new ArrayList<ServerInfoEx>();

      // retrieve vc's from CM
      ServiceInfo[] vcServiceInfos =
            getServiceInfos("com.vmware.cis", "vcenterserver");

      // A null array here means either a ComponentManagerFault, already logged by getServiceInfos,
      // or a null search result. Both give an empty list.
      if (ArrayUtil.isNullOrEmpty(vcServiceInfos)) {
         _logger.warn("No VC's retrieved from CM");
         return serverInfoExList;
      }

      // retrieve all ISs from CM
      ServiceInfo[] isServiceInfos =
            getServiceInfos("com.vmware.cis", "cs.inventory");

      // Only null stops here. An empty inventory array continues, and the VCs are then returned
      // with no inventory endpoints attached.
      if (isServiceInfos == null) {
         _logger.warn(("No IS's retrieved from CM"));
         return serverInfoExList;
      }

      List<VcServerInfoWrapper> vcServiceList =
            createVcServiceInfoWrappers(vcServiceInfos);

      if (CollectionUtil.isNullOrEmpty(vcServiceList)) {
         return serverInfoExList;
      }

      // Enabled only when the property "mixedModeSupport.updateVCenterVersion" equals "true". VCs
      // for which the retriever gives no version are dropped by this step.
      if (MixedModeUtil.isUpdateVcVersionEnabled(_configService)) {
         vcServiceList = updateVcVersions(vcServiceList);
      }

      // filter VCs with newer versions
      vcServiceList = filterVcServices(vcServiceList);

      if (CollectionUtil.isNullOrEmpty(vcServiceList)) {
         return serverInfoExList;
      }

      // filter IS that belong to valid VC's
      Set<String> validVcImcGuidSet = extractHostIds(vcServiceList);
      // Example: surviving VCs on hosts h1 and h2, with inventory services on h1 and h3, leave
      // only the h1 inventory service.
      ServiceInfo[] validIssCulledByVc =
            filterInventoryServices(isServiceInfos,validVcImcGuidSet);

      // update local url's on the filtered inventory services
      applyLocalUrl(validIssCulledByVc);

      return getVcsInternal(vcServiceList, validIssCulledByVc);
   }

   /**
    * Only ComponentManagerFault is caught and turned into null. Any other exception from the
    * search propagates to getVcs.
    */
   private ServiceInfo[] getServiceInfos(String serviceNamespace,
                                         String serviceType) {
      ServiceInfo[] serviceInfos = null;

      try {
         _logger.info(String.format(
               "Fetching services of type %s from CM...", serviceType));
         serviceInfos = fetchServicesFromCM(serviceNamespace, serviceType);
         _logger.info("Fetched services from CM.");
      } catch (ComponentManagerFault e) {
         _logger.error("Error when fetching vc's from Component Manager.", e);
      }

      return serviceInfos;
   }

   private ServiceInfo[] fetchServicesFromCM(String serviceNamespace,
                                             String serviceType)
                                             throws ComponentManagerFault {
      SearchCriteria searchCriteria = new SearchCriteriaImpl();
      searchCriteria.setServiceType(new ServiceTypeImpl(serviceNamespace,
                                                        serviceType));
      return _cmService.search(searchCriteria);
   }

   private void applyLocalUrl(ServiceInfo[] serviceInfos) {

      EndpointUtil.applyLocalUrl(serviceInfos, _cmService.getHostId());

      if (_logger.isDebugEnabled()) {
         _logger.debug(String.format(
               "Applied local URLs to serverInfos: %s ",
               ArrayUtils.toString(serviceInfos)));
      }
   }

   private List<VcServerInfoWrapper> createVcServiceInfoWrappers(
         ServiceInfo[] vcServiceInfos) {

      List<VcServerInfoWrapper> vcSerivceList =
            new ArrayList<VcServerInfoWrapper>(vcServiceInfos.length);

      // A wrapper's ServerInfoEx is null when its service has no com.vmware.vim endpoint. The
      // wrapper is still added to the list.
      for (ServiceInfo serviceInfo : vcServiceInfos) {
         vcSerivceList.add(new VcServerInfoWrapper(serviceInfo));
      }

      return vcSerivceList;
   }

   private List<VcServerInfoWrapper> filterVcServices(
         List<VcServerInfoWrapper> vcServiceList) {

      List<VcServerInfoWrapper> validSerivces =
            new ArrayList<VcServerInfoWrapper>(vcServiceList.size());

      for (VcServerInfoWrapper vcService : vcServiceList) {
         ServerInfoEx currentVcServerInfo = vcService.getServerInfo();
         // Only a version comparing strictly above 6.0.0 is excluded, so 6.0.0 itself and older
         // VCs are kept in the returned list.
         if (MixedModeUtil.isAfter60Vc(currentVcServerInfo.version)) {
            HttpSession currentSession = SessionUtil.getHttpSession();
            // Without a current HTTP session the excluded VC is dropped without any record.
            if (currentSession != null) {
               // The clone, not the wrapper's own object, is marked with the error code and stored
               // in the session.
               ServerInfoEx errorServerInfo = currentVcServerInfo.clone();
               errorServerInfo.errorCode = "compatibilityError";
               addServerInfoToSession(errorServerInfo, currentSession);
            }
         } else {
            validSerivces.add(vcService);
         }
      }

      return validSerivces;
   }

   private List<VcServerInfoWrapper> updateVcVersions(
         List<VcServerInfoWrapper> vcServicesList) {
      // The result holds only the keys the retriever puts in the map, so membership and order of
      // the updated list follow that map, not the input list.
      Map<VcServerInfoWrapper, String> vcStringMap =
            _versionRetriever.getVcVersions(vcServicesList);

      List<VcServerInfoWrapper> updatedList =
            new ArrayList<VcServerInfoWrapper>(vcServicesList.size());

      for (Map.Entry<VcServerInfoWrapper, String> entry : vcStringMap.entrySet()) {
         VcServerInfoWrapper infoWrapper = entry.getKey();
         String version = entry.getValue();
         if (StringUtil.isNullOrEmpty(version)) {
            continue;
         }
         infoWrapper.setVersion(version);
         updatedList.add(infoWrapper);
      }

      return updatedList;
   }

   private Set<String> extractHostIds(List<VcServerInfoWrapper> vcServices) {
      // A set, so VCs sharing a host id collapse into one entry for the membership test in
      // filterInventoryServices.
      Set<String> hostIdsSet = new HashSet<String>();
      for (VcServerInfoWrapper vcService : vcServices) {
         hostIdsSet.add(vcService.getHostId());
      }

      return hostIdsSet;
   }

   private ServiceInfo[] filterInventoryServices(
         ServiceInfo[] inventoryServices, Set<String> validVcHostIDSet) {
      List<ServiceInfo> validIsList =
            new ArrayList<ServiceInfo>(inventoryServices.length);

      for (ServiceInfo issServiceInfo : inventoryServices) {
         if (validVcHostIDSet.contains(issServiceInfo.getHostId())) {
            validIsList.add(issServiceInfo);
         }
      }

      return validIsList.toArray(new ServiceInfo[validIsList.size()]);
   }

   private List<ServerInfoEx> getVcsInternal(
         List<VcServerInfoWrapper> vcServiceList, ServiceInfo[] isServiceInfos) {

      List<ServiceEndpointEx> vcsEndpointsList =
            new ArrayList<ServiceEndpointEx>();
      // Maps each VC's host id to its service id, so inventory services, which are matched here
      // only by host id, can be tied to the VC they belong to.
      Map<String, String> vcServiceIdByImcGuidMap =
            new HashMap<String, String>();
      List<ServerInfoEx> vcServersInfoList =
            new ArrayList<ServerInfoEx>(vcServiceList.size());

      for (VcServerInfoWrapper vcService : vcServiceList) {
         vcServersInfoList.add(vcService.getServerInfo());
         // Only wrappers whose version passes LinkedGroupUtils.is2014VcOrLater carry an endpoint.
         // The others contribute no endpoint to the shared list.
         if (vcService.getEndpoint() != null) {
            vcsEndpointsList.add(vcService.getEndpoint());
         }
         vcServiceIdByImcGuidMap.put(vcService.getHostId(),
                                     vcService.getVcGuid());
      }

      // set the list of linked serverInfos for each vc server
      setPeerServerInfos(vcServersInfoList);

      // set the list of services(endpoints) published on each vc server
      setServiceEndpoints(vcServersInfoList, isServiceInfos,
		                vcsEndpointsList, vcServiceIdByImcGuidMap);

      // keep a single 6.0 vc (the local one if present) along with all
      // older vc's
      return removeUnnecessaryVcs(vcServiceList);
  }

   private void setPeerServerInfos(List<ServerInfoEx> vcServerInfoList) {
      for (ServerInfoEx curVcServiceInfo : vcServerInfoList) {
         // Peers are computed against the full list, including 6.0.0 VCs that removeUnnecessaryVcs
         // later leaves out of the result.
         if (MixedModeUtil.is60Vc(curVcServiceInfo.version)) {
            curVcServiceInfo.peers =
                  LinkedGroupUtils.getServerInfosForVcPeers(curVcServiceInfo,
                                                            vcServerInfoList);
         }
      }
   }

   private void setServiceEndpoints(List<ServerInfoEx> validVcServersInfoList,
	       ServiceInfo[] isServiceInfos,
	       List<ServiceEndpointEx> vcsEndpointsList,
	       Map<String, String> vcServiceIdByImcGuidMap) {

      LinkedGroupUtils.addISEndpoints(isServiceInfos,
                                      vcServiceIdByImcGuidMap, vcsEndpointsList);

      // One array instance is assigned to every 6.0.0 VC, so all of them share the same endpoint
      // entries.
      ServiceEndpointEx[] endpoints =
		   vcsEndpointsList.toArray(new ServiceEndpointEx[vcsEndpointsList
		                                                      .size()]);
      for (ServerInfoEx curVcServiceInfo : validVcServersInfoList) {
         if (MixedModeUtil.is60Vc(curVcServiceInfo.version)) {
           curVcServiceInfo.endpoints = endpoints;
         }
      }
   }

   /**
    * Example: [5.5 VC A, 6.0.0 VC B on h2, 6.0.0 VC C on h1] with CM host h1 gives [C, A]. A is
    * kept, B is taken as the first 6.0.0 VC, then C replaces it because its host matches.
    */
   private LinkedList<ServerInfoEx> removeUnnecessaryVcs(
         List<VcServerInfoWrapper> vcServiceList) {

      LinkedList<ServerInfoEx> proccessedVcServices = new LinkedList<>();
      ServerInfoEx vcConnectionServerInfo = null;
      String currentHost = _cmService.getHostId();

      for (VcServerInfoWrapper vcService : vcServiceList) {
         if (MixedModeUtil.is60Vc(vcService.getVersion())) {
            // A local 6.0.0 VC always wins. The else-if below fires only while nothing is chosen,
            // so a later non-local 6.0.0 VC cannot displace it.
            if (currentHost != null
               && currentHost.equals(vcService.getHostId())) {
               vcConnectionServerInfo = vcService.getServerInfo();
            } else if (vcConnectionServerInfo == null) { // keep the first 6.0
                                                         // vc in the list
               vcConnectionServerInfo = vcService.getServerInfo();
            }
         } else {
            proccessedVcServices.add(vcService.getServerInfo());
         }
      }

      if (vcConnectionServerInfo != null) {
         // The chosen 6.0.0 VC goes to the head. Older VCs keep their input order behind it.
         proccessedVcServices.addFirst(vcConnectionServerInfo);
      }

      return proccessedVcServices;
   }

   @SuppressWarnings("unchecked")
   private void addServerInfoToSession(ServerInfo serverInfo,
                                       HttpSession session) {

      List<ServerInfo> results =
            (List<ServerInfo>) SessionUtil.getData("SERVER_INFO", session);

      if (results == null) {
         results = new ArrayList<ServerInfo>();
         // Re-read after setDataIfAbsent so that if another request stored a list in between, this
         // one appends to the stored list rather than to a detached local one.
         SessionUtil.setDataIfAbsent("SERVER_INFO", results, session);
         results = (List<ServerInfo>) SessionUtil.getData("SERVER_INFO", session);
      }

      // Locked on the list itself because concurrent requests in the same session may append to
      // it.
      synchronized (results) {
         results.add(serverInfo);
      }
   }
}
