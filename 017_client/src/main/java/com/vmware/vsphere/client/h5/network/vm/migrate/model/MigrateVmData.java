/*
 * Declares which VirtualMachine properties a data query returns for VM network migration. Each
 * public field receives the value found at the property path in its annotation.
 */
package com.vmware.vsphere.client.h5.network.vm.migrate.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Defines structure of the OnDemand query for a list of virtual machines
 * */
@QueryBinding("VirtualMachine")
public class MigrateVmData extends IdentifiableQueryBinding {

   @Property("VirtualMachine/name")
   public String vmName;

   @Property("VirtualMachine/primaryIconId")
   public String vmIconId;

   /**
    * A reference to the host the VM runs on, read from runtime state. hostName carries its display
    * name separately.
    */
   @Property("VirtualMachine/runtime/host")
   public ManagedObjectReference host;

   @Property("VirtualMachine/hostName")
   public String hostName;

   @Property("VirtualMachine/config/changeVersion")
   public String changeVersion;

   /**
    * This holds every virtual device of the VM, not only its network adapters.
    */
   @Property("VirtualMachine/config/hardware/device")
   public VirtualDevice[] virtualDevices;
}
