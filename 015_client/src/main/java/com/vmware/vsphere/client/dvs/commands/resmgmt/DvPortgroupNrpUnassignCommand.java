/*
 * Builds a portgroup reconfiguration that clears the network resource pool assignment in the
 * default port setting, submits it to the portgroup named in the spec, and returns the task that
 * the call starts. The constructor only stores the spec; launch reads it back and does all the
 * work.
 */
package com.vmware.vsphere.client.dvs.commands.resmgmt;

import com.vmware.vim.binding.vim.StringPolicy;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.TaskCommand;
import com.vmware.vsphere.client.dvs.specs.resmgmt.DvPortgroupNrpUnassignCommandSpec;

/**
 * Command that unassigns the network resource pool from a DV Portgroup.
 *
 */
public class DvPortgroupNrpUnassignCommand extends TaskCommand{

   public DvPortgroupNrpUnassignCommand(DvPortgroupNrpUnassignCommandSpec spec) {
      setCommandSpec(spec);
   }

   protected Task launch() throws Exception {

      DvPortgroupNrpUnassignCommandSpec commandSpec =
            (DvPortgroupNrpUnassignCommandSpec) getCommandSpec();

      DistributedVirtualPortgroup.ConfigSpec configSpec =
            new DistributedVirtualPortgroup.ConfigSpec();

      // The version is copied from the spec as given; it is not refreshed from the server here.
      configSpec.configVersion = commandSpec.configVersion;
      configSpec.defaultPortConfig = new DistributedVirtualPort.Setting();
      // Only the pool key policy of the default port setting is filled in; no other part of the
      // config spec is set.
      configSpec.defaultPortConfig.networkResourcePoolKey = new StringPolicy(false, "-1");

      DistributedVirtualPortgroup dvpg = (DistributedVirtualPortgroup) ManagedObjectUtil
            .getManagedObject(commandSpec.mor);
      ManagedObjectReference taskRef = dvpg.reconfigure(configSpec);

      Task result = (Task) ManagedObjectUtil.getManagedObject(taskRef);

      return result;
   }
}
