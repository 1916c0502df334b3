/*
 * Switches a distributed switch to network resource control version 3 by sending a switch
 * reconfiguration and returning the task it starts. The spec supplies the switch reference and,
 * optionally, its current configuration version. The data service passed to the constructor is
 * used only when that version has to be looked up.
 */
package com.vmware.vsphere.client.dvs.commands.resmgmt;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.TaskCommand;
import com.vmware.vsphere.client.dvs.specs.resmgmt.ResControlUpgradeVersionCommandSpec;

/** 
 *  This command upgrades resource control of DVS to V3.
 */
public class ResControlUpgradeVersionCommand extends TaskCommand {

   /**
    * Property path read through the data service when the spec carries no configuration version.
    */
   private static final String PROP_DVS_CONFIG_VERSION = "config.configVersion";


   private final DataService _dataService;

   public ResControlUpgradeVersionCommand(ResControlUpgradeVersionCommandSpec spec, DataService dataSerivce) {
      setCommandSpec(spec);
      this._dataService = dataSerivce;
   }

   protected Task launch() throws Exception {

      ResControlUpgradeVersionCommandSpec commandSpec = (ResControlUpgradeVersionCommandSpec) getCommandSpec();

      String configVersion = commandSpec.configVersion;
      // Only the empty string triggers the lookup; a null version is passed on to the config spec
      // unchanged.
      if ("".equals(configVersion)) {
         configVersion = (String) QueryUtil.getProperty(_dataService, commandSpec.mor, PROP_DVS_CONFIG_VERSION);
      }

      // Populate DVS ConfigSpec
      DistributedVirtualSwitch.ConfigSpec configSpec =
            new DistributedVirtualSwitch.ConfigSpec();

      configSpec.configVersion = configVersion;
      configSpec.networkResourceControlVersion = DistributedVirtualSwitch.NetworkResourceControlVersion.version3.name();

      DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil.getManagedObject(commandSpec.mor);
      ManagedObjectReference taskRef = dvs.reconfigure(configSpec);
      Task result = (Task) ManagedObjectUtil.getManagedObject(taskRef);

      return result;
   }
}
