package com.vmware.vsphere.client.dvs.specs;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.common.compositecommand.BaseCommandSpec;

/**
 * Specification class for the reconfigure command
 */
@data
public class DvsReconfigureCommandSpec extends BaseCommandSpec {
   
   /**
    * Default serial version id.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Specification object for the reconfigure command.
    */
   public DistributedVirtualSwitch.ConfigSpec configSpec;
}
