package com.vmware.vsphere.client.security.impl;

import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vim.binding.cis.cm.ServiceEndPoint;
import com.vmware.vim.binding.cis.cm.ServiceInfo;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vise.util.Version;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.vcservice.ServerInfoEx;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.lookup.LookupService;
import com.vmware.vise.vim.lookup.LookupUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Helper methods to deal with linked mode groups of VCServers
 *
 */
public class LinkedGroupUtils {
   // VC service endpoint type name
   public static final String VC_ENDPOINT_TYPE = "com.vmware.vim";

   @Deprecated // stop using this... use is60VcOrLater instead
   public static boolean is2014VcOrLater(String serviceVersion) {
      // Same result as is60VcOrLater.
      return is60VcOrLater(serviceVersion);
   }

   public static boolean is60VcOrLater(String serviceVersion) {
      return VcServiceUtil.is60VcOrLater(new Version(serviceVersion));
   }

   /**
    * Gets the server infos for all 6.0 or later VC peers of vcServer.
    *
    * @param vcServer
    *           VC Server that will be excluded from result list
    * @param all
    *           all vc servers
    * @return list of ServerInfo objects for VC peers.
    */
   public static List<ServerInfoEx> getServerInfosForVcPeers(
         ServerInfoEx vcServer,
         List<ServerInfoEx> all
      ) {
      List<ServerInfoEx> peers = new ArrayList<ServerInfoEx>();
      for (ServerInfoEx sInfo: all) {
         // The comparison is by reference. An equal but distinct ServerInfoEx instance for the
         // same VC is not excluded.
         if (sInfo == vcServer) {
            continue;
         }
         // Peers older than 6.0 are dropped, as judged from the version string.
         if (is60VcOrLater(sInfo.version)) {
            peers.add(sInfo);
         }
      }

      return peers;
   }

   /**
    * Returns the associated service endpoint for a VC server service.
    *
    * @param vcService
    *           item representing a VC server
    * @return VcServiceEndpoint object for use with the VcService, or null in
    *         case no endpoint is available
    */
   public static ServiceEndpointEx createVcServiceEndpoint(LookupService lsService,
                                                            ServiceRegistration.Info vcService) {
      ServiceRegistration.Endpoint endpoint = LookupUtil.getEndpoint(vcService, VC_ENDPOINT_TYPE);
      // A registration without a com.vmware.vim endpoint yields null, not an endpoint.
      if (endpoint == null) {
         return null;
      }

      // Falls back to the local SSO domain when the registration carries none.
      SsoDomain ssoDomain = (SsoDomain) LookupUtil.getSsoDomain(vcService).orElse(null);
      if (ssoDomain == null) {
         ssoDomain = SsoDomainHelper.getLocal();
      }

      String nodeId = vcService.getNodeId();
      String hostId = LookupUtil.getServiceHostId(vcService);
      String vcGuid = vcService.getServiceId();
      String vcInstanceName =
            LookupUtil.getServiceAttribute(vcService, "com.vmware.vim.vcenter.instanceName");
      String sUrl = endpoint.getUrl().toString();
      String version = vcService.getServiceVersion();
      String certificate = getCertificate(endpoint.getSslTrust());

      ServiceEndpointEx se = ServiceEndpointEx.buildVcServiceEndpoint(ssoDomain, nodeId, hostId, vcGuid, vcInstanceName, sUrl, version, certificate);
      return se;
   }


