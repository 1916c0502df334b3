/*
 * Command spec for the portgroup reconfigure command: the config spec to apply, and a flag that
 * makes launch substitute the current config version before reconfiguring.
 */
package com.vmware.vsphere.client.dvportgroup;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vsphere.client.common.compositecommand.BaseCommandSpec;

public class DvPortgroupReconfigureCommandSpec extends BaseCommandSpec {

   public DistributedVirtualPortgroup.ConfigSpec configSpec;
   public boolean discardExistingConfigVersion;

   private static final long serialVersionUID = 1L;

}
