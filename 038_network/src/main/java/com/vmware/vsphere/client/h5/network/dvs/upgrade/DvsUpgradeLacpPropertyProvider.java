/*
 * Answers the two "lacpupgrade" properties for distributed switches: whether the LACP upgrade
 * action applies, and the data the upgrade wizard needs. Each answer is one query binding fetch
 * keyed by the switch reference.
 */
package com.vmware.vsphere.client.h5.network.dvs.upgrade;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vsphere.client.h5.network.dvs.upgrade.model.UpgradeLacpActionData;
import com.vmware.vsphere.client.h5.network.dvs.upgrade.model.UpgradeLacpDvsData;

public class DvsUpgradeLacpPropertyProvider implements PropertyProviderBean {

   private final QueryBindingService _queryBindingService;

   /**
    * The API version value that marks a switch still on single-LAG LACP.
    */
   private static final String LACP_VERSION_SINGLE_LAG = "singleLag";

   public DvsUpgradeLacpPropertyProvider(
         final QueryBindingService queryBindingService) {
      _queryBindingService = queryBindingService;
   }

   @ModelMetadata(type = { "DistributedVirtualSwitch",
         "VmwareDistributedVirtualSwitch" }, propertyNamespace = "lacpupgrade", property = "actionAvailable")
   public Boolean getDvsUpgradeLacpActionAvailable(
         ManagedObjectReference dvsRef) {
      UpgradeLacpActionData upgradeLacpData = _queryBindingService.prepare(
            UpgradeLacpActionData.class).fetch(dvsRef);
      // Available only when switch operations are supported, multiple LACP groups are supported,
      // and the version is still single-LAG. Calling equals on the constant means a null version
      // gives false. A version other than single-LAG also gives false.
      return upgradeLacpData.dvsOperationSupported
            && upgradeLacpData.multiLacpGroupSupported
            && LACP_VERSION_SINGLE_LAG.equals(upgradeLacpData.lacpApiVersion);

   }

   @ModelMetadata(type = { "DistributedVirtualSwitch",
         "VmwareDistributedVirtualSwitch" }, propertyNamespace = "lacpupgrade", property = "wizardData")
   public UpgradeLacpDvsData getDvsUpgradeLacpWizardData(
         ManagedObjectReference dvsRef) {
      // The fetched model is returned as is; the wizard reads its fields directly.
      UpgradeLacpDvsData upgradeLacpData = _queryBindingService.prepare(
            UpgradeLacpDvsData.class).fetch(dvsRef);
      return upgradeLacpData;
   }
}
