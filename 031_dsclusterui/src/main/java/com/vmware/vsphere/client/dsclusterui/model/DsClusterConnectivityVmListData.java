package com.vmware.vsphere.client.dsclusterui.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vsphere.client.dsclusterui.util.DsClusterUtil;

/**
 * Java bean for data needed for a vm for datastore cluster connectivity vm
 * list view.
 *
 */
@QueryBinding("VirtualMachine")
public class DsClusterConnectivityVmListData extends IdentifiableQueryBinding {

   @Property("VirtualMachine/name")
   public String name;

   @Property("VirtualMachine/primaryIconId")
   public String icon;

   @Property("VirtualMachine/labelIds")
   public String label;

   /**
    * Kept protected; power state and status are exposed only as strings through getState and
    * getStatus.
    */
   @Property("VirtualMachine/powerState")
   protected VirtualMachine.PowerState powerState;

   @Property("VirtualMachine/summary/overallStatus")
   protected ManagedEntity.Status overallStatus;

   @Property("VirtualMachine/managedByInfo")
   public String managedByLabel;

   @Property("VirtualMachine/managedByIcon16")
   public Object managedByIcon;

   /**
    * Private and read only through getVmDisks, where it is paired with datastoreArray.
    */
   @Property("VirtualMachine/virtualDisks")
   private VirtualDisk[] virtualDisks;

   /**
    * Relating on datastore data
    */
   @NestedQueryBinding
   @Relationship("VirtualMachine/datastore")
   public DsClusterDatastoreNameData[] datastoreArray;

   /**
    * Relating on host data
    */
   @NestedQueryBinding
   @Relationship("VirtualMachine/host")
   public DsClusterHostNameData host;

   @Property("VirtualMachine/provisionedSpace")
   public Long provisionedSpace;

   /**
    * Boxed Long, so an unbound value is null rather than 0.
    */
   @Property("VirtualMachine/usedSpace")
   public Long usedSpace;

   /**
    * Returns array of {@link VmDiskListItemData} representing all disks of the
    * VM.
    */
   public VmDiskListItemData[] getVmDisks() {
      // Disk rows need both the raw disks and the nested datastore names, so both bindings must be
      // queried.
      return DsClusterUtil.getVmDiskListItemData(virtualDisks, datastoreArray);
   }

   /*
    * Total Used Space.
    * Represents an aggregated amount, therefore should be displayed on the
    * appropriate format
    * without taking the total machine memory into account
    */
   public String getTotalUsedSpace() {
      return FormatUtil.getStorageFormatted(usedSpace, 1, -1);
   }

   /*
    * Total Provisioned Space.
    * Represents an aggregated amount, therefore should be displayed on the
    * appropriate format
    * without taking the total machine memory into account
    */
   public String getTotalProvisionedSpace() {
      return FormatUtil.getStorageFormatted(provisionedSpace, 1, -1);
   }

   /*
    * The current power state of the VM
    */
   public String getState() {
      // Returns the enum constant's name, or null when no power state was bound.
      return (powerState != null) ? powerState.name() : null;
   }

   /*
    * The overall status of the VM.
    */
   public String getStatus() {
      // Null-safe like getState: an unbound status gives null rather than an exception.
      return (overallStatus != null) ? overallStatus.name() : null;
   }

}
