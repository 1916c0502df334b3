package com.vmware.vsphere.client.dvs.specs;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.common.compositecommand.BaseCommandSpec;

/**
 * Spec that transfers the parameters of ReconfigurePorts command.
 */
@data
public class DvsReconfigurePortsCommandSpec extends BaseCommandSpec {

   /**
    * Default serial ID.
    */
   private static final long serialVersionUID = 1L;

   /**
    * The configSpecs.
    */
   public DistributedVirtualPort.ConfigSpec[] configSpecs;
}
