/*
 * Command spec naming a portgroup and the network system reference through which it is removed;
 * both fields are public and are set directly by callers.
 */
package com.vmware.vsphere.client.network.host.specs;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.common.compositecommand.BaseCommandSpec;

/**
 * Remove a portgroup through the given network system
 */
@data
public class RemovePortgroupCommandSpec extends BaseCommandSpec {

   private static final long serialVersionUID = 1L;
   public ManagedObjectReference networkSystemReference;
   public String portgroupName;
}
