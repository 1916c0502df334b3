/*
 * Applies one set of shares, reservation and limit values to the network adapters of several VMs
 * as a single composite mutation on a switch. apply attaches the per-VM reconfigure commands as
 * dependents of a placeholder root command bound to the switch and submits it through the
 * MutationService. getVmCommandSpecs builds one edit device change per adapter, carries each VM's
 * change version, and skips entries that are null, not editable or have no adapters.
 */
package com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp;

import com.vmware.vim.binding.vim.SharesInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vsphere.client.common.compositecommand.api.spec.DummyCommandSpec;
import com.vmware.vsphere.client.dvs.api.spec.VmVnicSpec;
import com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp.model.DvsVmVnicResourceSettingsSpec;
import com.vmware.vsphere.client.network.vm.api.spec.VmReconfigureCommandSpec;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class DvsVmVnicResourceSettingsDialogMutationProvider implements MutationProvider {

   private final MutationService _mutationService;

   public DvsVmVnicResourceSettingsDialogMutationProvider(MutationService mutationService) {
      _mutationService = mutationService;
   }

   /**
    * The root command carries the switch reference; a null or empty spec still submits the root,
    * with no dependents.
    */
   public OperationResult apply(ManagedObjectReference dvsRef,
            DvsVmVnicResourceSettingsSpec spec) {
      DummyCommandSpec rootCommandSpec = new DummyCommandSpec();
      rootCommandSpec.mor = dvsRef;
      rootCommandSpec.dependentSpecs = getVmCommandSpecs(spec);
      return _mutationService.apply(dvsRef, rootCommandSpec);
   }

   /**
    * Produces one reconfigure command per editable VM, each holding edit changes for every adapter
    * of that VM.
    */
   private VmReconfigureCommandSpec[] getVmCommandSpecs(DvsVmVnicResourceSettingsSpec spec) {
      List<VmReconfigureCommandSpec> commandSpecs = new ArrayList<>();

      if (spec != null && !ArrayUtils.isEmpty(spec.vnicSpecs)) {

         // One allocation object is built once and assigned to every adapter, so all edited
         // adapters share the same instance.
         VirtualEthernetCard.ResourceAllocation resourceAllocation = new VirtualEthernetCard.ResourceAllocation();
         resourceAllocation.share = new SharesInfo();
         resourceAllocation.share.shares = spec.sharesValue;
         // An unknown level name falls back to null instead of failing the whole request, and a
         // null name also gives null.
         try {
            resourceAllocation.share.level = spec.sharesLevel == null ? null
                  : SharesInfo.Level.valueOf(spec.sharesLevel);
         } catch(IllegalArgumentException e) {
            resourceAllocation.share.level = null;
         }
         resourceAllocation.reservation = spec.reservation;
         resourceAllocation.limit = spec.limit;

         for (VmVnicSpec vnicSpec: spec.vnicSpecs) {
            if (vnicSpec == null || !vnicSpec.deviceEditingAllowed || ArrayUtils.isEmpty(vnicSpec.networkAdapters)) {
               // Skip vnics that cannot be edited
               continue;
            }

            VmReconfigureCommandSpec commandSpec = new VmReconfigureCommandSpec();
            commandSpec.mor = vnicSpec.vmRef;

            ConfigSpec configSpec = new ConfigSpec();
            // Carries the VM's change version so that the reconfigure is applied against that
            // configuration version.
            configSpec.changeVersion = vnicSpec.changeVersion;

            List<VirtualDeviceSpec> deviceSpecs = new ArrayList<>();
            for (VirtualEthernetCard virtualEthernetCard : vnicSpec.networkAdapters) {
               // Overwrites the allocation on the adapter object taken from the spec, and that
               // same object is submitted as the edited device.
               virtualEthernetCard.resourceAllocation = resourceAllocation;
               VirtualDeviceSpec deviceSpec = new VirtualDeviceSpec();
               deviceSpec.operation = VirtualDeviceSpec.Operation.edit;
               deviceSpec.device = virtualEthernetCard;
               deviceSpecs.add(deviceSpec);
            }
            configSpec.deviceChange = deviceSpecs.toArray(new VirtualDeviceSpec[deviceSpecs.size()]);

            commandSpec.configSpec = configSpec;
            commandSpecs.add(commandSpec);
         }

      }

      return commandSpecs.toArray(new VmReconfigureCommandSpec[commandSpecs.size()]);
   }

}
