package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

/**
 * Java representation of the Dvs reconfigure command.
 */
public class DvsReconfigureCommandSpec extends BaseCommandSpec {
   /**
    * Switch configuration to apply when the command runs.
    */
   public DistributedVirtualSwitch.ConfigSpec configSpec;
}
