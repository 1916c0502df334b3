/*
 * Moves a distributed switch to network resource control version3 by building a switch ConfigSpec
 * and calling reconfigure on the switch named by spec.mor. The spec's config version is used
 * unless it is the empty string, in which case the switch's current config.configVersion is read
 * through the DataService given to the constructor. The launch returns the Task for the
 * reconfiguration.
 */
package com.vmware.vsphere.client.dvs.commands.resmgmt;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.TaskCommand;
import com.vmware.vsphere.client.dvs.api.spec.ResControlUpgradeVersionCommandSpec;

/*
 * Command used to upgrade the NetworkResourceControlVersion of a DistributedVirtualSwitch
 * to version3.
 */
public class ResControlUpgradeVersionCommand extends TaskCommand {

   /**
    * Property path read from the switch when the spec gives no config version.
    */
   private final static String PROP_DVS_CONFIG_VERSION = "config.configVersion";
   private final DataService _dataService;

   public ResControlUpgradeVersionCommand(final ResControlUpgradeVersionCommandSpec spec, final DataService dataService) {
      setCommandSpec(spec);
      _dataService = dataService;
   }

   @Override
   protected Task launch() throws Exception {
      ResControlUpgradeVersionCommandSpec spec = (ResControlUpgradeVersionCommandSpec)getCommandSpec();
      String configVersion = spec.configVersion;
      // in case configVersion is not specified, query it
      if ("".equals(configVersion)) {
         // Only the empty string triggers this query; a null configVersion skips it and is sent as
         // null.
         configVersion = (String)QueryUtil.getProperty(_dataService, spec.mor, PROP_DVS_CONFIG_VERSION);
      }

      DistributedVirtualSwitch.ConfigSpec configSpec = new DistributedVirtualSwitch.ConfigSpec();
      configSpec.configVersion = configVersion;
      // The ConfigSpec field is a String, so the enum constant's name is stored rather than the
      // constant.
      configSpec.networkResourceControlVersion = DistributedVirtualSwitch.NetworkResourceControlVersion.version3.name();
      DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil.getManagedObject(spec.mor);
      ManagedObjectReference taskRef = dvs.reconfigure(configSpec);
      return (Task) ManagedObjectUtil.getManagedObject(taskRef);
   }
}
