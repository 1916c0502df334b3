/*
 * Applies two host network mutations to standard virtual switches and validates one of them.
 * Removal reads the host's config.network, builds a config that removes each port group of the
 * switch and the VMkernel NICs on those groups, applies it, then removes the switch itself.
 * Validation returns a message when the switch holds all the default-stack VMkernel NICs. Editing
 * finds the switch by name in the network system's info, writes the dialog values into its spec
 * and sends that spec back. The edit path puts several failures on the result's error, while
 * removal and validation let exceptions propagate.
 */
package com.vmware.vsphere.client.h5.network.host.virtualswitch;

import com.vmware.vim.binding.vim.fault.HostConfigFault;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.fault.ResourceInUse;
import com.vmware.vim.binding.vim.host.ConfigChange;
import com.vmware.vim.binding.vim.host.NetworkConfig;
import com.vmware.vim.binding.vim.host.NetworkInfo;
import com.vmware.vim.binding.vim.host.NetworkSystem;
import com.vmware.vim.binding.vim.host.PortGroup;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.h5.network.host.HostNetworkingService;
import com.vmware.vsphere.client.h5.network.host.virtualswitch.model.EditStandardSwitchDialogData;
import com.vmware.vsphere.client.h5.network.host.virtualswitch.spec.RemoveVirtualSwitchSpec;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles VirtualSwitch mutations
 */
public class HostVirtualSwitchMutationProvider implements MutationProvider {

   /**
    * Host property path read by both the remove apply and validate.
    */
   private static final String CONFIG_NETWORK = "config.network";
   private final QueryExecutor queryExecutor;
   private final HostNetworkingService hostNetworkingService;

   private static final Log _logger = LogFactory.getLog(HostVirtualSwitchMutationProvider.class);

   public HostVirtualSwitchMutationProvider(QueryExecutor queryExecutor, HostNetworkingService hostNetworkingService) {
      this.queryExecutor = queryExecutor;
      this.hostNetworkingService = hostNetworkingService;
   }

   /**
    * Exceptions from the property read, the network system lookup or either host call propagate to
    * the caller rather than being set on the result.
    */
   public OperationResult apply(final ManagedObjectReference host, final RemoveVirtualSwitchSpec spec) throws Exception {
      OperationResult result = new OperationResult();
      result.entity = host;

      NetworkInfo networkInfo = (NetworkInfo) queryExecutor.getProperty(host, CONFIG_NETWORK);
      NetworkConfig newConfig = getRemovePortgroupsConfig(spec.vSwitchName, networkInfo);

      NetworkSystem networkSystem = hostNetworkingService.getNetworkSystem(host);
      // Port groups and their VMkernel NICs are removed first, in modify mode, so the switch is
      // empty when removeVirtualSwitch runs; if this call throws, removeVirtualSwitch is never
      // reached.
      networkSystem.updateNetworkConfig(newConfig, ConfigChange.Mode.modify.name());
      networkSystem.removeVirtualSwitch(spec.vSwitchName);

      return result;
   }

   public OperationResult apply(final ManagedObjectReference host, final EditStandardSwitchDialogData dialogData) {
      OperationResult result = new OperationResult();
      result.entity = host;

      // A null dialog returns an invalid-entity fault in the result instead of throwing.
      if (dialogData == null) {
         _logger.error("EditStandardSwitchDialogData cannot be null");
         result.error = MixedUtil.getInvalidEntityFault();
         return result;
      }

      NetworkSystem networkSystem;
      // A failed network system lookup becomes the result error and is not rethrown.
      try {
         networkSystem = hostNetworkingService.getNetworkSystem(host);
      } catch (Exception ex) {
         result.error = ex;
         return result;
      }
      VirtualSwitch[] virtualSwitches = networkSystem.getNetworkInfo().getVswitch();

      // Lookup uses the name from the dialog's properties, which is also the key passed to
      // updateVirtualSwitch.
      VirtualSwitch virtualSwitch = NetworkUtil.getVswitchByName(dialogData.propertiesData.name, virtualSwitches);
      if (virtualSwitch == null) {
         _logger.error(String.format("Virtual switch with name '%s' does not exist", dialogData.propertiesData.name));
         result.error = MixedUtil.getInvalidEntityFault();
         return result;
      }

      // The builder writes the dialog values into the found switch's own spec object and returns
      // that same object. It throws IllegalArgumentException if any dialog section is null, and
      // that exception is not caught here.
      VirtualSwitch.Specification vSwitchSpec = HostVirtualSwitchParser.buildVSwitchSpec(virtualSwitch, dialogData);
      try {
         networkSystem.updateVirtualSwitch(dialogData.propertiesData.name, vSwitchSpec);
      } catch (NotFound | ResourceInUse | HostConfigFault e) {
         _logger.error(String.format("Virtual switch with name '%s' could no be updated",
               dialogData.propertiesData.name));
         result.error = e;
      }
      return result;
   }

