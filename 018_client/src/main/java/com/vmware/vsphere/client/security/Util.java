/*
 * Looks up localized text in the security resource bundle and builds ServerInfoEx records that
 * describe a vCenter service connection. toServerInfo(VcService) resolves the service-directory
 * endpoint by GUID and delegates to the two-argument form. That form copies the URL, session,
 * thumbprint, error code, name and version from the service and its connection info. When a
 * connection has failed but reports "noError", getGroupErrorCode derives a code from the linked
 * group's start-up service instead.
 */
package com.vmware.vsphere.client.security;

import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.VcServiceConnectionInfo;
import com.vmware.vsphere.client.usersession.ServerInfoEx;

import java.net.URI;

public class Util {
   private static final String RESOURCE_BUNDLE_NAME = "SecurityService";

   public static String getLocalizedString(String key, String... args) {
      // The varargs are handed to ResourceUtil together with the bundle name and this class's
      // class loader.
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key, args, Util.class
            .getClassLoader());
   }

   public static ServerInfo toServerInfo(VcService service) throws Exception {

      ServiceDirectory.ServiceEndpoint serviceEndpoint = null;
      String serviceGuid = service.getServiceGuid();
      // A null GUID skips the lookup, so the two-argument form keeps the service's own URL and
      // uses its host as the name.
      if (serviceGuid != null) {
         serviceEndpoint = VcServiceUtil.getServiceEndpoint(serviceGuid);
      }

      final ServerInfoEx serverInfo = toServerInfo(service, serviceEndpoint);

      return serverInfo;
   }

   public static ServerInfoEx toServerInfo(VcService service,
         ServiceDirectory.ServiceEndpoint serviceEndpoint) {
      final ServerInfoEx serverInfo = new ServerInfoEx();
      serverInfo.serviceGuid = service.getServiceGuid();

      final URI upstreamServiceUri = URI.create(service.getServiceUrl());
      final String upstreamServiceHost = upstreamServiceUri.getHost();

      if (MixedUtil.isLocalhost(upstreamServiceHost)
            && serviceEndpoint != null) {
         serverInfo.serviceUrl = serviceEndpoint.url;
      } else {
         serverInfo.serviceUrl = service.getServiceUrl();
      }

      final VcServiceConnectionInfo connectionInfo = service
            .getConnectionInfo();
      serverInfo.serviceInstance = service.getServiceInstance()._getRef();
      serverInfo.sessionCookie = connectionInfo.getSessionCookie();
      serverInfo.thumbprint = service.getThumbprint();
      serverInfo.errorCode = connectionInfo.getErrorCode();

      // if there has been a connection error but the error code is "noError" -
      // obtain the fault from the linked vc group
      if (!connectionInfo.getConnectionState()
            && "noError".equals(connectionInfo.getErrorCode())) {

         // The group is found by the service GUID and may be null, which getGroupErrorCode
         // handles.
         LinkedVcGroup group = VimSessionUtil.getLinkedVcGroupRegistry()
               .getLinkedGroupByServiceUuid(service.getServiceGuid());
         serverInfo.errorCode = getGroupErrorCode(group);
      }

      // The name falls back to the host of the service URL, which URI.getHost returns as null when
      // the URL has no host part.
      if (serviceEndpoint != null) {
         serverInfo.name = serviceEndpoint.instanceName;
      } else {
         serverInfo.name = upstreamServiceHost;
      }

      if (connectionInfo.getUserSession() != null) {
         serverInfo.sessionKey = connectionInfo.getUserSession().key;
      }

      final ServiceInstanceContent content = service
            .getServiceInstanceContent();
      // Without content, the content and version fields keep their defaults.
      if (content != null) {
         serverInfo.content = content;
         serverInfo.version = content.getAbout().getVersion();
      }
      return serverInfo;
   }

   /**
    * Returns the start-up service's error code unless it is "noError"; that case, a missing group
    * and a missing start-up service all give "connectError". The result is therefore never
    * "noError".
    */
   private static String getGroupErrorCode(LinkedVcGroup group) {
      // the group is gone or connecting -> default connect error code
      if (group == null) {
         return "connectError";
      }

      VcService startupService = group.getStartUpVcService();
      if (startupService == null) {
         return "connectError";
      }

      VcServiceConnectionInfo serviceConnectionInfo = startupService
            .getConnectionInfo();
      String errorCode = serviceConnectionInfo.getErrorCode();
      if (!"noError".equals(serviceConnectionInfo
            .getErrorCode())) {
         return errorCode;
      }

      return "connectError";
   }
}
