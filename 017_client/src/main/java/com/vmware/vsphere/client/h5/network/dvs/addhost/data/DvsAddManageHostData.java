/*
 * Base host row for the add and manage host flows, holding a host reference, a name and an icon
 * CSS class.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsAddManageHostData {
   public ManagedObjectReference hostRef;
   public String name;
   public String iconClass;

   public DvsAddManageHostData(ManagedObjectReference hostRef, String name,
            boolean isMemberHost) {
      // Throws IllegalArgumentException when the host reference is null; the name is not checked.
      if (hostRef == null) {
         throw new IllegalArgumentException("hostRef cannot be null");
      }

      this.hostRef = hostRef;
      this.name = name;
      // Member hosts get the plain host icon and all other hosts get the add variant.
      if (isMemberHost) {
         this.iconClass = "network-lib-ui-icon-host";
      } else {
         this.iconClass = "network-lib-ui-icon-hostAdd";
      }
   }
}
