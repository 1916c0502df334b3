package com.vmware.vsphere.client.dvs.impl;

import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.network.vm.specs.VmVnicSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects one VM's requested device keys and its current ethernet cards, then produces the
 * VmVnicSpec sent back for editing.
 */
public class VmUpdateResControlInfo {
   /**
    * The VM being modified
    */
   public final ManagedObjectReference vmRef;

   /**
    * Device keys as requested by the operation
    */
   public final List<Integer> deviceKeys = new ArrayList<Integer>();

   /**
    * A list of the existing virtual ethernet cards.
    */
   public final List<VirtualEthernetCard> virtualEthernetCards = new ArrayList<VirtualEthernetCard>();

   /**
    * The change version of the VM
    */
   public String changeVersion;

   /**
    * Is the VM available
    */
   public boolean isVmAvailable = false;

   /**
    * Is the VM connected
    */
   public boolean isVmConnected = false;

   public VmUpdateResControlInfo(ManagedObjectReference virtualMachineRef) {
      this.vmRef = virtualMachineRef;
   }

   public VmVnicSpec toVmVnicSpec() {
      VmVnicSpec vmVnicSpec = new VmVnicSpec();
      vmVnicSpec.vmRef = vmRef;
      vmVnicSpec.changeVersion = changeVersion;
      vmVnicSpec.networkAdapters = virtualEthernetCards.toArray(new VirtualEthernetCard[virtualEthernetCards.size()]);
      vmVnicSpec.missingDeviceKeys = getMissingDevices();
      // Editing is allowed only when the VM is both available and connected. Both flags default to
      // false.
      vmVnicSpec.deviceEditingAllowed = isVmAvailable && isVmConnected;

      return vmVnicSpec;
   }

   /**
    * Returns the requested keys that match no existing card, keeping their order and any
    * duplicates. For example, keys [4000, null, 4001, 4001] against cards with key 4000 give
    * [4001, 4001].
    */
   private Integer[] getMissingDevices() {
      List<Integer> missingDevices = new ArrayList<Integer>();
      for (Integer deviceKey : deviceKeys) {
         // Special case for null device keys here. Yet we should not send an error message
         if (deviceKey == null) {
            continue;
         }
         // Find if the requested device exists
         boolean nicExists = false;
         // Linear scan per key, so the cost is keys × cards, which stays small for a single VM.
         for (VirtualEthernetCard nic : virtualEthernetCards) {
            if (deviceKey.intValue() == nic.key) {
               nicExists = true;
               break;
            }
         }

         if (!nicExists) {
            missingDevices.add(deviceKey);
         }
      }

      return missingDevices.toArray(new Integer[missingDevices.size()]);
   }

}
