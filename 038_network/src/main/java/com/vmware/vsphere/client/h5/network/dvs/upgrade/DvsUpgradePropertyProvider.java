/*
 * Serves three read-only properties in the dvsupgrade namespace of a distributed switch: whether
 * an upgrade is available, the data the upgrade wizard needs, and a per-host compatibility list
 * for a chosen product spec. Each getter carries ModelMetadata, so the data layer calls it with
 * the switch reference. The first two fill model classes through the binding service. The host
 * list runs a query for the switch's hosts and compatibility results, then fetches host names and
 * icons by binding and merges them. Versions are compared as integers made by stripping dots.
 */
package com.vmware.vsphere.client.h5.network.dvs.upgrade;

import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchManager;
import com.vmware.vim.binding.vim.dvs.ProductSpec;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vsphere.client.h5.network.dvs.upgrade.model.HostCompatibilityListItem;
import com.vmware.vsphere.client.h5.network.dvs.upgrade.model.HostData;
import com.vmware.vsphere.client.h5.network.dvs.upgrade.model.UpgradeDvsActionData;
import com.vmware.vsphere.client.h5.network.dvs.upgrade.model.UpgradeDvsData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Property provider for the dvsupgrade properties of a Distributed Virtual Switch object.
 */
public class DvsUpgradePropertyProvider implements PropertyProviderBean {

   /**
    * Used to bring in all dvs types.
    */
   private static final String ANY_DVS_TYPE = "AnyDistributedVirtualSwitch";
   /**
    * Both names serve as the selected property names in the query and as the keys that read the
    * values back from the result item.
    */
   private static final String DVS_HOST_COMPATIBILITY_PROPERTY = "dvsHostCompatibility";
   private static final String DVS_HOST_PROPERTY = "host";

   /**
    * Used only for the host compatibility query; the binding service fills the model classes in
    * every method.
    */
   private final QueryService _queryService;
   private final QueryBindingService _queryBindingService;

   public DvsUpgradePropertyProvider(QueryBindingService queryBindingService, QueryService queryService) {
      this._queryBindingService = queryBindingService;
      this._queryService = queryService;
   }

   @ModelMetadata(type = {"DistributedVirtualSwitch", "VmwareDistributedVirtualSwitch"}, 
      propertyNamespace = "dvsupgrade", 
      property = "actionAvailable")
   public Boolean getDvsUpgradeActionAvailable(ManagedObjectReference dvsRef) {
      UpgradeDvsActionData upgradeDvsData = _queryBindingService.prepare(UpgradeDvsActionData.class).fetch(dvsRef);
      // A current version and at least one supported spec are both required; otherwise the method
      // falls through to false.
      if (upgradeDvsData.currentSwitchSpec != null && upgradeDvsData.currentSwitchSpec.version != null
            && upgradeDvsData.supportedSwitchSpec != null && !ArrayUtils.isEmpty(upgradeDvsData.supportedSwitchSpec)) {
         // For example, a current 5.1.0 becomes 510 and a supported 5.5.0 becomes 550, so the loop
         // returns true at the first larger supported version it meets.
         int currentSwitchVersion = convertSwitchVersionToInt(upgradeDvsData.currentSwitchSpec.version);
         for (ProductSpec productSpec : upgradeDvsData.supportedSwitchSpec) {
            int supportedSwitchVersion = convertSwitchVersionToInt(productSpec.version);
            if (supportedSwitchVersion > currentSwitchVersion) {
               return true;
            }
         }
      }
      return false;
   }

   @ModelMetadata(type = {"DistributedVirtualSwitch", "VmwareDistributedVirtualSwitch"}, 
      propertyNamespace = "dvsupgrade", 
      property = "wizardData")
   public UpgradeDvsData getDvsUpgradeWizardData(ManagedObjectReference dvsRef) {
      UpgradeDvsData upgradeDvsData = _queryBindingService.prepare(UpgradeDvsData.class).fetch(dvsRef);
      return upgradeDvsData;
   }

