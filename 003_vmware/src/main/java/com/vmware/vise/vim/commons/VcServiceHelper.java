package com.vmware.vise.vim.commons;

import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.ServerInfoEx;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.VcServiceConnectionInfo;

import java.net.URI;

/**
 * {@link VcServiceUtil} as an object, so that its users can be given another
 * one, plus what the login needs: the spec to connect to a server with, and the
 * {@link ServerInfoEx} the UI sees of a connected server.
 */
public class VcServiceHelper {
   private static final VcServiceHelper INSTANCE = new VcServiceHelper();

   private static final String VMODL_VERSION_PREFIX = "version";
   /** The binding version of the 5.5 (OP) release and of the 6.0 one. */
   private static final int OP_VMODL_VERSION = 9;
   private static final int V60_VMODL_VERSION = 10;

   public static VcServiceHelper getInstance() {
      return INSTANCE;
   }

   /**
    * @return the spec to connect to the server with; through the sidecar, which
    *       checks the server's thumbprint, when it is enabled
    */
   public LoginSpec createVcLoginSpec(ServerInfoEx serverInfo, SidecarUrlService sidecarUrlService,
         SSLConfigurationProvider sslConfigurationProvider) {
      LoginSpec spec = VcServiceUtil.createVcLoginSpec(serverInfo);
      if (spec.thumbprint != null && spec.thumbprintDigestAlgorithm == null) {
         spec.thumbprintDigestAlgorithm =
               sslConfigurationProvider.getCertificateThumbprintDigestAlgorithm();
      }
      if (sidecarUrlService != null && sidecarUrlService.sidecarUrlsEnabled()
            && spec.serviceUrl != null && spec.thumbprint != null) {
         spec.serviceUrl = sidecarUrlService.createSidecarUrlValidatedByThumbprint(
               URI.create(spec.serviceUrl), spec.thumbprint).toString();
      }
      return spec;
   }

   public ServiceEndpointEx getServiceEndpoint(String serviceGuid) {
      return VcServiceUtil.getServiceEndpoint(serviceGuid);
   }

   /**
    * @return what the UI sees of the connected server
    */
   public ServerInfoEx toServerInfoEx(VcService service) {
      return toServerInfoEx(service, null);
   }

   /**
    * @param endpoint the server's endpoint, whose node and digest it takes; may
    *       be null
    */
   public ServerInfoEx toServerInfoEx(VcService service, ServiceEndpointEx endpoint) {
      ServerInfoEx serverInfo = new ServerInfoEx();
      serverInfo.serviceGuid = service.getServiceGuid();
      serverInfo.serviceUrl = service.getServiceUrl();
      serverInfo.thumbprint = service.getThumbprint();
      serverInfo.version = service.getServiceVersion();
      serverInfo.vmodlVersion = service.getVmodlVersion();
      serverInfo.ssoDomain = service.getSsoDomain();
      serverInfo.content = service.getServiceInstanceContent();
      VcServiceConnectionInfo connection = service.getConnectionInfo();
      serverInfo.sessionCookie = connection.getSessionCookie();
      serverInfo.sessionKey =
            connection.getUserSession() != null ? connection.getUserSession().key : null;
      if (!VcServiceConnectionInfo.NO_ERROR.equals(connection.getErrorCode())) {
         serverInfo.errorCode = connection.getErrorCode();
      }
      if (endpoint != null) {
         serverInfo.name = endpoint.instanceName;
         serverInfo.nodeId = endpoint.getNodeId();
         serverInfo.hostId = endpoint.getHostId();
         serverInfo.thumbprintDigestAlgorithm = endpoint.getSslThumbprintDigestAlgorithm();
      }
      if (serverInfo.name == null && service.getServiceInstanceContent().about != null) {
         serverInfo.name = service.getServiceInstanceContent().about.name;
      }
      return serverInfo;
   }

   /**
    * Finds the names of the servers of the registry's groups, so that later look-ups are
    * quick.
    */
   public void retrieveServiceNames(LinkedVcGroupRegistry registry) throws InterruptedException {
      for (LinkedVcGroup group : registry.getLinkedVcGroups()) {
         for (VcService service : group.getVcServices()) {
            if (Thread.interrupted()) {
               throw new InterruptedException();
            }
            VcServiceUtil.getServiceName(service.getServiceGuid());
         }
      }
   }

   /**
    * Nothing in the client reads consent data of the servers, so there is nothing
    * to fetch ahead.
    */
   public void prefetchConsentData(LinkedVcGroupRegistry registry) {
   }

   public boolean is80VcOrLaterByServerGuid(String serverGuid, boolean ifUnknown) {
      return VcServiceUtil.is80VcOrLaterByServerGuid(serverGuid, ifUnknown);
   }

   /**
    * @param vmodlVersion a binding version class ("...version.versionN")
    */
   public boolean isOPVcOrLater(Class<?> vmodlVersion) {
      return vmodlVersionNumber(vmodlVersion) >= OP_VMODL_VERSION;
   }

   public boolean is60VcOrLater(Class<?> vmodlVersion) {
      return vmodlVersionNumber(vmodlVersion) >= V60_VMODL_VERSION;
   }

   public boolean isOPVcOrLaterByVersion(String version) {
      return VcServiceUtil.isVersionOrLater(version, new com.vmware.vise.util.Version("5.5"), false);
   }

   public boolean is60VcOrLaterByVersion(String version) {
      return VcServiceUtil.is2014VcOrLaterByVersion(version);
   }

   /**
    * @return N of a "versionN" class; the newest for another (e.g. unstable) one
    */
   private static int vmodlVersionNumber(Class<?> vmodlVersion) {
      String name = vmodlVersion.getSimpleName();
      if (name.startsWith(VMODL_VERSION_PREFIX)) {
         try {
            return Integer.parseInt(name.substring(VMODL_VERSION_PREFIX.length()));
         } catch (NumberFormatException e) {
            // not a numbered version
         }
      }
      return Integer.MAX_VALUE;
   }
}
