package com.vmware.vsphere.client.dvs.specs;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.common.compositecommand.BaseCommandSpec;

/**
 *  Spec for create command of dvs
 */
@data
public class DvsCreateCommandSpec extends BaseCommandSpec {

   /**
    * Default serial Id.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Specification object for the create command
    */
   public DistributedVirtualSwitch.CreateSpec createSpec;   
}
