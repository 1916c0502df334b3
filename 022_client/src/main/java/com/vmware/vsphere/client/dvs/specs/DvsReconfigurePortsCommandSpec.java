package com.vmware.vsphere.client.dvs.specs;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

/**
 * Definition of the spec for the reconfigure distributed virtual port command
 * to keep definition distinct from implementation. Contains the necessary
 * arguments in order to execute the reconfigure of distributed virtual ports
 */
public class DvsReconfigurePortsCommandSpec extends BaseCommandSpec {

   /**
    * The port configuration to apply to the ports on the server
    */
   public DistributedVirtualPort.ConfigSpec[] configSpecs;
}
