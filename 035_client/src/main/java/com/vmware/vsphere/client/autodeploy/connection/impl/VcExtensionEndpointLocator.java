/*
 * Finds an endpoint URI for a vCenter by asking that vCenter's extension manager for the extension
 * with the configured key. It then picks the first server entry whose type equals the configured
 * endpoint type. A missing extension, an extension without servers, or no entry of that type all
 * lead to a null URI.
 */
package com.vmware.vsphere.client.autodeploy.connection.impl;

import com.google.common.base.Preconditions;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.autodeploy.connection.EndpointLocator;

import java.net.URI;

/**
 * A locator that searches for endpoints among extensions published by VC.
 */
public class VcExtensionEndpointLocator implements EndpointLocator {

   private final String _extensionKey;
   private final String _endpointType;

   public VcExtensionEndpointLocator(String extensionKey, String endpointType) {
      _extensionKey = Preconditions.checkNotNull(extensionKey);
      _endpointType = Preconditions.checkNotNull(endpointType);
   }

   /* (non-Javadoc)
    * @see com.vmware.vsphere.client.autodeploy.connection.EndpointLocator#getEndpoint(VcService)
    */
   @Override
   public URI getEndpoint(VcService vcService) {
      Preconditions.checkNotNull(vcService, String.format(
            "serverGuid is null when retrieving VC Extension with key=%s and type=%s.",
            _extensionKey, _endpointType));

      URI endpoint = null;
      // Both lookups take the key and type from the instance's fields, and the static helpers keep
      // no state, so one locator can serve any number of vCenters.
      Extension.ServerInfo serverInfo = findServerInfo(vcService, _extensionKey, _endpointType);
      if (serverInfo != null) {
         // URI.create throws IllegalArgumentException if the registered URL string is not a valid
         // URI, rather than returning null.
         endpoint = URI.create(serverInfo.url);
      }
      return endpoint;
   }

   private static Extension.ServerInfo findServerInfo(VcService vcService,
         String extensionKey, String endpointType) {
      ExtensionManager extensionManager = getExtensionManager(vcService);
      Extension extension = extensionManager.findExtension(extensionKey);
      if (extension == null || extension.getServer() == null) {
         return null;
      }
      Extension.ServerInfo[] extensionServerInfos = extension.getServer();

      // Iterate through infos and select the one with the specified type.
      Extension.ServerInfo resultServerInfo = null;

      // Type matching is exact and case-sensitive, and the first entry of that type wins even if
      // others follow.
      for (Extension.ServerInfo serverInfo : extensionServerInfos) {
         if (endpointType.equals(serverInfo.type)) {
            resultServerInfo = serverInfo;
            break;
         }
      }

      return resultServerInfo;
   }

   private static ExtensionManager getExtensionManager(VcService vcService) {
      // The extension manager reference comes from the service instance content and is resolved to
      // a managed object through the same VcService, so the lookup runs against that vCenter.
      ServiceInstanceContent service = vcService.getServiceInstanceContent();
      ManagedObjectReference extensionManagerRef = service.getExtensionManager();
      ExtensionManager extensionManager =
            (ExtensionManager) vcService.getManagedObject(extensionManagerRef);
      return extensionManager;
   }
}
