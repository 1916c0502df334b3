/*
 * Command spec built on BaseCommandSpec that pairs a portgroup ConfigSpec with a
 * discardExistingConfigVersion flag and holds data only.
 */
package com.vmware.vsphere.client.dvportgroup;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

public class DvPortgroupReconfigureCommandSpec extends BaseCommandSpec {

   public DistributedVirtualPortgroup.ConfigSpec configSpec;
   /**
    * Primitive boolean, so it reads false when never set.
    */
   public boolean discardExistingConfigVersion;

   private static final long serialVersionUID = 1L;
}