   public ValidationResult validate(final ManagedObjectReference host, final RemoveVirtualSwitchSpec spec)
         throws Exception {
      // Spec and switch name must be present; a missing one throws IllegalArgumentException before
      // any host read.
      Validate.notNull(spec);
      Validate.notNull(spec.vSwitchName);

      ValidationResult validationResult = new ValidationResult();
      NetworkInfo networkInfo = (NetworkInfo) queryExecutor.getProperty(host, CONFIG_NETWORK);
      // Without network info the check is skipped and the result carries no message.
      if (networkInfo != null) {
         VirtualNic[] defaultNetStackVnics = NetworkUtil.getDefaultNetStackVnics(networkInfo);

         // When the default-stack VMkernel NICs all belong to this switch, the localized
         // managementVmkernelError text becomes the validation result.
         if (NetworkUtil.areAllVnicsBelongingTo(spec.vSwitchName, networkInfo, defaultNetStackVnics)) {
            validationResult.result = NetworkStringUtil.getString("removeVirtualSwitch.managementVmkernelError");
         }
      }

      return validationResult;
   }

   /**
    * Constructs the network config that is needed in order to remove all portgroups for a particular
    * vswitch, together with the vnics attached to them
    */
   private NetworkConfig getRemovePortgroupsConfig(String virtualSwitchName, NetworkInfo networkInfo) {
      NetworkConfig networkConfig = new NetworkConfig();
      PortGroup[] portgroups = NetworkUtil.getVswitchPortgroups(virtualSwitchName, networkInfo);

      List<PortGroup.Config> portgroupConfigs = new ArrayList<>();
      List<VirtualNic.Config> vnicConfigs = new ArrayList<>();

      // Example: a switch with port groups A and B, where vmk1 sits on A, gives two port group
      // removes and one vnic remove for vmk1.
      for (PortGroup portgroup : portgroups) {
         PortGroup.Config portgroupConfig = new PortGroup.Config();
         portgroupConfig.spec = portgroup.spec;
         portgroupConfig.changeOperation = ConfigChange.Operation.remove.name();
         portgroupConfigs.add(portgroupConfig);

         // create a remove vnic mutation for the vnics associated with the portgroup
         for (VirtualNic vnic : networkInfo.vnic) {
            // Names match case-insensitively; a vnic whose portgroup is null never matches, since
            // equalsIgnoreCase returns false for null.
            if (portgroup.spec.name.equalsIgnoreCase(vnic.portgroup)) {
               VirtualNic.Config vnicConfig = new VirtualNic.Config();
               vnicConfig.portgroup = portgroup.spec.name;
               vnicConfig.device = vnic.device;
               vnicConfig.changeOperation = ConfigChange.Operation.remove.name();
               vnicConfigs.add(vnicConfig);
            }
         }
      }

      // Array order follows the port group order, with each group's vnics in the order of
      // networkInfo.vnic.
      networkConfig.vnic = vnicConfigs.toArray(new VirtualNic.Config[vnicConfigs.size()]);
      networkConfig.portgroup = portgroupConfigs.toArray(new PortGroup.Config[portgroupConfigs.size()]);
      return networkConfig;
   }
}
