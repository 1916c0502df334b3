/*
 * Command spec that holds a single VmwareDistributedVirtualSwitch.LacpGroupConfig in its public
 * lag field, set directly by the code that builds it, on top of BaseCommandSpec.
 */
package com.vmware.vsphere.client.dvs.lacp.specs;

import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vsphere.client.common.compositecommand.BaseCommandSpec;

public class LagCreateCommandSpec extends BaseCommandSpec {

   public VmwareDistributedVirtualSwitch.LacpGroupConfig lag;

   private static final long serialVersionUID = 1L;
}
