/*
 * Supplies the nsxManagerUrl model property for an object of any type. It finds the server that
 * the given reference belongs to, fetches that server's extension manager and looks up the
 * extension registered under NSXT_EXTENSION_KEY. The result is the URL of that extension's first
 * server entry, or null when the extension is absent or lists no servers.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.nsxportgroup;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import org.apache.commons.lang3.ArrayUtils;

public class NsxManagerPropertyProvider implements PropertyProviderBean {

   private static final String NSXT_EXTENSION_KEY = "com.vmware.nsx.management.nsxt";

   @ModelMetadata(
         type = "*",
         property = "nsxManagerUrl")
   public String getNsxManagerUrl(ManagedObjectReference moRef) {
      VcService vcService = VimSessionUtil.getService(moRef.getServerGuid());
      ServiceInstanceContent service = vcService.getServiceInstanceContent();
      ManagedObjectReference extensionManagerRef = service.getExtensionManager();
      ExtensionManager extensionManager = (ExtensionManager) vcService
            .getManagedObject(extensionManagerRef);

      Extension nsxExtension = extensionManager.findExtension(NSXT_EXTENSION_KEY);
      if (nsxExtension != null) {
         Extension.ServerInfo[] serverInfos = nsxExtension.server;
         if (!ArrayUtils.isEmpty(serverInfos)) {
            // Only the first server entry is read, and any further entries are ignored.
            return nsxExtension.server[0].url;
         }
      }

      return null;
   }

}
