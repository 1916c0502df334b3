/*
 * Runs a product spec operation on a DVS as a server task. launch looks up the switch named by
 * spec.mor, sends the operation type in its string form together with spec.productSpec, and turns
 * the returned task reference into a Task object.
 */
package com.vmware.vsphere.client.dvs.commands;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.TaskCommand;
import com.vmware.vsphere.client.dvs.specs.DvsApplyProductSpecCommandSpec;

/**
 * Command that is responsible for executing a performProductSpecOperation on
 * the selected DVS.
 */
public class DvsApplyProductSpecCommand extends TaskCommand {
   public DvsApplyProductSpecCommand(DvsApplyProductSpecCommandSpec spec) {
      super();
      setCommandSpec(spec);
   }

   @Override
   protected Task launch() throws Exception {
      DvsApplyProductSpecCommandSpec spec = (DvsApplyProductSpecCommandSpec) getCommandSpec();
      DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil
            .getManagedObject(spec.mor);

      // operationType is converted with toString before the call, so a null operationType throws
      // NullPointerException before anything reaches the server.
      ManagedObjectReference mo = dvs.performProductSpecOperation(
            spec.operationType.toString(), spec.productSpec);
      Task task = (Task) ManagedObjectUtil.getManagedObject(mo);

      return task;
   }
}
