/*
 * Task command that reconfigures a distributed portgroup from its command spec. When the spec asks
 * for it, launch first overwrites the spec's config version with the value currently read through
 * the data service. It then resolves the portgroup by reference, calls reconfigure, and returns
 * the task object for the returned task reference.
 */
package com.vmware.vsphere.client.dvportgroup;

import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.TaskCommand;

public class DvPortgroupReconfigureCommand extends TaskCommand {

   private final DataService _dataService;

   public DvPortgroupReconfigureCommand(DvPortgroupReconfigureCommandSpec spec,
         DataService dataService) {
      setCommandSpec(spec);
      _dataService = dataService;
   }

   @Override
   protected Task launch() throws Exception {
      DvPortgroupReconfigureCommandSpec commandSpec =
            (DvPortgroupReconfigureCommandSpec) getCommandSpec();

      // Copying the current config.configVersion into the spec replaces whatever version it was
      // built with; the spec is modified in place, so the caller's object carries the new value
      // afterwards.
      if (commandSpec.discardExistingConfigVersion) {
         String currentConfigVersion = (String) QueryUtil.getProperty(_dataService, commandSpec.mor,
               "config.configVersion");
         commandSpec.configSpec.configVersion = currentConfigVersion;
      }

      DistributedVirtualPortgroup pg = (DistributedVirtualPortgroup) ManagedObjectUtil
            .getManagedObject(commandSpec.mor);

      ManagedObjectReference taskRef = pg.reconfigure(commandSpec.configSpec);
      return (Task) ManagedObjectUtil.getManagedObject(taskRef);
   }
}
