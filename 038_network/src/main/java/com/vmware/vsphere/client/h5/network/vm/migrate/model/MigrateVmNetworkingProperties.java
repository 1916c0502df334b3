package com.vmware.vsphere.client.h5.network.vm.migrate.model;

import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;

/**
 * MigrateVmNetworking Wizard data model.
 */
public class MigrateVmNetworkingProperties {

   /**
    * VM List Item Data model.
    */
   public static class VmListItem {
      public String vmId;
      public String name;
      public String hostName;
      public String iconId;
      public String changeVersion;
      public String adapter;
      /**
       * Boxed Boolean, so unlike the primitive isChecked it may be null; unboxing it without a
       * null check throws NullPointerException.
       */
      public Boolean isAccessible;
      public String itemTooltip;
      public boolean isChecked;
      public VirtualEthernetCard virtualEthernetCard;
   }

   // Array of VmListItems;
   public VmListItem[] vmListItems;

   // Destination Network Properties
   public VmNetworkProperties destinationNetwork;
}
