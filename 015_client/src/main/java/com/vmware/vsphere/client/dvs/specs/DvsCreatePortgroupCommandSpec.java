package com.vmware.vsphere.client.dvs.specs;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.common.compositecommand.BaseCommandSpec;

/**
 * Specification class for the create portgroup command
 */
@data
public class DvsCreatePortgroupCommandSpec extends BaseCommandSpec {
   /**
    * Default serial id
    */
   private static final long serialVersionUID = 1L;

   /**
    * Specification object for the create portgroup(distributed virtual portgroup).
    */
   public DistributedVirtualPortgroup.ConfigSpec configSpec;
}
