package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vise.vim.commons.ServiceEndpointType;
import com.vmware.vise.vim.commons.ssl.SslUtil;

import java.net.URI;

/**
 * An endpoint of a service of a linked group (the VC's own API, an inventory
 * service, ...) with the node, SSO domain and certificate it was registered
 * with.
 */
public class ServiceEndpointEx extends ServiceDirectory.ServiceEndpoint {
   private static final long serialVersionUID = 1L;

   /** The protocol of an inventory service endpoint. */
   public static final String INVENTORY_SERVICE_PROTOCOL = "inventoryService";

   private ServiceEndpointType _serviceEndpointType;
   private SsoDomain _ssoDomain;
   private String _nodeId;
   private String _hostId;
   private String _vcGuid;
   private String _version;
   private String _certificate;
   private String _sslThumbprintDigestAlgorithm;

   /**
    * The API endpoint of a VC.
    */
   public static ServiceEndpointEx buildVcServiceEndpoint(SsoDomain ssoDomain, String nodeId,
         String hostId, String vcGuid, String instanceName, String url, String version,
         String certificate) {
      ServiceEndpointEx se = build(ServiceEndpointType.VC, ssoDomain, nodeId, hostId, vcGuid,
            url, version, certificate);
      se.instanceUuid = vcGuid;
      se.instanceName = instanceName;
      se.protocol = ServiceDirectory.ServiceProtocol.vimApi.name();
      return se;
   }

   /**
    * The endpoint of the inventory service that runs beside a VC.
    */
   public static ServiceEndpointEx buildInventoryServiceEndpoint(SsoDomain ssoDomain,
         String nodeId, String hostId, String vcGuid, String inventoryServiceGuid, String url,
         String version, String certificate) {
      ServiceEndpointEx se = build(ServiceEndpointType.INVENTORY_SERVICE, ssoDomain, nodeId,
            hostId, vcGuid, url, version, certificate);
      se.instanceUuid = inventoryServiceGuid;
      se.protocol = INVENTORY_SERVICE_PROTOCOL;
      return se;
   }

   private static ServiceEndpointEx build(ServiceEndpointType type, SsoDomain ssoDomain,
         String nodeId, String hostId, String vcGuid, String url, String version,
         String certificate) {
      ServiceEndpointEx se = new ServiceEndpointEx();
      se._serviceEndpointType = type;
      se._ssoDomain = ssoDomain;
      se._nodeId = nodeId;
      se._hostId = hostId;
      se._vcGuid = vcGuid;
      se._version = version;
      se._certificate = certificate;
      se.url = url;
      if (certificate != null) {
         se._sslThumbprintDigestAlgorithm = SslUtil.DEFAULT_THUMBPRINT_ALGORITHM;
         se.sslThumbprint = SslUtil.getThumbprint(certificate, se._sslThumbprintDigestAlgorithm);
      }
      return se;
   }

   public ServiceEndpointType getServiceEndpointType() {
      return _serviceEndpointType;
   }

   public String getProtocol() {
      return protocol;
   }

   public String getUrl() {
      return url;
   }

   /**
    * @return the host name of the endpoint's URL, null when it has none
    */
   public String getHost() {
      return url == null ? null : URI.create(url).getHost();
   }

   public SsoDomain getSsoDomain() {
      return _ssoDomain;
   }

   public String getNodeId() {
      return _nodeId;
   }

   public String getHostId() {
      return _hostId;
   }

   /**
    * @return the guid of the VC the endpoint belongs to
    */
   public String getVcGuid() {
      return _vcGuid;
   }

   public String getVersion() {
      return _version;
   }

   public String getCertificate() {
      return _certificate;
   }

   public String getSslThumbprintDigestAlgorithm() {
      return _sslThumbprintDigestAlgorithm;
   }
}
