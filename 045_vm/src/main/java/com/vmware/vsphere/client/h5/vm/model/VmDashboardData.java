/*
 * Query binding on a Folder that fetches the power state of each VM reached through the folder
 * relationship and reduces them to four counts for a dashboard. The counts are returned as
 * name/value pairs whose values are decimal strings.
 */
package com.vmware.vsphere.client.h5.vm.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vsphere.client.common.model.PropertyValueData;

/**
 * QueryBinding that holds VM related data:
 */
@QueryBinding("Folder")
public class VmDashboardData extends IdentifiableQueryBinding {

   @Relationship(value = "Folder/allNormalVMOrPrimaryFTVM")
   @Property(value = "VirtualMachine/runtime/powerState")
   private VirtualMachine.PowerState[] vmsPowerState;

   public PropertyValueData[] getDashboardData() {

      int vmCount = 0, vmPoweredOnCount = 0, vmPoweredOffCount = 0, vmSuspendedCount = 0;
      // If the property array is null, all four counts stay zero.
      if (vmsPowerState != null) {
         vmCount = vmsPowerState.length;
         // Any state other than poweredOn or poweredOff counts as suspended. For example,
         // [poweredOn, suspended, poweredOff, poweredOn] gives a vmCount of 4, with 2 on, 1 off
         // and 1 suspended.
         for (int i = 0; i < vmsPowerState.length; i++) {
            if (vmsPowerState[i] == VirtualMachine.PowerState.poweredOn) {
               vmPoweredOnCount++;
            } else if (vmsPowerState[i] == VirtualMachine.PowerState.poweredOff) {
               vmPoweredOffCount++;
            } else {
               // VM suspended
               vmSuspendedCount++;
            }
         }
      }

      return new PropertyValueData[] {
            PropertyValueData.newInstance("vmCount", Integer.toString(vmCount)),
            PropertyValueData.newInstance("vmPoweredOnCount", Integer.toString(vmPoweredOnCount)),
            PropertyValueData.newInstance("vmPoweredOffCount", Integer.toString(vmPoweredOffCount)),
            PropertyValueData.newInstance("vmSuspendedCount", Integer.toString(vmSuspendedCount)) };
   }
}
