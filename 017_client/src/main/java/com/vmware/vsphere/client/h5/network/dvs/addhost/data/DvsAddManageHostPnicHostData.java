/*
 * Extends the base host row with the host's physical adapter rows and a count of how many of them
 * are assigned.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsAddManageHostPnicHostData extends DvsAddManageHostData {

   public int assignedPnics = 0;
   public DvsAddManageHostPnicData[] pnics;

   public DvsAddManageHostPnicHostData(ManagedObjectReference hostRef,
            String name, boolean isMemberHost) {
      super(hostRef, name, isMemberHost);
   }

   /**
    * Set the pnics array and increase the number of assigned pnics
    */
   public void setPnics(DvsAddManageHostPnicData[] pnics) {
      // Adds the number of entries whose isAssigned is true to assignedPnics without resetting it.
      // For example, three pnics with two assigned raise 0 to 2. A null array throws
      // NullPointerException at pnics.length.
      for (int i = 0; i < pnics.length; i++) {
         if (pnics[i].isAssigned) {
            this.assignedPnics++;
         }
      }
      this.pnics = pnics;
   }
}
