/*
 * Holds what is gathered for one virtual machine's network adapter update and converts it into a
 * VmVnicSpec. Callers fill the public lists and fields, then call toVmVnicSpec. It copies the
 * adapters into an array and derives the device keys that have no matching adapter.
 */
package com.vmware.vsphere.client.dvs.impl;

import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.dvs.api.spec.VmVnicSpec;

import java.util.ArrayList;
import java.util.List;

public class VmUpdateResControlInfo {
   public final ManagedObjectReference vmRef;
   public final List<Integer> deviceKeys = new ArrayList<Integer>();
   public final List<VirtualEthernetCard> virtualEthernetCards = new ArrayList<VirtualEthernetCard>();
   public String changeVersion;
   public boolean isVmAvailable = false;
   public boolean isVmConnected = false;

   public VmUpdateResControlInfo(final ManagedObjectReference virtualMachineRef) {
      this.vmRef = virtualMachineRef;
   }

   public VmVnicSpec toVmVnicSpec() {
      VmVnicSpec vmVnicSpec = new VmVnicSpec();
      vmVnicSpec.vmRef = vmRef;
      vmVnicSpec.changeVersion = changeVersion;
      vmVnicSpec.networkAdapters = virtualEthernetCards
               .toArray(new VirtualEthernetCard[virtualEthernetCards.size()]);
      vmVnicSpec.missingDeviceKeys = getMissingDevices();
      // Both flags default to false, so editing is allowed only when a caller sets both to true.
      vmVnicSpec.deviceEditingAllowed = isVmAvailable && isVmConnected;
      return vmVnicSpec;
   }

   /**
    * Example: device keys 4000, 4001 and null with one adapter of key 4000 give 4001. Null keys
    * are skipped, and a duplicated missing key appears once per occurrence.
    */
   private Integer[] getMissingDevices() {
      List<Integer> missingDevices = new ArrayList<Integer>();

      for (Integer deviceKey : deviceKeys) {
         if (deviceKey == null) {
            continue;
         }

         boolean nicExists = false;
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
