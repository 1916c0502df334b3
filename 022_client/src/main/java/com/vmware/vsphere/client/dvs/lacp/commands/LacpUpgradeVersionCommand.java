package com.vmware.vsphere.client.dvs.lacp.commands;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.TaskCommand;
import com.vmware.vsphere.client.dvs.api.spec.LacpUpgradeVersionCommandSpec;

/**
 * A command that takes:
 * (1) a reference to a distributed virtual switch (DVS),
 * sets its LACP API version and optionally its config version.
 */
public class LacpUpgradeVersionCommand extends TaskCommand {
   private static final String PROP_CONFIG_VERSION = "config.configVersion";

   private final DataService _dataService;

   public LacpUpgradeVersionCommand(final LacpUpgradeVersionCommandSpec spec,
                                    final DataService dataService) {
      setCommandSpec(spec);
      _dataService = dataService;
   }

   @Override
   protected Task launch() throws Exception {
      LacpUpgradeVersionCommandSpec commandSpec = (LacpUpgradeVersionCommandSpec)getCommandSpec();

      // Create the ConfigSpec for reconfiguration
      VmwareDistributedVirtualSwitch.ConfigSpec spec = new VmwareDistributedVirtualSwitch.ConfigSpec();
      // A version given by the caller is sent unchanged.
      spec.configVersion = commandSpec.configVersion;
      spec.lacpApiVersion = commandSpec.apiVersion;

      // Carry out the reconfiguration
      DistributedVirtualSwitch dvs =
         (DistributedVirtualSwitch)ManagedObjectUtil.getManagedObject(commandSpec.mor);
      // A null or empty config version is replaced by the switch's current version, read just
      // before the reconfigure call. The reconfigure then applies against the state as it is now.
      if (spec.configVersion == null || spec.configVersion.equals("")) {
         // Config version is not provided. We need to get the current one :(
         String currentConfigVersion = (String)QueryUtil.getProperty(_dataService, commandSpec.mor, PROP_CONFIG_VERSION);
         spec.configVersion = currentConfigVersion;
      }
      ManagedObjectReference taskRef = dvs.reconfigure(spec);
      return (Task)ManagedObjectUtil.getManagedObject(taskRef);
   }
}
