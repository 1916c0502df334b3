/*
 * Builds the list of vCenter Server records this client connects to, using what Component Manager
 * has registered. getVcs runs two Component Manager searches, for vCenter services and for
 * inventory services, then applies local URLs to the inventory results only. It passes both arrays
 * to getVcsInternal, which turns each VC into a ServerInfoEx with thumbprint, peers and a shared
 * endpoint array. As a side effect, that step fills the host-id-to-service-id map that
 * getServiceIdOfLocalVc reads afterwards; before the first getVcs fills it, that method searches
 * Component Manager itself.
 */
package com.vmware.vsphere.client.security.impl;

import com.vmware.cis.cm.common.EndpointUtil;
import com.vmware.vim.binding.cis.cm.SearchCriteria;
import com.vmware.vim.binding.cis.cm.ServiceEndPoint;
import com.vmware.vim.binding.cis.cm.ServiceInfo;
import com.vmware.vim.binding.cis.cm.fault.ComponentManagerFault;
import com.vmware.vim.binding.impl.cis.cm.SearchCriteriaImpl;
import com.vmware.vim.binding.impl.cis.cm.ServiceTypeImpl;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.vim.cm.ComponentManagerService;
import com.vmware.vise.vim.commons.vcservice.ServerInfoEx;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * VcSource that fetches VC endpoints from Component Manager
 */
public class ComponentManagerVcSource implements VcSource {
   private ComponentManagerService _cmService;
   /**
    * Filled by createServerInfoEx during getVcsInternal and replaced with a new map on every such
    * call; it stays null until getVcs first gets past both of its early returns.
    */
   private Map<String, String> _vcGuidByHostId = null;
   private static final Log _logger = LogFactory.getLog(ComponentManagerVcSource.class);

   public ComponentManagerVcSource(ComponentManagerService cmService) {
      _cmService = cmService;
   }

   /**
    * Fetch a list of VCs from CM
    */
   public List<ServerInfoEx> getVcs() {
      List<ServerInfoEx> result = new ArrayList<ServerInfoEx>();

      ServiceInfo[] vcInfos = this.getServiceInfos(
            "com.vmware.cis",
            "vcenterserver");

      // A null array means the search threw ComponentManagerFault, and an empty one means no VC is
      // registered; either way the caller gets an empty list.
      if (vcInfos == null || vcInfos.length == 0) {
         _logger.warn("No VC's retrieved from CM");
         return result;
      }

      ServiceInfo[] isInfos = this.getServiceInfos(
            "com.vmware.cis",
            "cs.inventory");

      // Only a failed search stops here; an empty inventory array still goes on, so VC records are
      // built without any inventory endpoints.
      if (isInfos == null) {
         _logger.warn("No INV's retrieved from CM");
         return result;
      }

      // apply the local URL feature
      this.applyLocalUrl(isInfos);

      // We have all the data we need.
      result = this.getVcsInternal(vcInfos, isInfos);

      return result;
   }

   /**
    * Returns the service id of the VC registered on this machine's host id, or an empty string
    * when either is unknown.
    */
   public String getServiceIdOfLocalVc(){
      // the hostId = endpoint from the same machine
      String hostId = _cmService.getHostId();

      if (hostId == null) {
         return "";
      }

      // Once getVcs has filled the map, it is the only source used here; a host id absent from it
      // yields null rather than an empty string.
      if (_vcGuidByHostId != null) {
         return _vcGuidByHostId.get(hostId);
      }

      ServiceInfo[] serviceInfos = this.getServiceInfos(
            "com.vmware.cis",
            "vcenterserver");

      if (serviceInfos == null || serviceInfos.length == 0) {
         return "";
      }

      // The first registration whose host id matches wins.
      for (ServiceInfo serviceInfo : serviceInfos) {
         if (hostId.equals(serviceInfo.getHostId())) {
            return serviceInfo.getServiceId();
         }
      }

      return "";
   }

   /**
    * Turns the raw registrations into ordered records: the local 6.0-or-later VC (or else the
    * first one) comes first, then every older VC in search order.
    */
   private List<ServerInfoEx> getVcsInternal(ServiceInfo[] vcInfos, ServiceInfo[] isInfos) {
       List<ServiceEndpointEx> endpointExs = new ArrayList<ServiceEndpointEx>();
       // Reset here so that createServerInfoEx and addISEndpoints record mappings only from this
       // search.
       _vcGuidByHostId = new HashMap<String, String>();
       List<ServerInfoEx> result = new LinkedList<ServerInfoEx>();

       List<ServerInfoEx> tempList = new ArrayList<ServerInfoEx>(vcInfos.length);
       for (ServiceInfo vcInfo : vcInfos) {
          ServerInfoEx serverInfoEx = createServerInfoEx(vcInfo);
          // A VC without a VC-type endpoint is dropped completely, so it also contributes no
          // service endpoint.
          if (serverInfoEx != null) {
             tempList.add(serverInfoEx);

             ServiceEndpointEx serviceEndpointEx = createServiceEndpoint(vcInfo);
             if (serviceEndpointEx != null) {
                endpointExs.add(serviceEndpointEx);
             }
          }
       }

        // peers can only be computed once all VCs have been collected
       for (ServerInfoEx serverInfoEx: tempList) {
          // Peers need the complete tempList, which is why this is a separate second loop.
          if (LinkedGroupUtils.is60VcOrLater(serverInfoEx.version)) {
             serverInfoEx.peers =
                   LinkedGroupUtils.getServerInfosForVcPeers(serverInfoEx, tempList);
          }
        }

       LinkedGroupUtils.addISEndpoints(isInfos, _vcGuidByHostId, endpointExs);
       // All 6.0-or-later records share this one array, so changing an element through one record
       // affects them all.
       ServiceEndpointEx[] endpointExArr = endpointExs.toArray(new ServiceEndpointEx[0]);

       for (ServerInfoEx serverInfoEx: tempList) {
          if (LinkedGroupUtils.is60VcOrLater(serverInfoEx.version)) {
             serverInfoEx.endpoints = endpointExArr;
          }
       }

       // Designate 6.0 VC as hostVc
       ServerInfoEx hostVc = null;
       String hostId = _cmService.getHostId();

       // Example: tempList [A 5.5, B 6.0, C 6.0 with the local host id] gives hostVc C and result
       // [C, A]; B is not added to result directly.
       for (ServerInfoEx serverInfoEx : tempList) {
          if (LinkedGroupUtils.is60VcOrLater(serverInfoEx.version)) {
                if (hostId != null && hostId.equals(serverInfoEx.hostId)) {
                   hostVc = serverInfoEx;
                } else if (hostVc == null) {
                   hostVc = serverInfoEx;   // Pick 1st one until the local VC is found
                }
          } else {
                result.add(serverInfoEx);
          }
       }

       if (hostVc != null) {
          result.add(0, hostVc);
       }

       return result;
   }

