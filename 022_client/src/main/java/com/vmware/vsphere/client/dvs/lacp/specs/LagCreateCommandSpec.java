package com.vmware.vsphere.client.dvs.lacp.specs;

import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

/**
 * The command spec for creating a LAG.
 */
public class LagCreateCommandSpec extends BaseCommandSpec {

   /**
    * The LACP group configuration that describes the LAG to create.
    */
   public VmwareDistributedVirtualSwitch.LacpGroupConfig lag;
}
