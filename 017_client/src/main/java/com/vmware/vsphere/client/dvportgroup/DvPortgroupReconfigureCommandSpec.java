package com.vmware.vsphere.client.dvportgroup;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

/**
 * A base command for DVPortgroup modify/create commands
 */
public class DvPortgroupReconfigureCommandSpec extends BaseCommandSpec {
   /**
    * Portgroup configuration applied by both the modify and the create command.
    */
   public DistributedVirtualPortgroup.ConfigSpec configSpec;
   /**
    * Whether the existing config version of the dvPG should be discarded.
    */
   public boolean discardExistingConfigVersion;
}
