/*
 * Turns the upgrade wizard's choices into a command spec that applies a new product spec to a
 * switch, with optional NIOC and LACP version upgrades attached as dependent commands. How the
 * dependent specs are nested sets the order in which those follow-up upgrades run.
 */
package com.vmware.vsphere.client.h5.network.dvs.upgrade;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvsApplyProductSpecCommandSpec;
import com.vmware.vsphere.client.dvs.api.spec.LacpUpgradeVersionCommandSpec;
import com.vmware.vsphere.client.dvs.api.spec.ResControlUpgradeVersionCommandSpec;
import com.vmware.vsphere.client.h5.network.dvs.upgrade.model.DvsUpgradeWizardSpec;

import java.util.ArrayList;

/**
 * 
 * Construct the command spec for the various upgrade operation.
 * 
 */
public class DvsUpgradeSpecBuilder {

   /**
    * Build the command spec to upgrade the dvs based on the wizard spec.
    */
   public DvsApplyProductSpecCommandSpec buildDvsUpgradeCommandSpec(ManagedObjectReference dvsRef,
         DvsUpgradeWizardSpec spec) {
      DvsApplyProductSpecCommandSpec commandSpec = new DvsApplyProductSpecCommandSpec();
      commandSpec.mor = dvsRef;
      // The operation is always upgrade, and the product spec comes from the wizard spec as given.
      commandSpec.operationType = DistributedVirtualSwitch.ProductSpecOperationType.upgrade;
      commandSpec.productSpec = spec.productSpec;

      ArrayList<BaseCommandSpec> dependentSpecs = new ArrayList<>();
      // The NIOC spec is added first so that an LACP spec can be chained beneath it.
      if (spec.implicitNiocUpgrade) {
         ResControlUpgradeVersionCommandSpec niocVersionUpgradeSpec = buildDvsResControlUpgradeCommandSpec(dvsRef);
         dependentSpecs.add(niocVersionUpgradeSpec);
      }
      if (spec.implicitLacpUpgrade) {
         LacpUpgradeVersionCommandSpec lacpVersionUpgradeSpec = buildDvsLacpUpgradeCommandSpec(dvsRef,
               spec.isMultiLagLacpSupported);
         // add lacp upgrade execution after nioc upgrade.
         if (dependentSpecs.size() == 1) {
            // When the NIOC spec is present it is the only entry, so the LACP spec becomes its
            // dependent and runs after it; with both flags set the chain is product spec, then
            // NIOC, then LACP. Without NIOC, the LACP spec sits directly under the product spec
            // command.
            dependentSpecs.get(0).dependentSpecs = new BaseCommandSpec[] { lacpVersionUpgradeSpec };
         } else {
            dependentSpecs.add(lacpVersionUpgradeSpec);
         }
      }

      // With neither flag set, dependentSpecs is an empty array, not null.
      commandSpec.dependentSpecs = dependentSpecs.toArray(new BaseCommandSpec[dependentSpecs.size()]);
      return commandSpec;
   }

   /**
    * Build the command spec parameter to upgrade the lacp version on dvs
    */
   public LacpUpgradeVersionCommandSpec buildDvsLacpUpgradeCommandSpec(ManagedObjectReference dvsRef,
         boolean isMultiLagLacpSupported) {
      LacpUpgradeVersionCommandSpec lacpVersionUpgradeSpec = new LacpUpgradeVersionCommandSpec();
      lacpVersionUpgradeSpec.mor = dvsRef;

      // Without multi-LAG support, apiVersion is left unset.
      if (isMultiLagLacpSupported) {
         lacpVersionUpgradeSpec.apiVersion = VmwareDistributedVirtualSwitch.LacpApiVersion.multipleLag.name();
      }
      lacpVersionUpgradeSpec.configVersion = "";

      return lacpVersionUpgradeSpec;
   }

   /**
    * Build the command spec parameter to upgrade the nioc version on dvs
    */
   public ResControlUpgradeVersionCommandSpec buildDvsResControlUpgradeCommandSpec(ManagedObjectReference dvsRef) {
      ResControlUpgradeVersionCommandSpec niocVersionUpgradeSpec = new ResControlUpgradeVersionCommandSpec();
      niocVersionUpgradeSpec.mor = dvsRef;
      niocVersionUpgradeSpec.configVersion = "";

      return niocVersionUpgradeSpec;

   }

}