   public static void addISEndpoints(LookupService lsService,
                                      ServiceRegistration.Info[] invServices,
                                      Map<String, String> vcGuidByNodeId,
                                      List<ServiceEndpointEx> allEndpointsExcept55) {

      // For each inv service we have to find the vc that is on the same node
      // so that we could find it's serviceId
      //
      for (ServiceRegistration.Info invService : invServices) {
         // Note - currently if an endpoint isn't defined we can't
         // really do anything useful, so skip the entry. Consider if
         // a warning should be written to the server log.
         ServiceRegistration.Endpoint serviceEndpoint = LookupUtil.getEndpoint(invService,
                                                                                 "com.vmware.cis.inventory");
         // Inventory services without the com.vmware.cis.inventory endpoint add nothing to the
         // list.
         if (serviceEndpoint != null) {
            SsoDomain ssoDomain = (SsoDomain) LookupUtil.getSsoDomain(invService).orElse(null);
            if (ssoDomain == null) {
               ssoDomain = SsoDomainHelper.getLocal();
            }
            String nodeId = invService.getNodeId();

            String hostId = LookupUtil.getServiceHostId(invService);
            String inventoryServiceGuid = invService.getServiceId();
            // vcGuid is null when no VC was mapped for this node, and it is passed on unchanged.
            String vcGuid = vcGuidByNodeId.get(nodeId);

            String sUrl = serviceEndpoint.getUrl().toString();
            String version = invService.getServiceVersion();
            String certificate = getCertificate(serviceEndpoint.getSslTrust());
            ServiceEndpointEx invEndpoint =
                  ServiceEndpointEx.buildInventoryServiceEndpoint(ssoDomain,
                                                                  nodeId,
                                                                  hostId,
                                                                  vcGuid,
                                                                  inventoryServiceGuid,
                                                                  sUrl,
                                                                  version,
                                                                  certificate);
            //add the endpoint
            allEndpointsExcept55.add(invEndpoint);
        }
      }
   }


   /**
    * Returns the associated service endpoint for a VC server service found in
    * Component Manager. Component Manager names no SSO domain and no node of a
    * service, so the endpoint is of the local SSO domain and of the service's host.
    *
    * @param vcService
    *           item representing a VC server
    * @return VcServiceEndpoint object for use with the VcService, or null in
    *         case no endpoint is available
    */
   public static ServiceEndpointEx createVcServiceEndpoint(ServiceInfo vcService) {
      ServiceEndPoint endpoint = extractEndpointFromServiceInfo(vcService, VC_ENDPOINT_TYPE);
      if (endpoint == null) {
         return null;
      }
      return ServiceEndpointEx.buildVcServiceEndpoint(SsoDomainHelper.getLocal(), null,
            vcService.getHostId(), vcService.getServiceId(), null, endpoint.getUrl().toString(),
            vcService.getServiceVersion(), getCertificate(endpoint.getSslTrust()));
   }

   /**
    * Adds the endpoints of the inventory services found in Component Manager; the
    * VC of an inventory service is the one on the same host.
    */
   public static void addISEndpoints(ServiceInfo[] invServices,
                                      Map<String, String> vcGuidByHostId,
                                      List<ServiceEndpointEx> allEndpointsExcept55) {
      for (ServiceInfo invService : invServices) {
         ServiceEndPoint serviceEndpoint =
               extractEndpointFromServiceInfo(invService, "com.vmware.cis.inventory");
         if (serviceEndpoint != null) {
            String hostId = invService.getHostId();
            allEndpointsExcept55.add(ServiceEndpointEx.buildInventoryServiceEndpoint(
                  SsoDomainHelper.getLocal(), null, hostId, vcGuidByHostId.get(hostId),
                  invService.getServiceId(), serviceEndpoint.getUrl().toString(),
                  invService.getServiceVersion(), getCertificate(serviceEndpoint.getSslTrust())));
         }
      }
   }

   /**
    * @return the first endpoint of the type of a service found in Component
    *         Manager, or null when it has none
    */
   public static ServiceEndPoint extractEndpointFromServiceInfo(ServiceInfo service,
                                                                String endpointType) {
      if (service == null || service.getServiceEndPoints() == null) {
         return null;
      }
      for (ServiceEndPoint endpoint : service.getServiceEndPoints()) {
         if (endpoint.getEndPointType() != null
               && endpointType.equals(endpoint.getEndPointType().getTypeId())) {
            return endpoint;
         }
      }
      return null;
   }

   /**
    * Helper method to help translate the SSL trust info list in the service
    * registration endpoint to a single cert for use in the ServiceEndpoint
    *
    * @param sslTrust SSL trust info list
    */
   private static String getCertificate(String[] sslTrust) {
      // Returns null for a null or empty list, or when the first entry is null. Later entries are
      // not consulted.
      if (ArrayUtils.isEmpty(sslTrust) || sslTrust[0] == null) {
         return null;
      }

      // Only the first trust entry is used. It is interned and written back into the caller's
      // array, so later readers of that array share the same instance.
      sslTrust[0] = sslTrust[0].intern();
      return sslTrust[0];
   }
}
