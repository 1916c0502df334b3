package com.vmware.vsphere.client.h5.network.vm.migrate.model;

import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vise.core.model.annotation.Dto;

/**
 *
 * Model class which represents the response
 * for data inflation
 * */
@Dto
public class MigrateVmNetworkingProperties {

   /**
    * Each item carries one adapter and one card, so a VM with several adapters needs several
    * items.
    */
   @Dto
   public static class VmListItem {
      public String vmId;
      public boolean isChecked;
      public String name;
      public String iconId;
      public String hostName;
      public String changeVersion;
      /**
       * Boxed, so null is distinct from false and readers must handle it.
       */
      public Boolean isAccessible;
      public String itemTooltip;
      // The name of the adapter, which for example can be Network adapter 1
      public String adapter;
      public VirtualEthernetCard virtualEthernetCard;
   }
   public VmNetworkProperties destinationNetwork;
   public VmListItem[] vmListItems;
}
