package com.vmware.vsphere.client.dscluster.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

/**
 * One flattened row of the fault list, naming the VM, disk and host the fault concerns.
 */
public class SdrsFaultListItem {
   public List<String> description;

   // The name of the disk of the VM that caused the fault.
   public String diskName;

   // VM related data.
   public ManagedObjectReference vm;
   /**
    * Name, icon and labels are copied so a row can be drawn without further lookups.
    */
   public String vmName;
   public String vmIcon;
   public String vmLabelIds;

   // Host related data.
   public ManagedObjectReference host;
   public String hostName;
   public String hostIcon;
   public String hostLabelIds;
}