   /**
    * Returns null when the service has no VC-type endpoint; only then is the host-id mapping left
    * unrecorded.
    */
   private ServerInfoEx createServerInfoEx(ServiceInfo vcInfo) {
      ServiceEndPoint endPoint =
            LinkedGroupUtils.extractEndpointFromServiceInfo(vcInfo,
                  LinkedGroupUtils.VC_ENDPOINT_TYPE);

      if (endPoint == null) {
         _logger.warn("Found no endpoint in VC service:" + vcInfo.getHostId());
         return null;
      }

      ServerInfoEx serverInfo = new ServerInfoEx();
      serverInfo.hostId = vcInfo.getHostId();
      serverInfo.version = vcInfo.getServiceVersion();
      serverInfo.serviceUrl = endPoint.getUrl().toString();
      _logger.info(String.format(
            "Found vCenter Server %1s from Component Manager",
            serverInfo.serviceUrl));

      setThumprintAndCertificate(endPoint, serverInfo);

      String hostId = vcInfo.getHostId();
      String serviceId = vcInfo.getServiceId();
      _vcGuidByHostId.put(hostId, serviceId);

      return serverInfo;
   }

   private ServiceEndpointEx createServiceEndpoint(ServiceInfo vcInfo) {
      if (LinkedGroupUtils.is60VcOrLater(vcInfo.getServiceVersion())) {
         return LinkedGroupUtils.createVcServiceEndpoint(vcInfo);
      }

      return null;
   }


   private void setThumprintAndCertificate(ServiceEndPoint endPoint,
         ServerInfoEx serverInfoEx) {
      // Only the first SSL trust entry is used; any further certificates are ignored.
      String vcSo = endPoint.getSslTrust() != null
            && endPoint.getSslTrust().length > 0 ? endPoint.getSslTrust()[0]
            : null;
      if (!StringUtil.isNullOrEmpty(vcSo)) {
         String sslTrustAnchor = vcSo;
         try {
            // The trust anchor is assigned only after the thumbprint succeeds, so on failure both
            // fields keep their previous values.
            serverInfoEx.thumbprint = CertificateUtil.getThumbprint(vcSo);
            serverInfoEx.sslTrustAnchor = sslTrustAnchor;
         } catch (Exception e) {
           _logger.error("Error when extracting thumbprint from certificate for vc:"
                 + serverInfoEx.serviceUrl);
         }
      }
   }


   /**
    * Fetches all services whose type matches the input service type.
    */
   private ServiceInfo[] getServiceInfos(String svcTypeNS, String svcTypeName) {
      ServiceInfo[] serviceInfos = null;
      // A ComponentManagerFault is logged and turned into a null result, which callers treat as
      // "no data".
      try {
         _logger.info(String.format("Fetching services of type %s from CM...",
               svcTypeName));
         serviceInfos = fetchServicesFromCM(svcTypeNS, svcTypeName);
         _logger.info("Fetched services from CM.");
      } catch (ComponentManagerFault e) {
         _logger.error("Error when fetching vc's from Component Manager.", e);
         serviceInfos = null;
      }
      return serviceInfos;
   }


   private void applyLocalUrl(ServiceInfo[] serverInfos) {
      // Only the inventory registrations pass through here; the VC service URLs are used exactly
      // as Component Manager returned them.
      EndpointUtil.applyLocalUrl(serverInfos, _cmService.getHostId());
      if (_logger.isDebugEnabled()) {
        _logger.debug(String.format("Applied local URLs to serverInfos: %s ",
           ArrayUtils.toString(serverInfos)));
      }
   }

   /**
    * Searches Component Manager for services of the given type.
    */
   private ServiceInfo[] fetchServicesFromCM(String serviceTypeNamespace, String serviceTypeName)
      throws ComponentManagerFault  {
      // Matches on service type alone (namespace plus name), so every registered instance of that
      // type is returned.
      SearchCriteria searchCriteria = new SearchCriteriaImpl();
      searchCriteria.setServiceType(new ServiceTypeImpl(
            serviceTypeNamespace, serviceTypeName));
      return _cmService.search(searchCriteria);
   }
}
