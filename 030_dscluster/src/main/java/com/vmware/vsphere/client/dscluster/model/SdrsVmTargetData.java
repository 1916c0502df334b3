/*
 * VirtualMachine monitor target model that also fetches the VM's virtual disk devices and returns
 * them through a plain getter.
 */
package com.vmware.vsphere.client.dscluster.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vsphere.client.drs.model.VmMonitorTargetData;

@QueryBinding("VirtualMachine")
public class SdrsVmTargetData extends VmMonitorTargetData {
   @Property("VirtualMachine/virtualDisks")
   public VirtualDisk[] virtualDisks;

   public VirtualDisk[] getVirtualDisks(){
      return virtualDisks;
   }
}
