/*
 * Answers the two "niocupgrade" properties for distributed switches: whether the NIOC upgrade
 * action can be offered, and the data its wizard needs. Each answer is one query binding fetch
 * keyed by the switch reference.
 */
package com.vmware.vsphere.client.h5.network.dvs.upgrade;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vsphere.client.h5.network.dvs.upgrade.model.UpgradeNiocActionData;
import com.vmware.vsphere.client.h5.network.dvs.upgrade.model.UpgradeNiocDvsData;

public class DvsUpgradeNiocPropertyProvider implements PropertyProviderBean {

   private final QueryBindingService _queryBindingService;

   public DvsUpgradeNiocPropertyProvider(final QueryBindingService queryBindingService) {
      _queryBindingService = queryBindingService;
   }

   @ModelMetadata(type = { "DistributedVirtualSwitch", "VmwareDistributedVirtualSwitch" }, propertyNamespace = "niocupgrade", property = "actionAvailable")
   public Boolean getDvsUpgradeNiocActionAvailable(ManagedObjectReference dvsRef) {
      UpgradeNiocActionData upgradeNiocData = _queryBindingService.prepare(UpgradeNiocActionData.class).fetch(dvsRef);
      // All four conditions must hold. For example, a switch at resource management version 2 that
      // supports version 3 gives true, and a switch already at version 3 gives false.
      return upgradeNiocData.dvsOperationSupported &&
             upgradeNiocData.networkResourceManagementSupported &&
             upgradeNiocData.networkResourceControlVer3Supported &&
             (upgradeNiocData.networkResourceManagementVersion < 3);
   }

   @ModelMetadata(type = { "DistributedVirtualSwitch", "VmwareDistributedVirtualSwitch" }, propertyNamespace = "niocupgrade", property = "wizardData")
   public UpgradeNiocDvsData getDvsUpgradeNiocWizardData(ManagedObjectReference dvsRef) {
      // The fetched model is returned unchanged for the wizard to read.
      UpgradeNiocDvsData upgradeNiocData = _queryBindingService.prepare(UpgradeNiocDvsData.class).fetch(dvsRef);
      return upgradeNiocData;
   }
}
