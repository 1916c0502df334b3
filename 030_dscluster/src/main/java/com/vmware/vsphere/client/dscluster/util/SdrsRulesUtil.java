/*
 * Static helpers for the SDRS rule list: one builds a list item from an SdrsRuleInfo, taking its
 * VM data from a map keyed by VM reference; one builds that map from a VM result set. Two more
 * produce a datastore label and a hint. The label collapses several datastores into one localized
 * text, while the hint lists all their names.
 */
package com.vmware.vsphere.client.dscluster.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.drs.model.VmMonitorTargetData;
import com.vmware.vsphere.client.dscluster.model.configuration.SdrsRuleListItemData;
import com.vmware.vsphere.client.dscluster.model.configuration.SdrsRuleVmDatastoreData;
import com.vmware.vsphere.client.storagedrs.rules.SdrsRuleInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SdrsRulesUtil {

   public static SdrsRuleListItemData createSdrsRuleListItem(
      SdrsRuleInfo sdrsRuleInfo,
      Map<ManagedObjectReference, VmMonitorTargetData> vmsData) {

      SdrsRuleListItemData sdrsRuleListItemData = new SdrsRuleListItemData();

      sdrsRuleListItemData.rule = sdrsRuleInfo.rule;
      sdrsRuleListItemData.ruleType = sdrsRuleInfo.ruleType;
      // Null when the rule's VM is not in the map.
      sdrsRuleListItemData.vm = vmsData.get(sdrsRuleInfo.vm);

      return sdrsRuleListItemData;
   }

   public static Map<ManagedObjectReference, VmMonitorTargetData> getVmsMapByRef(
      Collection<VmMonitorTargetData> vmsResultSet) {

      Map<ManagedObjectReference, VmMonitorTargetData> vmsByRef =
         new HashMap<ManagedObjectReference, VmMonitorTargetData>();

      for (VmMonitorTargetData resultItem : vmsResultSet) {
         // The provider is cast to a managed object reference. A later item with the same
         // reference replaces an earlier one.
         ManagedObjectReference objRef = (ManagedObjectReference) resultItem.getProvider();
         vmsByRef.put(objRef, resultItem);
      }

      return vmsByRef;
   }

   public static String getSdrsRuleVmDatastoreName(SdrsRuleVmDatastoreData[] datastores) {
      // The array must not be empty: with zero entries the index at [0] throws
      // ArrayIndexOutOfBoundsException.
      if (datastores.length > 1) {
         return Util.getLocalizedString("sdrs.rules.config.multipleDatastores");
      }

      return datastores[0].name;
   }

   public static String getSdrsRuleVmDatastoreHint(SdrsRuleVmDatastoreData[] datastores) {
      if (datastores.length > 1) {
         StringBuilder hintBuilder = new StringBuilder();
         // The first name is appended as it is, and each later one goes through the multipleFormat
         // resource; for three datastores the result is name1 + format(name2) + format(name3).
         for (int i = 0; i < datastores.length; i++) {
            if (i == 0) {
               hintBuilder.append(datastores[i].name);
            } else {
               hintBuilder.append(Util.getLocalizedString("sdrs.rules.config.multipleFormat",
                  datastores[i].name));
            }
         }

         return hintBuilder.toString();
      }

      // With a single datastore, the hint is just its name.
      return datastores[0].name;
   }

}
