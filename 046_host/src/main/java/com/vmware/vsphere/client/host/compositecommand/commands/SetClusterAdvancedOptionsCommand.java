/*
 * Turns the spec's key-value map into HA advanced options for a cluster. launch copies each map
 * entry into an OptionValue and places the array in a config spec whose only filled part is
 * dasConfig.option. It then returns the Task that the reconfiguration starts.
 */
package com.vmware.vsphere.client.host.compositecommand.commands;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.cluster.ConfigSpecEx;
import com.vmware.vim.binding.vim.cluster.DasConfigInfo;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.TaskCommand;
import com.vmware.vsphere.client.host.compositecommand.specs.SetClusterAdvancedOptionsCommandSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Task command that sets the spec's options as advanced (HA) options of the cluster named by the
 * spec's mor. The cluster is reconfigured in modify mode, so its other settings stay.
 */
public class SetClusterAdvancedOptionsCommand extends TaskCommand {

   public SetClusterAdvancedOptionsCommand(SetClusterAdvancedOptionsCommandSpec spec) {
      setCommandSpec(spec);
   }

   @Override
   protected Task launch() throws Exception {
      SetClusterAdvancedOptionsCommandSpec commandSpec = getCommandSpec();

      List<OptionValue> options = new ArrayList<OptionValue>();
      // A null map gives an empty option array rather than null, so the reconfiguration still
      // runs, with no options.
      if (commandSpec.options != null) {
         for (Map.Entry<String, Object> option : commandSpec.options.entrySet()) {
            // Each entry becomes one option with the same key and value, taken in the map's own
            // iteration order. A map {"k": 1} gives one OptionValue with key "k" and value 1.
            options.add(new OptionValue(option.getKey(), option.getValue()));
         }
      }

      ConfigSpecEx configSpec = new ConfigSpecEx();
      configSpec.dasConfig = new DasConfigInfo();
      configSpec.dasConfig.option = options.toArray(new OptionValue[options.size()]);

      ClusterComputeResource cluster =
            (ClusterComputeResource) ManagedObjectUtil.getManagedObject(commandSpec.mor);
      ManagedObjectReference taskRef = cluster.reconfigureEx(configSpec, true);
      return (Task) ManagedObjectUtil.getManagedObject(taskRef);
   }
}
