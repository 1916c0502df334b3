/*
 * Query-bound view of a virtual machine's fault tolerance data: its FT state, FT logging bandwidth
 * and power state. The secondaries relationship runs a nested query that fills one
 * VmFTSecondaryData for each secondary VM.
 */
package com.vmware.vsphere.client.clusterui.model.services;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.VirtualMachine;

@QueryBinding("VirtualMachine")
public class VmFTPrimaryData {

   @Property("VirtualMachine/runtime/faultToleranceState")
   public VirtualMachine.FaultToleranceState ftState;

   @Property("VirtualMachine/summary/quickStats/ftLogBandwidth")
   public long ftLogBandwidth;

   @Property("VirtualMachine/runtime/powerState")
   public VirtualMachine.PowerState powerState;

   @Relationship("VirtualMachine/secondaries")
   @NestedQueryBinding
   public VmFTSecondaryData[] secondaries;
}
