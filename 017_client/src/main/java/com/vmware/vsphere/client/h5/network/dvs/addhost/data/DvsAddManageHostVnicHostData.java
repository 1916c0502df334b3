/*
 * Extends the base host row with the host's virtual adapter rows and an assigned count. Unlike the
 * physical adapter host row, setVnics does no counting; assignedVnics starts at 0 and rises by one
 * per increaseAssignedVnics call.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsAddManageHostVnicHostData extends DvsAddManageHostData {

   public int assignedVnics;
   public DvsAddManageHostVnicData[] vnics;

   public DvsAddManageHostVnicHostData(ManagedObjectReference hostRef,
            String name, boolean isMemberHost) {
      super(hostRef, name, isMemberHost);
   }

   public void setVnics(DvsAddManageHostVnicData[] vnics) {
      this.vnics = vnics;
   }

   public void increaseAssignedVnics() {
      assignedVnics++;
   }

}
