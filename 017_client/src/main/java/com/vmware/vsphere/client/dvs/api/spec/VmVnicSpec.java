package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Input for editing the vnics of one vm: all adapters are listed, and missingDeviceKeys picks
 * those to change.
 */
public class VmVnicSpec {

   /**
    * Vm ref of the parent vm.
    */
   public ManagedObjectReference vmRef;

   public String changeVersion;

   /**
    * List of network adapters of the vm.
    */
   public VirtualEthernetCard[] networkAdapters;

   /**
    * Device keys of network adapters subject to change.
    */
   public Integer[] missingDeviceKeys;

   /**
    * boolean value to indicate if device editing is allowed for the vm. false value means that
    * vms are in a disabled state, like suspended or greyed out.
    */
   public boolean deviceEditingAllowed;
}