   /**
    * Returns collection of the hosts used by the specified DVS and checks whether they are compliant
    * with the specified product spec
    * 
    * @param dvsRef
    *           reference to the DVS object
    * @param productSpec
    *           the product spec to check compliance
    * @return collection of hosts with compliant status
    */
   @SuppressWarnings("unchecked")
   @ModelMetadata(type = {"DistributedVirtualSwitch",
         "VmwareDistributedVirtualSwitch" }, propertyNamespace = "dvsupgrade", property = "hostCompatibility")
   public List<HostCompatibilityListItem> getDvsUpgradeHostCompatibilityData(ManagedObjectReference dvsRef,
         ProductSpec productSpec) {
      // Selects the compatibility results and host references of the switch whose model key is
      // dvsRef, across any switch type, with productSpec passed as the parameter of the
      // compatibility property.
      ResultSet result = _queryService.select(DVS_HOST_COMPATIBILITY_PROPERTY, DVS_HOST_PROPERTY)
            .from(ANY_DVS_TYPE)
            .where(LogicalOperator.AND, new PropertyPredicate[] { 
            		new PropertyPredicate(DVS_HOST_COMPATIBILITY_PROPERTY + "/@param",
                  PropertyPredicate.ComparisonOperator.EQUAL, productSpec),
            new PropertyPredicate("@modelKey", PropertyPredicate.ComparisonOperator.EQUAL, dvsRef) }).fetch();

      // No matching switch yields null, while a switch without hosts yields an empty list below,
      // so callers must handle both.
      if (result.getItems().isEmpty()) {
         return null;
      }
      ResourceItem resultItem = result.getItems().get(0);

      DistributedVirtualSwitchManager.CompatibilityResult[] hostCompatibilityResult = resultItem.get(DVS_HOST_COMPATIBILITY_PROPERTY);
      ManagedObjectReference[] hosts = resultItem.get(DVS_HOST_PROPERTY);
      List<HostCompatibilityListItem> allHostListItems = new ArrayList<>();
      if (ArrayUtils.isEmpty(hosts)) {
         return allHostListItems;
      }
      Map<ManagedObjectReference, HostData> hostRefToDataMap = new HashMap<>();
      // One batched fetch covers all hosts, and the map keyed by each HostData's provider
      // reference lets each compatibility result find its host's name and icon.
      Collection<HostData> hostDataCollection = _queryBindingService.prepare(HostData.class).fetch(Arrays.asList(hosts));
      for (HostData hostData : hostDataCollection) {
         hostRefToDataMap.put((ManagedObjectReference) hostData.provider, hostData);
      }

      // If hosts are found but there are no compatibility results, the returned list stays empty.
      if (hostCompatibilityResult != null) {
         List<HostCompatibilityListItem> compatibleHostListItems = new ArrayList<>();
         for (DistributedVirtualSwitchManager.CompatibilityResult compatibilityResult : hostCompatibilityResult) {
            HostCompatibilityListItem item = new HostCompatibilityListItem();
            HostData hostData = hostRefToDataMap.get(compatibilityResult.host);
            // A result whose host was not fetched still gets an item, only without name and icon.
            if (hostData != null) {
               item.hostName = hostData.name;
               item.hostIcon = hostData.iconId;
            }
            item.compatibilityErrors = getCompatibilityErrors(compatibilityResult.error);
            // Null errors mark a compatible host, and such items are held back and appended after
            // the loop, so hosts with errors come first; results A ok, B failing, C ok give B, A,
            // C.
            if (item.compatibilityErrors == null) {
               compatibleHostListItems.add(item);
            } else {
               allHostListItems.add(item);
            }
         }
         allHostListItems.addAll(compatibleHostListItems);
      }
      return allHostListItems;
   }

   /**
    * Returns list of the compatibility errors
    * 
    * @param exceptions
    *           exceptions that contain information about compatibility errors
    * @return list of the compatibility error strings
    */
   private List<String> getCompatibilityErrors(Exception[] exceptions) {
      // Null is the caller's signal for a compatible host. A non-empty array whose exceptions
      // carry no messages gives an empty list rather than null, so that host still counts as
      // incompatible.
      if (ArrayUtils.isEmpty(exceptions)) {
         return null;
      }
      List<String> errors = new ArrayList<>();
      for (Exception exception : exceptions) {
         // Runtime faults contribute each non-null fault message text; other exceptions contribute
         // their localized message when present.
         if (exception instanceof RuntimeFault) {
            LocalizableMessage[] faults = ((RuntimeFault) exception).getFaultMessage();
            if (!ArrayUtils.isEmpty(faults)) {
               for (LocalizableMessage faultMessage : faults) {
                  if (faultMessage != null && faultMessage.getMessage() != null) {
                     errors.add(faultMessage.getMessage());
                  }
               }
            }
         } else if (exception.getLocalizedMessage() != null) {
            errors.add(exception.getLocalizedMessage());
         }
      }
      return errors;
   }

   /**
    * Extract number by removing the dots in the specified version. eg version 5.1.0 is returned as
    * 510.
    */
   private int convertSwitchVersionToInt(String switchVersion) {
      // A null or empty version counts as 0, below any real version, so a supported spec without a
      // version never makes the action available.
      if (StringUtils.isEmpty(switchVersion)) {
         return 0;
      }
      // The pattern removes runs of dots, so 6.0.0 becomes 600; any other non-digit character
      // makes parseInt throw NumberFormatException.
      return Integer.parseInt(switchVersion.replaceAll("\\.*", ""));
   }

}
