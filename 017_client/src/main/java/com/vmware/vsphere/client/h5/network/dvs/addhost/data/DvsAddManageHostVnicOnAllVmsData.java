/*
 * Summarizes one adapter name across all VMs. It keeps VM and adapter counts starting at 0, a
 * destination port group defaulting to the localized "networking.na" text, and a warning flag that
 * starts false.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

@Dto
public class DvsAddManageHostVnicOnAllVmsData {
   public String name;
   public boolean showWarning =  false;
   public int vmsNumber = 0;
   public int vnicsNumber = 0;
   public String destinationPortgroup = ModulesApiUtil.getString("networking.na");
   public String portgroupIcon;
   public ManagedObjectReference destinationPortgroupRef;

   /**
    * Only the name is set here, and no check is made on it.
    */
   public DvsAddManageHostVnicOnAllVmsData(String name) {
      this.name = name;
   }
}
