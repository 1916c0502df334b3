/*
 * Turns a datastore cluster's Storage DRS per-VM configuration into display rows.
 * buildVmOverridesList walks the VM config entries and looks up each VM's name and icon by the
 * entry's VM reference. It fills localized automation-level and intra-VM affinity texts from the
 * two private helpers, which fall back to the cluster defaults when a VM leaves a setting unset.
 * The raw values travel alongside in SdrsVmOverridesRawData.
 */
package com.vmware.vsphere.client.dsclusterui.util;

import com.vmware.vim.binding.vim.storageDrs.PodConfigInfo;
import com.vmware.vim.binding.vim.storageDrs.VmConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.dsclusterui.model.configuration.DsClusterDefaultOverridesData;
import com.vmware.vsphere.client.dsclusterui.model.configuration.SdrsVmOverridesRawData;
import com.vmware.vsphere.client.dsclusterui.model.configuration.VmOverrideData;
import com.vmware.vsphere.client.dsclusterui.model.configuration.VmOverridesListItemData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DsVmOverridesUtil {
   
   /**
    * Builds the overrides list from the data received from the config data and vm data.
    */
   public static List<VmOverridesListItemData> buildVmOverridesList(
         DsClusterDefaultOverridesData configData, 
         Map<ManagedObjectReference, VmOverrideData> vmData){
      
      // Leave the list empty if we have no overrides or SDRS is disabled for the DS Cluster
      if (configData != null && configData.vmConfig != null && configData.sdrsEnabled) {
         
         // Sized to the number of config entries, an upper bound because entries with no
         // overridden setting are skipped.
         List<VmOverridesListItemData> resultOverrides = 
               new ArrayList<VmOverridesListItemData>(configData.vmConfig.length);
         
         for (VmConfigInfo vmItem : configData.vmConfig) {
            // An entry is a row only when at least one of behavior, intraVmAffinity or enabled is
            // set; an entry with all three null produces nothing.
            if (vmItem.behavior != null || 
                  vmItem.intraVmAffinity != null || 
                  vmItem.enabled != null) {
               
               VmOverridesListItemData vmOverrideListItem = new VmOverridesListItemData();
               // A VM missing from vmData leaves vm null, since Map.get returns null for an absent
               // key.
               vmOverrideListItem.vm = vmData.get(vmItem.vm);
               vmOverrideListItem.sdrsAutomationLevelText = 
                     getSdrsAutomationLevelText(vmItem.behavior, configData.defaultVmAutomationLevel, vmItem.enabled);
               vmOverrideListItem.intraVmAffinityText = 
                     getIntraVmAffinityText(vmItem.intraVmAffinity, configData.defaultIntraVmAffinity);
               // Stores the per-VM values exactly as read, nulls included, beside the cluster
               // defaults.
               vmOverrideListItem.rawData = new SdrsVmOverridesRawData(vmItem.behavior,
                     configData.defaultVmAutomationLevel,
                     vmItem.enabled,
                     vmItem.intraVmAffinity,
                     configData.defaultIntraVmAffinity);
               
               resultOverrides.add(vmOverrideListItem);
               
            }
         }
         return resultOverrides;
      }
      
      // Callers get an immutable empty list here, unlike the ArrayList returned when overrides are
      // built.
      return Collections.emptyList();
   }

   /**
    * An explicit VM behavior wins: automated and manual each map to their own text. With no
    * behavior, enabled set to false gives Disabled; otherwise the cluster default is wrapped in
    * the cluster-default text. Example: behavior null, enabled null, default manual gives cluster
    * default with Manual. Any other combination, such as an unrecognized behavior string, returns
    * null.
    */
   private static String getSdrsAutomationLevelText(String vmAutomationLevel, 
         String defaultVmAutomationLevel, Boolean enabled) {

      if (PodConfigInfo.Behavior.automated.name().equals(vmAutomationLevel)) {
         return LocalizationUtil.getLocalizedString("vmOverrides.vmSdrsAutomationLevelFullyAutomated");
      } else if (PodConfigInfo.Behavior.manual.name().equals(vmAutomationLevel)) {
         return LocalizationUtil.getLocalizedString("vmOverrides.vmSdrsAutomationLevelManual");
      } else if (vmAutomationLevel == null) {
         // A null enabled counts as not disabled and falls through to the cluster default.
         if (enabled != null && !enabled) {
            return LocalizationUtil.getLocalizedString("vmOverrides.vmSdrsAutomationLevelDisabled");
         }
         if (PodConfigInfo.Behavior.automated.name().equals(defaultVmAutomationLevel)) {
            return LocalizationUtil.getLocalizedString("vmOverrides.vmSdrsAutomationLevelClusterDefault", 
                  LocalizationUtil.getLocalizedString("vmOverrides.vmSdrsAutomationLevelFullyAutomated"));
         } else if (PodConfigInfo.Behavior.manual.name().equals(defaultVmAutomationLevel)) {
            return LocalizationUtil.getLocalizedString("vmOverrides.vmSdrsAutomationLevelClusterDefault",
                  LocalizationUtil.getLocalizedString("vmOverrides.vmSdrsAutomationLevelManual"));
         }
      }
      
      return null;
   }

   /**
    * A set per-VM affinity picks keep-together or do-not-keep-together; a null one shows the
    * cluster default inside the cluster-default text, e.g. null with default true gives cluster
    * default with keep VMDKs together.
    */
   private static String getIntraVmAffinityText(Boolean intraVmAffinity,
         Boolean defaultIntraVmAffinity) {
      if (intraVmAffinity != null) {
         if (intraVmAffinity) {
            return LocalizationUtil.getLocalizedString("vmOverrides.keepVmdksTogether");
         } else {
            return LocalizationUtil.getLocalizedString("vmOverrides.doNotkeepVmdksTogether");
         }
      } else {
         if (defaultIntraVmAffinity) {
            return LocalizationUtil.getLocalizedString("vmOverrides.intraVmAffinityClusterDefault",
                  LocalizationUtil.getLocalizedString("vmOverrides.keepVmdksTogether"));
         } else {
            return LocalizationUtil.getLocalizedString("vmOverrides.intraVmAffinityClusterDefault",
                  LocalizationUtil.getLocalizedString("vmOverrides.doNotkeepVmdksTogether"));
         }
      }
   }
}
