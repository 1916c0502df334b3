/*
 * Query binding that fetches only the configured span sessions of a VMware distributed switch, a
 * subset of what DvsPortMirroringQueryBinding reads.
 */
package com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.wizard;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;

@QueryBinding("VmwareDistributedVirtualSwitch")
public class DvsSpanSessionsQueryBinding {

   @Property("VmwareDistributedVirtualSwitch/config/vspanSession")
   public VmwareDistributedVirtualSwitch.VspanSession[] vspanSessions;

}
