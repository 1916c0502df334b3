package com.vmware.vsphere.client.network.host.specs;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

/**
 * Input for RemovePortgroupCommand: the portgroup named portgroupName is removed through the
 * NetworkSystem at networkSystemReference.
 */
public class RemovePortgroupCommandSpec extends BaseCommandSpec {

   /**
    * NetworkSystem for on which the portgroup removal will be performed.
    */
   public ManagedObjectReference networkSystemReference;

   /**
    * Portgroup name.
    */
   public String portgroupName;
}
