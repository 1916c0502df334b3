/*
 * Pairs one Component Manager VC ServiceInfo with values derived once in the constructor. These
 * are its service id, its host id, a ServerInfoEx built from its com.vmware.vim endpoint and an
 * optional ServiceEndpointEx. After construction, CmFilterVcSource changes only the ServerInfoEx
 * version, through setVersion.
 */
package com.vmware.vsphere.client.fallback;

import com.vmware.vim.binding.cis.cm.ServiceEndPoint;
import com.vmware.vim.binding.cis.cm.ServiceInfo;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.vim.commons.vcservice.ServerInfoEx;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vsphere.client.security.impl.LinkedGroupUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Defines no equals or hashCode, so instances compare by identity in maps and sets.
 */
class VcServerInfoWrapper {

   private static final Log _logger = LogFactory.getLog(VcServerInfoWrapper.class);

   private final String _vcGuid;
   private final String _hostId;
   private final ServiceInfo _vcService;
   /**
    * Null when the service has no com.vmware.vim endpoint. setVersion and getVersion both tolerate
    * this.
    */
   private final ServerInfoEx _serverInfoEx;
   private final ServiceEndpointEx _endpoint;

   public VcServerInfoWrapper(ServiceInfo vcService) {
      _vcGuid = vcService.getServiceId();
      _hostId = vcService.getHostId();
      _vcService = vcService;
      // _vcGuid must already be set before this call, because it becomes the serviceGuid of the
      // ServerInfoEx.
      _serverInfoEx = createServerInfoEx(vcService, _vcGuid);
      _endpoint = createServiceEndpoint(vcService);
   }

   public ServiceInfo getServiceInfo() {
      return _vcService;
   }

   public ServerInfoEx getServerInfo() {
      return _serverInfoEx;
   }

   public ServiceEndpointEx getEndpoint() {
      return _endpoint;
   }

   public String getHostId() {
      return _hostId;
   }

   public String getVcGuid() {
      return _vcGuid;
   }

   /**
    * A no-op when there is no ServerInfoEx, so the given version is not kept anywhere.
    */
   public void setVersion(String version) {
      if (_serverInfoEx != null) {
         _serverInfoEx.version = version;
      }
   }

   public String getVersion() {
      if (_serverInfoEx != null) {
         return _serverInfoEx.version;
      }

      return null;
   }

   private static ServerInfoEx createServerInfoEx(ServiceInfo serviceInfo,
                                                  String serviceGuid) {
      ServiceEndPoint endPoint =
            LinkedGroupUtils.extractEndpointFromServiceInfo(serviceInfo,
                                                             "com.vmware.vim");
      if (endPoint == null) {
         _logger.warn("Found no endpoint in VC service:" + serviceInfo.getHostId());
         return null;
      }

      ServerInfoEx serverInfoEx = new ServerInfoEx();
      serverInfoEx.serviceGuid = serviceGuid;
      // Starts as the version CM reports. updateVcVersions may overwrite it later through
      // setVersion.
      serverInfoEx.version = serviceInfo.getServiceVersion();
      serverInfoEx.serviceUrl = endPoint.getUrl().toString();

      _logger.info(String.format("Found vCenter Server %1s from Component Manager",
                                 serverInfoEx.serviceUrl));

      setThumprintAndCertificate(endPoint, serverInfoEx);

      return serverInfoEx;
   }

   private static void setThumprintAndCertificate(ServiceEndPoint endPoint,
                                                 ServerInfoEx serverInfoEx) {
      // support only one certificate for a service endpoint
      String[] certificates = endPoint.getSslTrust();

      // Only the first trust entry is used. A null array, an empty array or an empty first string
      // leaves the thumbprint and trust anchor unset.
      if (certificates != null && certificates.length > 0
            && !StringUtil.isNullOrEmpty(certificates[0])) {
         String cert = certificates[0];
         try {
            // The thumbprint is assigned before the anchor. If getThumbprint throws, neither is
            // set, and only a message without the exception is logged.
            serverInfoEx.thumbprint = CertificateUtil.getThumbprint(cert);
            serverInfoEx.sslTrustAnchor = cert;
         } catch (Exception e) {
            _logger.error("Error when extracting thumbprint from "
                        + "certificate for vc:" + serverInfoEx.serviceUrl);
         }
      }
   }

   private static ServiceEndpointEx createServiceEndpoint(ServiceInfo serviceInfo) {
      // Versions that fail is2014VcOrLater get a null endpoint, which getVcsInternal skips when
      // collecting endpoints.
      return LinkedGroupUtils.is2014VcOrLater(serviceInfo.getServiceVersion()) ? LinkedGroupUtils
            .createVcServiceEndpoint(serviceInfo) : null;
   }
}
