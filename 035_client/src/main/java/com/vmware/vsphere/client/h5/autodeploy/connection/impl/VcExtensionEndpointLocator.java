/*
 * Finds the URL that an extension registered with vCenter publishes for a given server type, and
 * returns it as a URI. The extension key and server type are fixed at construction. Each
 * getEndpoint call gets the extension manager from the service instance content, looks up the
 * extension by key, and scans its server entries for a matching type. A missing extension or no
 * matching entry gives null rather than an exception.
 */
package com.vmware.vsphere.client.h5.autodeploy.connection.impl;

import com.google.common.base.Preconditions;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.h5.autodeploy.connection.EndpointLocator;

import java.net.URI;

/**
 * Implementation of a locator for endpoints that are registered by VC
 * extensions.
 */
public class VcExtensionEndpointLocator implements EndpointLocator {

   /**
    * Extension key looked up again on each call; the constructor rejects null.
    */
   private final String _extensionKey;
   /**
    * Compared with equals against each server entry's type, so the match is exact and
    * case-sensitive.
    */
   private final String _endpointType;

   public VcExtensionEndpointLocator(String extensionKey, String endpointType) {
      _extensionKey = Preconditions.checkNotNull(extensionKey);
      _endpointType = Preconditions.checkNotNull(endpointType);
   }

   @Override
   public URI getEndpoint(VcService vcService) {
      Preconditions.checkNotNull(
         vcService,
         String.format("serverGuid is null when retrieving VC Extension with " +
            "key=%s and type=%s.", _extensionKey, _endpointType));

      URI endpoint = null;
      Extension.ServerInfo serverInfo = findServerInfo(vcService, _extensionKey, _endpointType);
      if (serverInfo != null) {
         // URI.create throws IllegalArgumentException if the registered url is not a valid URI.
         endpoint = URI.create(serverInfo.url);
      }

      return endpoint;
   }

   private static Extension.ServerInfo findServerInfo(
      VcService vcService, String extensionKey, String endpointType) {
      ExtensionManager extensionManager = getExtensionManager(vcService);

      Extension extension = extensionManager.findExtension(extensionKey);
      if (extension == null) {
         return null;
      }
      Extension.ServerInfo[] extensionServerInfos = extension.getServer();

      Extension.ServerInfo resultServerInfo = null;
      // The first entry with a matching type wins; later entries of the same type are ignored.
      for (Extension.ServerInfo serverInfo : extensionServerInfos) {
         if (endpointType.equals(serverInfo.type)) {
            resultServerInfo = serverInfo;
            break;
         }
      }
      return resultServerInfo;
   }

   private static ExtensionManager getExtensionManager(VcService vcService) {
      ServiceInstanceContent service = vcService.getServiceInstanceContent();
      ManagedObjectReference extensionManagerRef = service.getExtensionManager();
      ExtensionManager extensionManager =
         (ExtensionManager) vcService.getManagedObject(extensionManagerRef);
      return extensionManager;
   }
}
