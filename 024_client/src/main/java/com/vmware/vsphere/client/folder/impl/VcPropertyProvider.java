/*
 * Supplies root-folder properties about the vCenter that a reference belongs to: whether it runs
 * alone or in a linked group, and its about information from the service instance content. Both
 * methods look the vCenter up by the server GUID in the given reference.
 */
package com.vmware.vsphere.client.folder.impl;

import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;

public class VcPropertyProvider implements PropertyProviderBean {
   private static final String STANDALONE_MODE = "standalone";
   private static final String LINKED_MODE = "linked";

   @type("Folder")
   public String getVcMode(ManagedObjectReference rootFolderRef) throws Exception {
      String vcGuid = rootFolderRef.getServerGuid();
      LinkedVcGroupRegistry linkedVcGroupRegistry =
            VimSessionUtil.getLinkedVcGroupRegistry();

      // The first group containing this GUID decides the mode. Three services in that group give
      // "linked", and a group holding only this one gives "standalone". A GUID found in no group
      // also gives "standalone".
      LinkedVcGroup[] linkedVcGroups = linkedVcGroupRegistry.getLinkedVcGroups();
      for (LinkedVcGroup linkedVcGroup : linkedVcGroups) {
         VcService vcService = linkedVcGroup.getVcService(vcGuid);
         if(vcService != null) {
            if(linkedVcGroup.getVcServices().size() > 1) {
               return LINKED_MODE;
            }

            return STANDALONE_MODE;
         }
      }

      return STANDALONE_MODE;
   }

   @type("Folder")
   public AboutInfo getAboutInfo(ManagedObjectReference rootFolderRef) throws Exception {
      // The service is found by GUID, and its service instance content supplies the about data,
      // such as product name and version.
      VcService service = VimSessionUtil.getService(rootFolderRef.getServerGuid());
      ServiceInstanceContent sic = service.getServiceInstanceContent();
      return sic.about;
   }
}
