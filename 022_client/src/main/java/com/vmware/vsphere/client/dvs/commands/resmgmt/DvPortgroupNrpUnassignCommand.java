/*
 * Reconfigures a distributed portgroup so that its default port config carries a network resource
 * pool key of "-1", then hands the resulting vSphere Task to the TaskCommand framework. The spec
 * supplies the portgroup reference and the config version to send; no other setting is placed in
 * the ConfigSpec.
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

/*
* The command that unassigns a given Dvportgroup from the NetworkResourcePool on which it is set as default.
*/
public class DvPortgroupNrpUnassignCommand extends TaskCommand {

   public DvPortgroupNrpUnassignCommand(final DvPortgroupNrpUnassignCommandSpec spec) {
      setCommandSpec(spec);
   }
   @Override
   protected Task launch() throws Exception {
      DvPortgroupNrpUnassignCommandSpec spec = (DvPortgroupNrpUnassignCommandSpec) getCommandSpec();
      DistributedVirtualPortgroup.ConfigSpec configSpec = new DistributedVirtualPortgroup.ConfigSpec();
      // The spec's config version is sent as given; the server compares it with the portgroup's
      // current version when applying the change.
      configSpec.configVersion = spec.configVersion;
      configSpec.defaultPortConfig = new DistributedVirtualPort.Setting();
      // Passing false as the inherited flag sets the key on the portgroup itself instead of
      // inheriting it from the switch.
      configSpec.defaultPortConfig.networkResourcePoolKey = new StringPolicy(false, "-1");

      DistributedVirtualPortgroup dvpg = (DistributedVirtualPortgroup) ManagedObjectUtil.getManagedObject(spec.mor);
      // Reconfigure returns only a reference, so it is resolved below into a Task proxy the caller
      // can track.
      ManagedObjectReference taskRef = dvpg.reconfigure(configSpec);
      return (Task) ManagedObjectUtil.getManagedObject(taskRef);
   }
}
