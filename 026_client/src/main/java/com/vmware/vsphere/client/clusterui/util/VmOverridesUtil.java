/*
 * Builds the per-VM override rows that a cluster settings view lists, by combining a cluster's HA
 * VM configs, restart orchestration entries and DRS VM configs into one VmOverrideListItemData per
 * VM reference. buildVmOverrides walks the three arrays in a fixed order (HA, then orchestration,
 * then DRS) and merges entries for the same VM through a map keyed by ManagedObjectReference. Each
 * row is filled by instantiateVmOverridesListItem, which pairs a value method with a text method
 * for every setting. The value methods return a raw setting, the placeholder "VmOverrideNA_S" when
 * HA or DRS is off, or a cluster-default marker. The text methods turn those values into localized
 * strings through the keys held by VmOverrideBehavior, and the cluster-default labels embed the
 * cluster's own setting. No mutable state is shared; the only outside lookup is the vCenter
 * capability read through the session's VcService.
 */
package com.vmware.vsphere.client.clusterui.util;

import static com.vmware.vim.binding.vim.cluster.DasVmSettings.IsolationResponse.clusterIsolationResponse;
import static com.vmware.vim.binding.vim.cluster.DasVmSettings.RestartPriority.clusterRestartPriority;

import com.vmware.vim.binding.vim.Capability;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.cluster.DasConfigInfo.VmMonitoringState;
import com.vmware.vim.binding.vim.cluster.DasVmConfigInfo;
import com.vmware.vim.binding.vim.cluster.DasVmSettings.IsolationResponse;
import com.vmware.vim.binding.vim.cluster.DasVmSettings.RestartPriority;
import com.vmware.vim.binding.vim.cluster.DrsConfigInfo.DrsBehavior;
import com.vmware.vim.binding.vim.cluster.DrsVmConfigInfo;
import com.vmware.vim.binding.vim.cluster.VmComponentProtectionSettings;
import com.vmware.vim.binding.vim.cluster.VmComponentProtectionSettings.StorageVmReaction;
import com.vmware.vim.binding.vim.cluster.VmComponentProtectionSettings.VmReactionOnAPDCleared;
import com.vmware.vim.binding.vim.cluster.VmOrchestrationInfo;
import com.vmware.vim.binding.vim.cluster.VmReadiness;
import com.vmware.vim.binding.vim.cluster.VmReadiness.ReadyCondition;
import com.vmware.vim.binding.vim.cluster.VmToolsMonitoringSettings;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.cluster.util.Util;
import com.vmware.vsphere.client.clusterui.model.configuration.VmOverrideListItemData;
import com.vmware.vsphere.client.clusterui.model.configuration.VmOverrideTargetData;
import com.vmware.vsphere.client.clusterui.model.monitor.ClusterOverrideData;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * All members are static: the nested enums hold localization keys, and the methods transform the
 * passed ClusterOverrideData and per-VM configs into list items. The only exception is
 * getFtDrsWithoutEvcSupported, which reads vCenter capabilities through the session.
 */
public class VmOverridesUtil {

   /**
    * Placeholder value written into override value fields when HA (or DRS, for automation level)
    * is disabled on the cluster. Every text method checks for it first and maps it to the enum
    * constant of the same name.
    */
   static final String VM_OVERRIDES_OPTION_NA_S = "VmOverrideNA_S";
   /**
    * DRS automation level value returned for a primary VM when the capability/EVC flag is false,
    * or for a DRS VM config whose enabled flag is false.
    */
   static final String VM_OVERRIDES_OPTION_DISABLED = "disabled";

   // Constant for Failures Windows = 'No Window'.

   static final int NO_FAILURE_WINDOW_VALUE = -1;

   // Constant for VM Restart Priority Timeout Cluster Default.
   static final int RESTART_PRIORITY_TIMEOUT_CLUSTER_DEFAULT = -1;

   /**
    * Internal remediation value that getVmRemediationOnApdRecover produces from
    * VmReactionOnAPDCleared.reset; getVmRemediationOnApdRecoverText compares against it to pick
    * the reset label.
    */
   private static final String RESET_VM_KEY = "reset";
   /**
    * Internal remediation value produced from VmReactionOnAPDCleared.none.
    */
   final static String DO_NOT_RESET_VM_KEY = "none";

   /**
    * DRS automation level value meaning the VM inherits the cluster level; getVmDrsAutLevelText
    * wraps the cluster's behavior text for it.
    */
   final static String CLUSTER_DEFAULT = "clusterDefault";

   /**
    * Seconds per hour, used to show a max failure window in whole hours: 7200 becomes "2", and
    * 5400 also becomes "1" because the division is integer division.
    */
   final static int HOUR_SECONDS = 60 * 60;

   // Isolation Response value - EnsureFT
   private static final String ISOLATION_RESPONSE_ENSURE_FT = "EnsureFT";

    // Constant for Interval Before VMCP Reaction Cluster Default.
   private static final int HA_INTERVAL_BEFORE_VMCP_REACTION_CLUSTER_DEFAULTS = -1;
   // Loc keys
   private static final String ISOLATION_RESPONSE_KEY = "ha.config.vm.hostIsolationResponse.";
   /**
    * Prefix joined with the cluster restart priority name, for example "high", to form the key of
    * the cluster's own priority label.
    */
   private static final String RESTART_PRIORITY_KEY = "ha.config.vm.vmRestartPriority.";
   /**
    * Prefix joined with a PDL reaction name (VM or cluster) to form its label key.
    */
   private static final String PDL_PROTECTION_LEVEL_KEY = "ha.config.vmResponse.storageProtectionForPdl.";
   /**
    * Prefix joined with an APD reaction name (VM or cluster) to form its label key.
    */
   private static final String APD_PROTECTION_LEVEL_KEY = "ha.config.vmResponse.storageProtectionForApd.";
   /**
    * Format key that takes the APD interval in minutes as its single argument.
    */
   private static final String MINUTES_FORMATTER_KEY = "vmOverrides.intervalBeforeVmcpReaction.format";
   /**
    * Prefix joined with a VM monitoring state name, for example "vmMonitoringOnly", in both the
    * default label and the warning text.
    */
   private static final String VM_MONITORING_KEY = "ha.config.vmmonitoring.";
   /**
    * Map keys used only inside getVmMonitoringFailureTextValues and by its callers to pick one of
    * the four texts out of the returned map.
    */
   private static final String VM_FAILURE_INTERVAL = "vmFailureInterval";
   private static final String VM_MIN_UP_TIME = "vmMinUpTime";
   private static final String VM_MAX_FAILURES = "vmMaxFailures";
   private static final String VM_MAX_FAILURE_WINDOW = "vmMaxFailureWindow";
   /**
    * Label used when a max failure window equals NO_FAILURE_WINDOW_VALUE (-1).
    */
   private static final String NO_FAILURE_WINDOW_KEY = "ha.config.vmResponse.vmMonitoringSensitivity.noWindow";

   /**
    * Only the constant names are used, compared as strings with the vmMonitoring values read from
    * VmToolsMonitoringSettings and with the cluster's vmMonitoring string.
    */
   enum VmMonitoring {
      clusterDefault,
      vmMonitoringDisabled,
      vmMonitoringOnly,
      vmAndAppMonitoring;

   }

   /**
    * Each constant carries one localization key. getLocalizedString resolves it, with optional
    * format arguments, so a cluster-default constant can embed the already localized cluster value
    * as its argument.
    */
   enum VmOverrideBehavior {

      /** The vm overrides option na s. */
      VM_OVERRIDES_OPTION_NA_S("vmOverrides.na"),

      /** The vm overrides option drs vm settings behavior disabled. */
      DRS_VM_SETTINGS_BEHAVIOR_DISABLED("vmOverrides.drsAutomationLevel.Disabled"),

      /** The vm overrides option drs vm settings behavior cluster default. */
      DRS_VM_SETTINGS_BEHAVIOR_CLUSTER_DEFAULT("vmOverrides.drsAutomationLevel.Default"),

      /** The vm overrides option drs vm settings behavior fully automated. */
      FULLY_AUTOMATED("drs.config.automationLevel.fullauto"),

      /** The vm overrides option drs vm settings behavior partially automated. */
      PARTIALLY_AUTOMATED("drs.config.automationLevel.partialauto"),

      /** The vm overrides option drs vm settings behavior manual. */
      MANUAL("drs.config.automationLevel.manual"),

      /** The vm ha vm reside conditions none. */
      RESTART_CONDITION_NONE("ha.config.vm.restart.condition.readiness.none"),

      /** The vm ha vm reside conditions power on. */
      RESTART_CONDITION_POWER_ON("ha.config.vm.restart.condition.readiness.poweredOn"),
      /**
       * The vm ha vm resident conditions guest heartbeat status detected.
       */
      RESTART_CONDITION_GUEST_HB_DETECTED("ha.config.vm.restart.condition.readiness.guestHbStatusGreen"),
      /**
       * The vm ha vm resident conditions application heartbeat status detected.
       */
      RESTART_CONDITION_APP_HB_DETECTED("ha.config.vm.restart.condition.readiness.appHbStatusGreen"),
      /**
       * The VM HA vm reside conditions Default.
       */
      RESTART_CONDITION_DEFAULT("vmOverrides.haRestartCondition.Default"),
      /**
       * Wraps the cluster's remediation label when a VM uses the cluster default for remediation
       * after APD recovery.
       */
      APD_RECOVERY_DEFAULT("ha.config.vmResponse.vmRemediationIfApdRecovers.default"),

      /**
       * The six priority constants map one to one to RestartPriority names in
       * getVmRestartPriorityText.
       */
      DISABLED_RESTART_PRIORITY("ha.config.vm.vmRestartPriority.disabled"),
      LOWEST_RESTART_PRIORITY("ha.config.vm.vmRestartPriority.lowest"),
      LOW_RESTART_PRIORITY("ha.config.vm.vmRestartPriority.low"),
      MEDIUM_RESTART_PRIORITY("ha.config.vm.vmRestartPriority.medium"),
      HIGH_RESTART_PRIORITY("ha.config.vm.vmRestartPriority.high"),
      HIGHEST_RESTART_PRIORITY("ha.config.vm.vmRestartPriority.highest"),

      /** The vm overidest options ha vm restart priority default. */
      RESTART_PRIORITY_DEFAULT("vmOverrides.haVmRestartPriority.Default"),

      /** The VM HA VM Reside Conditions Delay. */
      RESTART_PRIORITY_TIMEOUT("vmOverrides.postConditionDelay.format"),

      /** The vm ha host isolation responses none. */
      NONE_ISOLATION_RESPONSE("ha.config.vm.hostIsolationResponse.none"),

      /** The vm ha host isolation responses power off. */
      POWER_OFF_ISOLATION_RESPONSE("ha.config.vm.hostIsolationResponse.powerOff"),
      /** The vm ha host isolation responses shutdown. */
      SHUTDOWN_ISOLATION_RESPONSE("ha.config.vm.hostIsolationResponse.shutdown"),
      /** The vm overrides options ha host isolation responses. */
      ISOLATION_RESPONSE_DEFAULT("vmOverrides.haHostIsolationResponse.Default"),

      /**
       * Label for the "EnsureFT" isolation response, which getHaIsolationResponseValue assigns to
       * every primary VM while HA is on.
       */
      ENSURE_FT_ISOLATION_RESPONSE("vmOverrides.haHostIsolationResponse.EnsureFT"),

      /** The VM HA PDL protection Default. */
      PDL_PROTECTION_LEVEL_DEFAULT("ha.config.vmResponse.storageProtectionForPdl.default"),

      /** The VM HA APD protection Default. */
      APD_PROTECTION_LEVEL_DEFAULT("ha.config.vmResponse.storageProtectionForApd.default"),

      /** The VM HA APD delay before VMCP Reaction Default. */
      DELAY_FOR_APD_DEFAULT("ha.config.vmResponse.delayForApd.default"),

      /**
       * These keys are also read directly through the key field by
       * getVmRemediationOnApdRecoverText to localize a cluster value without wrapping.
       */
      RESET_VM("ha.config.vmResponse.vmRemediationIfApdRecovers.resetVm"),
      DO_NOT_RESET_VM("ha.config.vmResponse.vmRemediationIfApdRecovers.doNotResetVm"),

      /**
       * The VM HA VM monitoring Default.
       */
      VM_MONITORING_DEFAULT("vmOverrides.haVmMonitoring.Default"),
      /**
       * The VM HA VM monitoring disabled.
       */
      VM_MONITORING_DISABLED("ha.config.vmmonitoring.vmMonitoringDisabled"),
      /**
       * The VM HA VM monitoring only.
       */
      VM_MONITORING_ONLY("ha.config.vmmonitoring.vmMonitoringOnly"),
      /**
       * The VM HA VM application monitoring.
       */
      VM_AND_APP_MONITORING("ha.config.vmmonitoring.vmAndAppMonitoring"),
      /**
       * The VM monitoring sensitivity low.
       */
      VM_MONITORING_SENSITIVITY_LOW("ha.config.vm.monitoring.sensitivity.low"),
      /**
       * The VM monitoring sensitivity medium.
       */
      VM_MONITORING_SENSITIVITY_MEDIUM("ha.config.vm.monitoring.sensitivity.medium"),
      /**
       * The VM sensitivity high.
       */
      VM_MONITORING_SENSITIVITY_HIGH("ha.config.vm.monitoring.sensitivity.high"),
      /**
       * The VM sensitivity custom.
       */
      VM_MONITORING_SENSITIVITY_CUSTOM("ha.config.vm.monitoring.sensitivity.custom");

      /**
       * Set once by the constructor; the enclosing class reads it directly for RESET_VM and
       * DO_NOT_RESET_VM.
       */
      private String key;
      private VmOverrideBehavior(String key) {
         this.key = key;
      }

      /**
       * Get the localized string for the VmOverrideBehavior
       *
       * @param params
       * @return
       */
      public String getLocalizedString(String... params) {
         // The params become format arguments of the key; for example, RESTART_PRIORITY_TIMEOUT
         // with "120" yields the delay text for 120.
         return com.vmware.vsphere.client.cluster.util.Util.getLocalizedString(key, params);
      }

      /**
       * Return configured {@link VmOverrideBehavior} that corresponds to
       * {@link DrsBehavior}, or null if there is no corresponding behavior.
       *
       * @param drsBehavior
       *           the DRS behavior
       * @return the configured VM override behavior
       */
      public static VmOverrideBehavior getConfiguredBehavior(final DrsBehavior drsBehavior) {
         // Stays null for any input other than the three automation levels, including a null
         // drsBehavior; comparing with == does not dereference the argument.
         VmOverrideBehavior behavior = null;
         if (DrsBehavior.manual == drsBehavior) {
            behavior = MANUAL;
         } else if (DrsBehavior.partiallyAutomated == drsBehavior) {
            behavior = PARTIALLY_AUTOMATED;
         } else if (DrsBehavior.fullyAutomated == drsBehavior) {
            behavior = FULLY_AUTOMATED;
         }

         return behavior;
      }
   }

   /**
    * Builds the vm overrides. Returns collection of VmOverridesListItemData
    *
    * @param clusterData
    *           the {@link ClusterOverrideData}
    *
    * @return the collection
    */
   public static Collection<VmOverrideListItemData> buildVmOverrides(
         ClusterOverrideData clusterData,
         Map<ManagedObjectReference, VmOverrideTargetData> vmData) {

      // Each of these arrays may be null; every loop below checks for that before iterating.
      DasVmConfigInfo[] dasVmConfigInfos = clusterData.dasVmConfigInfos;
      DrsVmConfigInfo[] drsVmConfigInfos = clusterData.drsVmConfigInfos;
      VmOrchestrationInfo[] vmOrchestrationInfo = clusterData.resOrchVmConfig;

      // Use a map so we can process items from different configurations for the same vm
      Map<ManagedObjectReference, VmOverrideListItemData> vmOverrides =
            new HashMap<ManagedObjectReference, VmOverrideListItemData>();

      // Process first HA and Orchestration configuration
      if (clusterData.haEnabled) {

         // Process HA DasVmConfigInfos
         if (dasVmConfigInfos != null) {
            // HA entries go first, so a later orchestration or DRS entry for the same VM merges
            // into the item created here instead of replacing it.
            for (DasVmConfigInfo dasVmConfigInfo : dasVmConfigInfos) {

               // VMs missing from vmData, and secondary VMs, get no row.
               VmOverrideTargetData vmTargetData = vmData.get(dasVmConfigInfo.getKey());
               if (vmTargetData == null || vmTargetData.isSecondaryVm()) {
                  continue;
               }

               // Null here means the HA config only restates cluster defaults for priority,
               // isolation and component protection, so no HA row is added.
               VmOverrideListItemData vmOverrideItem =
                     getVmOverrideItem(dasVmConfigInfo, null, vmTargetData, clusterData);
               if (vmOverrideItem != null) {
                  vmOverrides.put(dasVmConfigInfo.key, vmOverrideItem);
               }
            }
         }

         // Process ResorchVmOrchestrationInfos

         if (vmOrchestrationInfo != null) {
            // Iterates clusterData.resOrchVmConfig, the same array checked as vmOrchestrationInfo
            // above.
            for (VmOrchestrationInfo resOrchVmItem : clusterData.resOrchVmConfig) {
               if (resOrchVmItem != null) {
                  VmOverrideTargetData vmTargetData = vmData.get(resOrchVmItem.getVm());
                  if (vmTargetData == null || vmTargetData.isSecondaryVm()) {
                     continue;
                  }

                  // A VM that already has an HA row only gets its restart condition text and
                  // orchestration flag refreshed; otherwise a new row with cluster defaults for
                  // the HA settings is built from the orchestration entry alone.
                  VmOverrideListItemData vmListItemExisting = vmOverrides.get(resOrchVmItem.vm);
                  VmOverrideListItemData vmListItem;
                  if (vmListItemExisting != null) {
                     vmListItem = mergeVmOverrideDataForRestartOrchestration(vmListItemExisting,
                           resOrchVmItem, clusterData);
                  } else {
                     vmListItem = getVmOverrideItemForRestartOrchestration(resOrchVmItem,
                           vmTargetData, clusterData);
                  }

                  // put replaces any existing entry for the VM, which in the merge case is the
                  // same object that was just updated.
                  vmOverrides.put(resOrchVmItem.getVm(), vmListItem);
               }
            }
         }
      }

      // DRS entries are processed whenever DRS is on, whether or not HA is enabled.
      if (clusterData.drsEnabled && drsVmConfigInfos != null) {
         for (DrsVmConfigInfo drsVmConfigInfo : drsVmConfigInfos) {
            VmOverrideTargetData vmTargetData = vmData.get(drsVmConfigInfo.getKey());
            if (vmTargetData == null || vmTargetData.isSecondaryVm()) {
               continue;
            }

            // For a DRS config, getVmOverrideItem always builds an item, so the null check only
            // guards the HA-only path.
            VmOverrideListItemData drsVmOverride =
                  getVmOverrideItem(null, drsVmConfigInfo, vmTargetData, clusterData);
            if (drsVmOverride != null) {
               ManagedObjectReference vmId = drsVmConfigInfo.key;
               VmOverrideListItemData vmOverrideItem = vmOverrides.get(vmId);
               // When the VM already has an HA or orchestration row, only the drsOverrides object
               // is moved over. The HA row's own drsOverrides was computed without a DRS config
               // and would otherwise show the cluster default.
               if (vmOverrideItem == null) {
                  vmOverrides.put(vmId, drsVmOverride);
               } else { // Add DRS values to the same item
                  vmOverrideItem.drsOverrides = drsVmOverride.drsOverrides;
               }
            }
         }
      }

      // Returns the map's value view; HashMap gives no row order, so any sorting happens
      // elsewhere.
      return vmOverrides.values();
   }

   /**
    * Returns true if the vCenter capability 'ftDrsWithoutEvcSupported' is true, false if it is
    * false or the data is not available.
    *
    * @param mor
    *           ManagedObjectReference of the cluster
    * @return Not null
    */
   public static boolean getFtDrsWithoutEvcSupported(ManagedObjectReference mor) {

      // The session service is looked up by the reference's server GUID; each missing link in the
      // chain below yields false instead of an exception.
      final VcService vcService = VimSessionUtil.getService(mor.getServerGuid());
      if (vcService == null) {
         return false;
      }

      final ServiceInstance service = vcService.getServiceInstance();
      if (service == null) {
         return false;
      }

      final Capability vcCap = service.getCapability();
      if (vcCap == null) {
         return false;
      }

      // ftDrsWithoutEvcSupported is a Boolean wrapper; returning it directly while null would
      // throw NullPointerException on unboxing.
      if (vcCap.ftDrsWithoutEvcSupported == null) {
         return false;
      }

      return vcCap.ftDrsWithoutEvcSupported;
   }


   /**
    * Updates only the restart condition text and the orchestration flag of an existing row; the
    * row's other HA fields, set when it was built, stay as they are.
    */
   private static VmOverrideListItemData mergeVmOverrideDataForRestartOrchestration(
         VmOverrideListItemData vmListItem, VmOrchestrationInfo resOrchConfigInfo,
         ClusterOverrideData vmOvConfigData) {

      // Only called from inside the haEnabled branch of buildVmOverrides, so this yields the VM's
      // ready condition rather than the placeholder.
      String haRestartConditions = getHaRestartConditionValue(vmOvConfigData.haEnabled,
            resOrchConfigInfo);
      vmListItem.haOverrides.haRestartConditionsText = getVmRestartConditionText(
            haRestartConditions, vmOvConfigData.clusterVmReadyCondition);
      vmListItem.haOverrides.overridesResOrchOptions = true;
      return vmListItem;
   }

   /**
    * Both the HA and DRS configs are null, so every HA value resolves to its cluster default while
    * the restart condition and delay come from the orchestration entry.
    */
   private static VmOverrideListItemData getVmOverrideItemForRestartOrchestration(
         VmOrchestrationInfo resOrchConfigInfo, VmOverrideTargetData vmData,
         ClusterOverrideData vmOvConfigData) {

      VmOverrideListItemData vmListItem = instantiateVmOverridesListItem(null, null, vmData,
            vmOvConfigData, resOrchConfigInfo);
      return vmListItem;

   }

   /**
    * Returns placeholder {@link VmOverridesUtil#VM_OVERRIDES_OPTION_NA_S} if not haEnabled, else
    * if vmOrchConfig null it will return {@link VmReadiness}
    * ReadyCondition.useClusterDefault.toString() else
    * vmOrchConfigInfoItem.vmReadiness.readyCondition
    *
    */
   private static String getHaRestartConditionValue(boolean isHaEnabled,
         VmOrchestrationInfo vmOrchConfigInfoItem) {

      // HA off gives the placeholder, which getVmRestartConditionText maps to the not-available
      // label.
      if (!isHaEnabled) {
         return VM_OVERRIDES_OPTION_NA_S;
      }

      if (vmOrchConfigInfoItem == null) {
         // A row without an orchestration entry reports useClusterDefault, so its text wraps the
         // cluster's ready condition.
         return VmReadiness.ReadyCondition.useClusterDefault.toString();
      } else {
         return vmOrchConfigInfoItem.vmReadiness.readyCondition;
      }
   }

   /**
    * Maps a ReadyCondition name to its label and returns null for any other value, including null.
    * For useClusterDefault, it calls itself with the cluster value and null: with VM
    * "useClusterDefault" and cluster "poweredOn", the inner call returns the powered-on label and
    * the outer call wraps it in the default label.
    */
   private static String getVmRestartConditionText(String vmRestartCondition,
         String clusterRestartCondition) {

      if (VM_OVERRIDES_OPTION_NA_S.equals(vmRestartCondition)) {
         return VmOverrideBehavior.VM_OVERRIDES_OPTION_NA_S.getLocalizedString();
      }

      if (ReadyCondition.none.name().equals(vmRestartCondition)) {
         return VmOverrideBehavior.RESTART_CONDITION_NONE.getLocalizedString();
      }
      if (ReadyCondition.poweredOn.name().equals(vmRestartCondition)) {
         return VmOverrideBehavior.RESTART_CONDITION_POWER_ON.getLocalizedString();
      }
      if (ReadyCondition.guestHbStatusGreen.name().equals(vmRestartCondition)) {
         return VmOverrideBehavior.RESTART_CONDITION_GUEST_HB_DETECTED.getLocalizedString();
      }
      if (ReadyCondition.appHbStatusGreen.name().equals(vmRestartCondition)) {
         return VmOverrideBehavior.RESTART_CONDITION_APP_HB_DETECTED.getLocalizedString();
      }
      if (ReadyCondition.useClusterDefault.name().equals(vmRestartCondition)) {
         // If the cluster value is itself useClusterDefault, the nested call receives null and
         // returns null, so the default label gets a null argument.
         String value = getVmRestartConditionText(clusterRestartCondition, null);
         return VmOverrideBehavior.RESTART_CONDITION_DEFAULT.getLocalizedString(value);
      }

      return null;
   }

   /**
    * Exactly one of the two configs is expected to be non-null. The orchestration entry for the VM
    * is looked up here so the HA row also shows the VM's restart condition and delay.
    */
   private static VmOverrideListItemData getVmOverrideItem(DasVmConfigInfo dasVmConfigInfo,
         DrsVmConfigInfo drsVmConfigInfo, VmOverrideTargetData vmTargetData,
         ClusterOverrideData clusterData) {
      VmOverrideListItemData vmListItem = null;
      // The lookup uses the target's provider object, compared with each entry's VM reference
      // through equals.
      VmOrchestrationInfo vmOrchestrationInfo =
            getVmOrchestrationInfo(vmTargetData.getProvider(), clusterData.resOrchVmConfig);

      if (dasVmConfigInfo != null) {
         VmComponentProtectionSettings dasVmcpSettings =
               dasVmConfigInfo.dasSettings.vmComponentProtectionSettings;

         // The three flags are Boolean objects; the && below unboxes them, and none can be null
         // because the helpers return a || of two primitives.
         Boolean isDefaultClusterRestartPriority = getDefaultClusterRestartPriority(dasVmConfigInfo);
         Boolean isDefaultClusterIsolationResponse = getDefaultClusterIsolationResponse(dasVmConfigInfo);
         Boolean isDefaultVmcpSettings = dasVmcpSettings == null;
         if (isDefaultClusterRestartPriority && isDefaultClusterIsolationResponse
               && isDefaultVmcpSettings) {
            // No row when priority and isolation response both defer to the cluster and no
            // component protection settings exist.
            return null;
         }
         vmListItem = instantiateVmOverridesListItem(dasVmConfigInfo, null, vmTargetData,
               clusterData, vmOrchestrationInfo);
      } else if (drsVmConfigInfo != null) {
         vmListItem =
               instantiateVmOverridesListItem(null, drsVmConfigInfo, vmTargetData, clusterData,
                     vmOrchestrationInfo);
      }

      return vmListItem;
   }

   /**
    * Linear scan that returns the first entry whose VM equals vm; ArrayUtils.isEmpty treats a null
    * array and an empty array alike, and the result is null when nothing matches.
    */
   private static VmOrchestrationInfo getVmOrchestrationInfo(Object vm,
         VmOrchestrationInfo[] vmOrchestrationInfos) {
      VmOrchestrationInfo result = null;
      if (!ArrayUtils.isEmpty(vmOrchestrationInfos)) {
         for (VmOrchestrationInfo vmOrchestrationInfo : vmOrchestrationInfos) {
            if (vmOrchestrationInfo.getVm().equals(vm)) {
               result = vmOrchestrationInfo;
               break;
            }
         }
      }
      return result;
   }

   /**
    * True when the VM has no restart priority of its own (null) or explicitly names
    * clusterRestartPriority.
    */
   private static Boolean getDefaultClusterRestartPriority(DasVmConfigInfo dasVmConfigInfo) {

      Boolean isClusterRestartPriority =
            clusterRestartPriority.name().equals(dasVmConfigInfo.dasSettings.restartPriority);
      Boolean isVmRestartPriorityUnset =
            dasVmConfigInfo.dasSettings.restartPriority == null;

      return isVmRestartPriorityUnset || isClusterRestartPriority;
   }

   /**
    * True when the VM has no isolation response of its own (null) or explicitly names
    * clusterIsolationResponse.
    */
   private static Boolean getDefaultClusterIsolationResponse(DasVmConfigInfo dasVmConfigInfo) {
      Boolean isClusterIsolationResponse =
            clusterIsolationResponse.name().equals(dasVmConfigInfo.dasSettings.isolationResponse);
      Boolean isVmIsolationResponseUnset =
            dasVmConfigInfo.dasSettings.isolationResponse == null;
      return isClusterIsolationResponse || isVmIsolationResponseUnset;
   }

   /**
    * Instantiates the vm overrides list item. Populates List item with Drs and Ha options
    *
    * @param dasVmConfigInfo
    *           HA config
    * @param drsVmConfigInfo
    *           DRS config
    * @param vmTargetData
    *           VmOverridesTargetData
    * @param clusterData
    *           the {@link ClusterOverrideData}
    */
   private static VmOverrideListItemData instantiateVmOverridesListItem(
         DasVmConfigInfo dasVmConfigInfo, DrsVmConfigInfo drsVmConfigInfo,
         VmOverrideTargetData vmTargetData, ClusterOverrideData clusterData,
         VmOrchestrationInfo resOrchConfigInfo) {
      // The item is built around the target data; the DRS fields are filled first, then every HA
      // field, in an order where later texts depend on earlier values.
      VmOverrideListItemData vmListItem = new VmOverrideListItemData(vmTargetData);
      if (drsVmConfigInfo != null) {
         // The raw enabled flag is copied only when a DRS config exists; otherwise the item keeps
         // whatever its constructor set.
         vmListItem.drsOverrides.enabled = drsVmConfigInfo.getEnabled();
         vmListItem.drsOverrides.overridesDrsOptions = true;
      }
      // The cluster's provider is expected to be a ManagedObjectReference, since its server GUID
      // drives the capability lookup.
      ManagedObjectReference clusterRef = (ManagedObjectReference) clusterData.provider;
      // The flag is true when vCenter reports ftDrsWithoutEvcSupported or the cluster has EVC
      // enabled. The capability is queried first, so EVC is read only when the capability is false
      // or unavailable.
      final boolean ftDrsWithoutEvcSupported =
            getFtDrsWithoutEvcSupported(clusterRef)
                  || clusterData.isEvcEnabled() ? true : false;

      // The combined flag is passed in the isEvcEnabled position, so a primary VM counts as
      // editable when either condition holds.
      vmListItem.drsOverrides.drsAutomationLevelEditable = VmOverridesUtil
            .isDrsAutomationLevelEditable(
                  clusterData.drsEnabled, clusterData.clusterPerVmAutomationEnabled,
                  vmTargetData.isPrimaryVm(), ftDrsWithoutEvcSupported);

      // The same combined flag decides whether a primary VM gets "disabled" or its configured
      // level.
      vmListItem.drsOverrides.drsAutomationLevel = VmOverridesUtil.getDrsAutomationLevelValue(
            clusterData.drsEnabled, vmTargetData.isPrimaryVm(), ftDrsWithoutEvcSupported,
            clusterData.clusterPerVmAutomationEnabled, drsVmConfigInfo);

      // The text is derived from the value just stored, so the two lines must stay in this order.
      vmListItem.drsOverrides.drsAutomationLevelText = VmOverridesUtil.getVmDrsAutLevelText(
            vmListItem.drsOverrides.drsAutomationLevel, clusterData.clusterDrsAutomationLevel);

      if (dasVmConfigInfo != null) {
         // Marks the row as carrying a VM-specific HA config, as opposed to a row built only from
         // orchestration or DRS data.
         vmListItem.haOverrides.overridesHaOptions = true;
      }

      if (resOrchConfigInfo != null) {
         vmListItem.haOverrides.overridesResOrchOptions = true;
      }
      // The restart condition comes from the orchestration entry; with a null entry it falls back
      // to the cluster's ready condition.
      String haRestartConditions = getHaRestartConditionValue(clusterData.haEnabled,
            resOrchConfigInfo);
      vmListItem.haOverrides.haRestartConditionsText = getVmRestartConditionText(
            haRestartConditions, clusterData.clusterVmReadyCondition);
      // Returns the placeholder when HA is off, clusterRestartPriority with no HA config, or
      // otherwise the VM's raw priority string, which the next line turns into text.
      vmListItem.haOverrides.haRestartPriority = getHaRestartPriorityValue(clusterData.haEnabled,
            dasVmConfigInfo);
      vmListItem.haOverrides.haRestartPriorityText = getVmRestartPriorityText(clusterData,
            vmListItem.haOverrides.haRestartPriority);
      // -1 stands for the cluster default and is stored as is; the text step substitutes the
      // cluster's timeout.
      vmListItem.haOverrides.haRestartPriorityTimeout = getVmRestartPriorityTimeout(clusterData,
            dasVmConfigInfo);
      vmListItem.haOverrides.haRestartPriorityTimeoutText = getVmRestartPriorityTimeoutText(
            clusterData, vmListItem.haOverrides.haRestartPriorityTimeout);
      vmListItem.haOverrides.haRestartConditionDelay = getVmRestartConditionDelay(clusterData,
            resOrchConfigInfo);
      // Each of these four lines rebuilds the same map of four localized texts and reads one key
      // from it; all four read identical data.
      vmListItem.haOverrides.vmFailureInterval =
            getVmMonitoringFailureTextValues(clusterData, dasVmConfigInfo).get(VM_FAILURE_INTERVAL);
      vmListItem.haOverrides.vmMaxFailures =
            getVmMonitoringFailureTextValues(clusterData, dasVmConfigInfo).get(VM_MAX_FAILURES);
      vmListItem.haOverrides.vmMaxFailureWindow =
            getVmMonitoringFailureTextValues(clusterData, dasVmConfigInfo)
                  .get(VM_MAX_FAILURE_WINDOW);
      vmListItem.haOverrides.vmMinUptime =
            getVmMonitoringFailureTextValues(clusterData, dasVmConfigInfo).get(VM_MIN_UP_TIME);
      // Stores the numeric monitoring values next to the texts; it uses the same VM-versus-cluster
      // condition as the text map.
      setVmMonitoringFailuresValues(clusterData, dasVmConfigInfo, vmListItem);
      // Primary VMs get "EnsureFT" whatever their HA config says, as long as HA is enabled.
      vmListItem.haOverrides.haIsolationResponse = getHaIsolationResponseValue(
            clusterData.haEnabled, vmTargetData.isPrimaryVm(), dasVmConfigInfo);
      vmListItem.haOverrides.haIsolationResponseText = getVmHostIsolationResponseText(
            vmListItem.haOverrides.haIsolationResponse, clusterData.clusterHostIsolationResponse);
      // vmMonitoring must be set before the sensitivity and warning lines, which read it.
      vmListItem.haOverrides.vmMonitoring =
            getVmMonitoringValue(clusterData, dasVmConfigInfo);
      vmListItem.haOverrides.vmMonitoringText =
            getVmMonitoringText(clusterData, vmListItem.haOverrides.vmMonitoring);
      // The sensitivity uses the stored vmMonitoring value: a VM that defers monitoring to the
      // cluster also defers sensitivity.
      vmListItem.haOverrides.vmMonitoringSensitivity = getVmMonitoringSensitivityValue(
            clusterData, dasVmConfigInfo, vmListItem.haOverrides.vmMonitoring);
      vmListItem.haOverrides.vmMonitoringSensitivityText = getVmMonitoringSensitivityText(
            clusterData, vmListItem.haOverrides.vmMonitoringSensitivity);
      // Produces warning text only when the VM asks for more monitoring than the cluster's state;
      // otherwise null.
      vmListItem.haOverrides.vmMonitoringWarningText = getVmMonitoringWarningText(
            clusterData.vmMonitoring, vmListItem.haOverrides.vmMonitoring);

      // VM Storage Protection
      populateVmcpSettings(vmListItem, clusterData, dasVmConfigInfo);

      return vmListItem;
   }

   /**
    * Maps a RestartPriority name to its label. The placeholder gives the not-available label,
    * clusterRestartPriority wraps the cluster's own priority, and any other value, including null,
    * gives null.
    */
   private static String getVmRestartPriorityText(ClusterOverrideData clusterData,
         String vmRestartPrio) {

      String clusterRestartPrio = clusterData.clusterVmRestartPriority;

      if (VM_OVERRIDES_OPTION_NA_S.equals(vmRestartPrio)) {
         return VmOverrideBehavior.VM_OVERRIDES_OPTION_NA_S.getLocalizedString();
      }

      if (RestartPriority.disabled.name().equals(vmRestartPrio)) {
         return VmOverrideBehavior.DISABLED_RESTART_PRIORITY.getLocalizedString();
      }

      if (RestartPriority.lowest.name().equals(vmRestartPrio)) {
         return VmOverrideBehavior.LOWEST_RESTART_PRIORITY.getLocalizedString();
      }

      if (RestartPriority.low.name().equals(vmRestartPrio)) {
         return VmOverrideBehavior.LOW_RESTART_PRIORITY.getLocalizedString();
      }

      if (RestartPriority.medium.name().equals(vmRestartPrio)) {
         return VmOverrideBehavior.MEDIUM_RESTART_PRIORITY.getLocalizedString();
      }

      if (RestartPriority.high.name().equals(vmRestartPrio)) {
         return VmOverrideBehavior.HIGH_RESTART_PRIORITY.getLocalizedString();
      }

      if (RestartPriority.highest.name().equals(vmRestartPrio)) {
         return VmOverrideBehavior.HIGHEST_RESTART_PRIORITY.getLocalizedString();
      }

      if (RestartPriority.clusterRestartPriority.name().equals(vmRestartPrio)) {
         return getDefaultClusterRestartPriorityText(clusterRestartPrio);
      }

      return null;
   }

   /**
    * A timeout of -1 shows the cluster's timeout in the same format: with a cluster timeout of
    * 600, -1 yields the text for "600", while 120 yields the text for "120".
    */
   private static String getVmRestartPriorityTimeoutText(ClusterOverrideData clusterData,
         int restartPriorityTimeout) {

      if (!clusterData.haEnabled) {
         return VmOverrideBehavior.VM_OVERRIDES_OPTION_NA_S.getLocalizedString();
      }

      if (restartPriorityTimeout == RESTART_PRIORITY_TIMEOUT_CLUSTER_DEFAULT) {
         return VmOverrideBehavior.RESTART_PRIORITY_TIMEOUT.getLocalizedString(Integer
               .toString(clusterData.clusterVmRestartPriorityTimeout));
      } else {
         return VmOverrideBehavior.RESTART_PRIORITY_TIMEOUT.getLocalizedString(Integer
               .toString(restartPriorityTimeout));
      }

   }

   /**
    * Normalizes the VM timeout to -1 when there is no HA config, no settings, a null timeout or an
    * explicit -1; any other value passes through unchanged.
    */
   private static int getVmRestartPriorityTimeout(ClusterOverrideData clusterData,
         DasVmConfigInfo dasVmConfigInfo) {

      if (dasVmConfigInfo != null && dasVmConfigInfo.dasSettings != null) {
         Integer vmRestartTimeout = dasVmConfigInfo.dasSettings.restartPriorityTimeout;

         if (vmRestartTimeout == null
               || vmRestartTimeout == RESTART_PRIORITY_TIMEOUT_CLUSTER_DEFAULT) {
            return RESTART_PRIORITY_TIMEOUT_CLUSTER_DEFAULT;
         } else {
            return vmRestartTimeout;
         }
      }

      return RESTART_PRIORITY_TIMEOUT_CLUSTER_DEFAULT;
   }

   /**
    * Returns texts under the four VM_* keys. HA off gives the not-available label for all four;
    * otherwise each field shows the VM's own value or the cluster value wrapped in the default
    * label.
    */
   private static Map<String, String> getVmMonitoringFailureTextValues(
         ClusterOverrideData clusterData, DasVmConfigInfo dasVmConfigInfo) {
      final Map<String, String> vmMonitoringFailureValues = new HashMap<String, String>();

      String vmNaFailures = VmOverrideBehavior.VM_OVERRIDES_OPTION_NA_S.getLocalizedString();

      if (!clusterData.haEnabled) {
         vmMonitoringFailureValues.put(VM_FAILURE_INTERVAL, vmNaFailures);
         vmMonitoringFailureValues.put(VM_MIN_UP_TIME, vmNaFailures);
         vmMonitoringFailureValues.put(VM_MAX_FAILURES, vmNaFailures);
         vmMonitoringFailureValues.put(VM_MAX_FAILURE_WINDOW, vmNaFailures);

      } else if ((dasVmConfigInfo != null) && (dasVmConfigInfo.dasSettings != null)
            && (dasVmConfigInfo.dasSettings.vmToolsMonitoringSettings != null)
            && ((dasVmConfigInfo.dasSettings.vmToolsMonitoringSettings.clusterSettings == null)
                  || !dasVmConfigInfo.dasSettings.vmToolsMonitoringSettings.clusterSettings)) {

         // This branch applies only when the VM has tools monitoring settings whose
         // clusterSettings flag is null or false. Each of the four fields then falls back to the
         // cluster value on its own, so a VM may override one field and inherit the rest.
         if (dasVmConfigInfo.dasSettings.vmToolsMonitoringSettings.failureInterval != null) {
            vmMonitoringFailureValues.put(VM_FAILURE_INTERVAL,
                  getSecondsText(dasVmConfigInfo.dasSettings.vmToolsMonitoringSettings.failureInterval));
         }
         else
         {
            setClusterDefaultVmFailureInterval(clusterData, vmMonitoringFailureValues);
         }

         if (dasVmConfigInfo.dasSettings.vmToolsMonitoringSettings.minUpTime != null) {
            vmMonitoringFailureValues.put(VM_MIN_UP_TIME,
                  getSecondsText(dasVmConfigInfo.dasSettings.vmToolsMonitoringSettings.minUpTime));
         }
         else
         {
            setClusterDefaultVmMinUpTime(clusterData, vmMonitoringFailureValues);
         }

         if (dasVmConfigInfo.dasSettings.vmToolsMonitoringSettings.maxFailures != null) {
            vmMonitoringFailureValues.put(VM_MAX_FAILURES,
                  Integer.toString(dasVmConfigInfo.dasSettings.vmToolsMonitoringSettings.maxFailures));
         }
         else
         {
            setClusterDefaultVmMaxFailures(clusterData, vmMonitoringFailureValues);
         }

         if (dasVmConfigInfo.dasSettings.vmToolsMonitoringSettings.maxFailureWindow != null) {
            vmMonitoringFailureValues.put(VM_MAX_FAILURE_WINDOW,
                  getMaxFailuresWindowText(dasVmConfigInfo.dasSettings.vmToolsMonitoringSettings.maxFailureWindow));
         }
         else
         {
            setClusterDefaultMaxFailuresWindow(clusterData, vmMonitoringFailureValues);
         }
      } else {
         // Reached when the VM has no HA config, no tools monitoring settings, or clusterSettings
         // set to true: all four texts show the cluster values.
         setClusterDefaultVmFailureInterval(clusterData, vmMonitoringFailureValues);
         setClusterDefaultVmMinUpTime(clusterData, vmMonitoringFailureValues);
         setClusterDefaultVmMaxFailures(clusterData, vmMonitoringFailureValues);
         setClusterDefaultMaxFailuresWindow(clusterData, vmMonitoringFailureValues);
      }
      return vmMonitoringFailureValues;
   }

   /**
    * Return textual representation of the maxFailureWindow input param.
    *
    * @param maxFailureWindow
    *           the maxFailureWindow in seconds
    *
    * @return the "no window" text, or the window in hours
    */
   private static String getMaxFailuresWindowText(Integer maxFailureWindow) {

      // The Integer is unboxed for the comparison with -1; a null window would throw here, and the
      // callers only pass non-null values.
      if (maxFailureWindow == NO_FAILURE_WINDOW_VALUE) {
         return com.vmware.vsphere.client.cluster.util.Util.getLocalizedString(NO_FAILURE_WINDOW_KEY);
      } else {
         // Whole hours by integer division: 86400 seconds gives "24", and 3599 gives "0".
         return com.vmware.vsphere.client.cluster.util.Util.getLocalizedString(
               "ha.config.vmResponse.vmMonitoringSensitivity.hours",
               Integer.toString((int) (maxFailureWindow / HOUR_SECONDS)));
      }
   }

   /**
    * Converts numeric value of seconds to textual representation.
    *
    * @param value
    *           numerical value of seconds. Example Integer(5)
    *
    * @return Return textual representation of seconds
    */
   private static String getSecondsText(Integer value) {
      // The number is passed unconverted as the format argument, for example 30 becomes the
      // seconds text for "30".
      return com.vmware.vsphere.client.cluster.util.Util.getLocalizedString(
            "ha.config.vmResponse.vmMonitoringSensitivity.seconds", Integer.toString(value));
   }

   /**
    * The four setters below share one pattern: format the cluster value, then wrap it in
    * VM_MONITORING_DEFAULT so the cell reads as inherited.
    */
   private static void setClusterDefaultMaxFailuresWindow(ClusterOverrideData clusterData,
         final Map<String, String> vmMonitoringFailureValues) {
      String clusterMaxFailureWindowValue = getMaxFailuresWindowText(clusterData.vmToolsMonitorMaxFailureWindow);
      vmMonitoringFailureValues.put(VM_MAX_FAILURE_WINDOW,
            VmOverrideBehavior.VM_MONITORING_DEFAULT.getLocalizedString(clusterMaxFailureWindowValue));
   }

   private static void setClusterDefaultVmMaxFailures(ClusterOverrideData clusterData,
         final Map<String, String> vmMonitoringFailureValues) {
      // The cluster max failures value is an int here; it is shown as a plain number with no unit
      // text.
      String clusterVmMaxFailuresValue = Integer.toString(clusterData.vmToolsMonitorMaxFailures);
      vmMonitoringFailureValues.put(VM_MAX_FAILURES, VmOverrideBehavior.VM_MONITORING_DEFAULT.getLocalizedString(clusterVmMaxFailuresValue));
   }

   private static void setClusterDefaultVmMinUpTime(ClusterOverrideData clusterData,
         final Map<String, String> vmMonitoringFailureValues) {
      String clusterVmMinUpTimeValue = getSecondsText(clusterData.vmToolsMonitorMinUpTime);
      vmMonitoringFailureValues.put(
            VM_MIN_UP_TIME, VmOverrideBehavior.VM_MONITORING_DEFAULT.getLocalizedString(clusterVmMinUpTimeValue));
   }

   private static void setClusterDefaultVmFailureInterval(ClusterOverrideData clusterData,
         final Map<String, String> vmMonitoringFailureValues) {
      String clusterVmFailureIntervalValue = getSecondsText(clusterData.vmToolsMonitorFailureInt);
      vmMonitoringFailureValues.put(VM_FAILURE_INTERVAL, VmOverrideBehavior.VM_MONITORING_DEFAULT.getLocalizedString(clusterVmFailureIntervalValue));
   }

   /**
    * Fills the numeric fields used by editing. Nothing is set while HA is off, and in the VM
    * branch a null field leaves the item's existing value unchanged rather than copying the
    * cluster value.
    */
   private static void setVmMonitoringFailuresValues(ClusterOverrideData clusterData,
         DasVmConfigInfo dasVmConfigInfo, VmOverrideListItemData vmListItem) {

      if (clusterData.haEnabled) {

         if ((dasVmConfigInfo != null) && (dasVmConfigInfo.dasSettings != null)
               && (dasVmConfigInfo.dasSettings.vmToolsMonitoringSettings != null)
               && ((dasVmConfigInfo.dasSettings.vmToolsMonitoringSettings.clusterSettings == null)
                     || !dasVmConfigInfo.dasSettings.vmToolsMonitoringSettings.clusterSettings)) {

            if (dasVmConfigInfo.dasSettings.vmToolsMonitoringSettings.failureInterval != null) {
               vmListItem.haOverrides.vmFailureIntervalValue =
                     dasVmConfigInfo.dasSettings.vmToolsMonitoringSettings.failureInterval;
            }

            if (dasVmConfigInfo.dasSettings.vmToolsMonitoringSettings.minUpTime != null) {
               vmListItem.haOverrides.vmMinUptimeValue =
                     dasVmConfigInfo.dasSettings.vmToolsMonitoringSettings.minUpTime;
            }

            if (dasVmConfigInfo.dasSettings.vmToolsMonitoringSettings.maxFailures != null) {
               vmListItem.haOverrides.vmMaxFailuresValue =
                     dasVmConfigInfo.dasSettings.vmToolsMonitoringSettings.maxFailures;
            }

            if (dasVmConfigInfo.dasSettings.vmToolsMonitoringSettings.maxFailureWindow != null) {
               vmListItem.haOverrides.vmMaxFailureWindowValue =
                     dasVmConfigInfo.dasSettings.vmToolsMonitoringSettings.maxFailureWindow;
            }
         } else {
            // The VM defers to the cluster, so all four numbers are the cluster's monitoring
            // values.
            vmListItem.haOverrides.vmFailureIntervalValue = clusterData.vmToolsMonitorFailureInt;
            vmListItem.haOverrides.vmMinUptimeValue = clusterData.vmToolsMonitorMinUpTime;
            vmListItem.haOverrides.vmMaxFailuresValue = clusterData.vmToolsMonitorMaxFailures;
            vmListItem.haOverrides.vmMaxFailureWindowValue =
                  clusterData.vmToolsMonitorMaxFailureWindow;
         }
      }
   }

   /*
   * Returns textual description of the Vm Restart Condition Delay
   *
   */

   private static String getVmRestartConditionDelay(ClusterOverrideData clusterData,
         VmOrchestrationInfo vmOrchestrationInfo) {

      // Returns text, not a number: the placeholder label when HA is off, otherwise the delay
      // formatted with RESTART_PRIORITY_TIMEOUT's format key.
      if (!clusterData.haEnabled) {
         return VmOverrideBehavior.VM_OVERRIDES_OPTION_NA_S.getLocalizedString();
      }

      // No orchestration entry or no readiness data means the cluster's restart condition delay is
      // shown.
      if ((vmOrchestrationInfo == null) || (vmOrchestrationInfo.vmReadiness == null)) {
         return VmOverrideBehavior.RESTART_PRIORITY_TIMEOUT.getLocalizedString(
               Integer.toString(clusterData.clusterVmRestartConditionDelay));
      } else {
         Integer vmRestartConditionDelay = vmOrchestrationInfo.vmReadiness.postReadyDelay;

         // A null delay or -1 also means the cluster default; for example, -1 with a cluster delay
         // of 0 yields the text for "0".
         if (vmRestartConditionDelay == null
               || vmRestartConditionDelay == RESTART_PRIORITY_TIMEOUT_CLUSTER_DEFAULT) {
            return VmOverrideBehavior.RESTART_PRIORITY_TIMEOUT.getLocalizedString(
                  Integer.toString(clusterData.clusterVmRestartConditionDelay));
         } else {
            return VmOverrideBehavior.RESTART_PRIORITY_TIMEOUT.getLocalizedString(
                  Integer.toString(vmRestartConditionDelay));
         }
      }
   }

   /**
    * With a cluster priority of "medium", the inner key ends in ".medium" and its label becomes
    * the argument of the default-priority label.
    */
   private static String getDefaultClusterRestartPriorityText(String clusterRestartPrio) {
      String haRestartPriorityText =
            com.vmware.vsphere.client.cluster.util.Util.getLocalizedString(RESTART_PRIORITY_KEY
                  + clusterRestartPrio);
      String label =
            VmOverrideBehavior.RESTART_PRIORITY_DEFAULT.getLocalizedString(haRestartPriorityText);
      return label;
   }

   /**
    * Returns textual meaning for the given VM host isolation response value. Returns null if the
    * value is empty or has no textual meaning.
    *
    * @param vmHostIsolationResponse
    * @param clusterHostIsolationResponse
    * @return the localized text, or null
    */
   private static String getVmHostIsolationResponseText(String vmHostIsolationResponse,
         String clusterHostIsolationResponse) {

      // Null or empty means no text; for a primary VM the value is "EnsureFT", checked before the
      // IsolationResponse names.
      if (StringUtils.isEmpty(vmHostIsolationResponse)) {
         return null;
      }

      if (vmHostIsolationResponse.equals(VM_OVERRIDES_OPTION_NA_S)) {
         return VmOverrideBehavior.VM_OVERRIDES_OPTION_NA_S.getLocalizedString();
      }

      if (vmHostIsolationResponse.equals(ISOLATION_RESPONSE_ENSURE_FT)) {
         return VmOverrideBehavior.ENSURE_FT_ISOLATION_RESPONSE.getLocalizedString();
      }

      if (vmHostIsolationResponse.equals(IsolationResponse.none.name())) {
         return VmOverrideBehavior.NONE_ISOLATION_RESPONSE.getLocalizedString();
      }
      if (vmHostIsolationResponse.equals(IsolationResponse.powerOff.name())) {
         return VmOverrideBehavior.POWER_OFF_ISOLATION_RESPONSE.getLocalizedString();
      }
      if (vmHostIsolationResponse.equals(IsolationResponse.shutdown.name())) {
         return VmOverrideBehavior.SHUTDOWN_ISOLATION_RESPONSE.getLocalizedString();
      }
      if (vmHostIsolationResponse.equals(IsolationResponse.clusterIsolationResponse.name())) {
         // The cluster-default case wraps the cluster's isolation response label via
         // getClusterDefaultHaRestartPriorityText, which builds it from ISOLATION_RESPONSE_KEY.
         return getClusterDefaultHaRestartPriorityText(clusterHostIsolationResponse);
      }

      return null;
   }

   /**
    * Returns the placeholder with HA off, clusterDefault without an HA config or when
    * clusterSettings is null or true, and otherwise the VM's own vmMonitoring string, or
    * clusterDefault if that is null.
    */
   private static String getVmMonitoringValue(ClusterOverrideData clusterData,
         DasVmConfigInfo dasVmConfigInfo) {
      if (!clusterData.haEnabled) {
         return VM_OVERRIDES_OPTION_NA_S;
      }
      else if (dasVmConfigInfo == null)
      {
         return VmMonitoring.clusterDefault.name();
      }
      else {
         // This chain assumes an HA config always carries das settings with tools monitoring
         // settings.
         Boolean clusterSettings =
               dasVmConfigInfo.getDasSettings().getVmToolsMonitoringSettings().getClusterSettings();
         if ((clusterSettings == null) || clusterSettings) {
            return VmMonitoring.clusterDefault.name();
         } else {
            String vmMonitoringValue =
                  dasVmConfigInfo.getDasSettings().getVmToolsMonitoringSettings().getVmMonitoring();
            if (vmMonitoringValue == null) {
               return VmMonitoring.clusterDefault.name();
            } else {
               return vmMonitoringValue;
            }
         }
      }
   }


   /**
    * Maps a VmMonitoring name to its label; clusterDefault wraps the cluster's own monitoring
    * state, and unknown values yield null.
    */
   private static String getVmMonitoringText(ClusterOverrideData clusterData, String vmMonitoringValue) {

      // in case we set something else
      if (StringUtils.isEmpty(vmMonitoringValue)) {
         return null;
      }

      if (vmMonitoringValue.equals(VM_OVERRIDES_OPTION_NA_S)) {
         return VmOverrideBehavior.VM_OVERRIDES_OPTION_NA_S.getLocalizedString();
      }

      if (vmMonitoringValue.equals(VmMonitoring.vmMonitoringDisabled.name())) {
         return VmOverrideBehavior.VM_MONITORING_DISABLED.getLocalizedString();
      }

      if (vmMonitoringValue.equals(VmMonitoring.vmMonitoringOnly.name())) {
         return VmOverrideBehavior.VM_MONITORING_ONLY.getLocalizedString();
      }

      if (vmMonitoringValue.equals(VmMonitoring.vmAndAppMonitoring.name())) {
         return VmOverrideBehavior.VM_AND_APP_MONITORING.getLocalizedString();
      }

      if (vmMonitoringValue.equals(VmMonitoring.clusterDefault.name())) {
         return getClusterDefaultVmMonitoringText(clusterData.vmMonitoring);
      }

      return null;
   }

   /**
    * The cluster state name is appended to VM_MONITORING_KEY, so the cluster value must be one of
    * the VmMonitoring names for the key to resolve.
    */
   private static String getClusterDefaultVmMonitoringText(String clusterVmMonitoring) {
      String clusterVmMonitoringText =
            com.vmware.vsphere.client.cluster.util.Util.getLocalizedString(VM_MONITORING_KEY
                  + clusterVmMonitoring);
      String label =
            VmOverrideBehavior.VM_MONITORING_DEFAULT.getLocalizedString(clusterVmMonitoringText);
      return label;
   }

   /**
    * Builds a warning only when isVmMonitoringDegraded says the VM requests more monitoring than
    * the cluster's state. Example: cluster vmMonitoringDisabled with VM vmMonitoringOnly gives the
    * warning naming the cluster state plus a list of the two stronger modes. Cluster
    * vmMonitoringOnly with VM vmAndAppMonitoring names only the VM-and-application mode.
    */
   private static String getVmMonitoringWarningText(String clusterVmMonitoring,
         String vmMonitoringValue) {
      if ((vmMonitoringValue != null) && isVmMonitoringDegraded(clusterVmMonitoring, vmMonitoringValue))
      {
         String clusterVmMonitoringText = wrapInQuotes(Util.getLocalizedString(
               VM_MONITORING_KEY + clusterVmMonitoring));
         String vmAndAppMonitoringText = wrapInQuotes(Util.getLocalizedString(
               VM_MONITORING_KEY + VmMonitoring.vmAndAppMonitoring.name()));

         // A disabled cluster lists both stronger modes, since either would exceed it.
         if (clusterVmMonitoring.equals(VmMonitoringState.vmMonitoringDisabled.name())) {
            String vmMonitoringText = wrapInQuotes(Util.getLocalizedString(
                  VM_MONITORING_KEY + VmMonitoring.vmMonitoringOnly.name()));

            final String degradedModesText = Util.getLocalizedString(
                  "vm.overrides.HA.monitoring.warning.mode.format",
                  vmMonitoringText, vmAndAppMonitoringText);
            return Util.getLocalizedString("vm.overrides.HA.monitoring.warning.text",
                  clusterVmMonitoringText, degradedModesText);
         }

         if (clusterVmMonitoring.equals(VmMonitoringState.vmMonitoringOnly.name())) {
            return Util.getLocalizedString("vm.overrides.HA.monitoring.warning.text",
                  clusterVmMonitoringText, vmAndAppMonitoringText);
         }
      }

      return null;
   }
   /**
    * Quotes the text through a localized format rather than hard-coded quote characters.
    */
   private static String wrapInQuotes(String text) {
      return com.vmware.vsphere.client.cluster.util.Util.getLocalizedString(
            "quotedText", text);
   }
   /**
    * Example: cluster vmMonitoringOnly with VM vmMonitoringOnly gives false, and the same cluster
    * with VM vmAndAppMonitoring gives true; a null or vmAndAppMonitoring cluster state is never
    * exceeded.
    */
   private static boolean isVmMonitoringDegraded(String clusterVmMonitoring,
         String vmMonitoring) {
      if (clusterVmMonitoring == null ||
            VmMonitoringState.vmAndAppMonitoring.name().equals(clusterVmMonitoring))
      {
         return false;
      }

      if (VmMonitoringState.vmMonitoringDisabled.name().equals(clusterVmMonitoring)
            && VmMonitoringState.vmMonitoringOnly.name().equals(vmMonitoring)) {
         return true;
      }

      return VmMonitoringState.vmAndAppMonitoring.name().equals(vmMonitoring);
   }

   /**
    * Returns the placeholder, clusterDefault, or a level string "0" to "3". A VM setting only some
    * of the four monitoring fields has the missing ones filled with cluster values before the
    * level is matched.
    */
   private static String getVmMonitoringSensitivityValue(ClusterOverrideData clusterData,
         DasVmConfigInfo dasVmConfigInfo, String vmMonitoring) {
      if (!clusterData.haEnabled) {
         return VM_OVERRIDES_OPTION_NA_S;
      }
      // vmMonitoring comes from getVmMonitoringValue, which never returns null, so equals can be
      // called on it.
      if ((dasVmConfigInfo == null) || vmMonitoring.equals(VmMonitoring.clusterDefault.name())) {
         return VmMonitoring.clusterDefault.name();
      } else {
         VmToolsMonitoringSettings vmMonitoringSettings = dasVmConfigInfo
               .getDasSettings().getVmToolsMonitoringSettings();
         if ((vmMonitoringSettings.getFailureInterval() == null)
               && (vmMonitoringSettings.getMaxFailureWindow() == null)
               && (vmMonitoringSettings.getMaxFailures() == null)
               && (vmMonitoringSettings.getMinUpTime() == null)) {
            // No VM-specific field at all means the sensitivity is inherited, even though
            // monitoring itself is overridden.
            return VmMonitoring.clusterDefault.name();
         } else {
            return getVmMonitoringSensitivityLevel(
                  vmMonitoringSettings.getFailureInterval() != null
                        ? vmMonitoringSettings.getFailureInterval()
                        : clusterData.vmToolsMonitorFailureInt,
                  vmMonitoringSettings.getMaxFailureWindow() != null
                        ? vmMonitoringSettings.getMaxFailureWindow()
                        : clusterData.vmToolsMonitorMaxFailureWindow,
                  vmMonitoringSettings.getMaxFailures() != null
                        ? vmMonitoringSettings.getMaxFailures()
                        : clusterData.vmToolsMonitorMaxFailures,
                  vmMonitoringSettings.getMinUpTime() != null
                        ? vmMonitoringSettings.getMinUpTime()
                        : clusterData.vmToolsMonitorMinUpTime);
         }
      }
   }

   /**
    * Derives the cluster's level from its four values the same way as for a VM, then wraps that
    * label in the default label.
    */
   private static String getClusterDefaultVmMonitoringSensitivityText(ClusterOverrideData clusterData) {

      String clusterVmMonitoringSensitivityLevel = getVmMonitoringSensitivityLevel(
            clusterData.vmToolsMonitorFailureInt, clusterData.vmToolsMonitorMaxFailureWindow,
            clusterData.vmToolsMonitorMaxFailures, clusterData.vmToolsMonitorMinUpTime);
      // The level text is already localized; it is passed through Util.getLocalizedString again as
      // if it were a key before being wrapped.
      String clusterVmMonitoringSensitivityText = Util.getLocalizedString(
            getVmMonitoringSensitivityLevelText(clusterVmMonitoringSensitivityLevel));
      return VmOverrideBehavior.VM_MONITORING_DEFAULT
            .getLocalizedString(clusterVmMonitoringSensitivityText);
   }

   /**
    * Level strings are checked first; the placeholder and clusterDefault are not level strings, so
    * they fall through to their own branches.
    */
   private static String getVmMonitoringSensitivityText(ClusterOverrideData clusterData,
         String vmMonitoringValue) {

      String vmMonitoringSensitivityLevelText =
            getVmMonitoringSensitivityLevelText(vmMonitoringValue);
      if (vmMonitoringSensitivityLevelText != null) {
         return vmMonitoringSensitivityLevelText;
      }

      if (vmMonitoringValue.equals(VM_OVERRIDES_OPTION_NA_S)) {
         return VmOverrideBehavior.VM_OVERRIDES_OPTION_NA_S.getLocalizedString();
      }
      if (vmMonitoringValue.equals(VmMonitoring.clusterDefault.name())) {
         return getClusterDefaultVmMonitoringSensitivityText(clusterData);
      }
      return null;
   }

   /**
    * Switching on a String uses equals; any value other than "0" to "3" returns null.
    */
   private static String getVmMonitoringSensitivityLevelText(String vmMonitoringValue) {
      switch (vmMonitoringValue) {
      case "0":
         return VmOverrideBehavior.VM_MONITORING_SENSITIVITY_LOW.getLocalizedString();
      case "1":
         return VmOverrideBehavior.VM_MONITORING_SENSITIVITY_MEDIUM
               .getLocalizedString();
      case "2":
         return VmOverrideBehavior.VM_MONITORING_SENSITIVITY_HIGH.getLocalizedString();
      case "3":
         return VmOverrideBehavior.VM_MONITORING_SENSITIVITY_CUSTOM
               .getLocalizedString();
      }
      return null;
   }

   /**
    * Only exact matches of all four values name a preset: 30/3600/3/120 gives "2" (high),
    * 60/86400/3/240 gives "1" (medium), 120/604800/3/480 gives "0" (low). Anything else is "3"
    * (custom); for example, a VM changing only failInterval to 60 on a 30/3600/3/120 cluster
    * matches no preset.
    */
   private static String getVmMonitoringSensitivityLevel(int failInterval, int maxFailuresWindow,
         int maxFailures, int minUptime) {
      if ((30 == failInterval) && (3600 == maxFailuresWindow) && (3 == maxFailures)
            && (120 == minUptime)) {
         return "2";
      }
      if ((60 == failInterval) && (86400 == maxFailuresWindow) && (3 == maxFailures)
            && (240 == minUptime)) {
         return "1";
      }
      if ((120 == failInterval) && (604800 == maxFailuresWindow) && (3 == maxFailures)
            && (480 == minUptime)) {
         return "0";
      }
      return "3";
   }

   /**
    * Despite its name, this builds the isolation response default label: the cluster response name
    * is appended to ISOLATION_RESPONSE_KEY and the result is wrapped in
    * ISOLATION_RESPONSE_DEFAULT.
    */
   private static String getClusterDefaultHaRestartPriorityText(String clusterHostIsolationResponse) {
      String haIsolationResponseText = Util.getLocalizedString(ISOLATION_RESPONSE_KEY
            + clusterHostIsolationResponse);
      String label = VmOverrideBehavior.ISOLATION_RESPONSE_DEFAULT.getLocalizedString(haIsolationResponseText);
      return label;
   }

   /**
    * Unifies DasVmConfigInfo vmStorageProtectionForPDL and VmStorageProtectionForAPD fields with the
    * correspondent Cluster settings, and saves the unified values alongside the terminate delay for
    * APD and the Remediation value.
    *
    * @param vmListItem
    *           VM list item where the new fields will be saved.
    * @param clusterData
    *           Cluster configuration fields.
    * @param dasVmConfigInfo
    *           VM specific configuration override fields which will be evaluated and unified with
    *           Cluster settings.
    */
   private static void populateVmcpSettings(VmOverrideListItemData vmListItem,
         ClusterOverrideData clusterData, DasVmConfigInfo dasVmConfigInfo) {
      // vmcpSettings stays null for rows without an HA config, so every value below falls back to
      // the cluster.
      VmComponentProtectionSettings vmcpSettings = null;
      if (dasVmConfigInfo != null) {
         vmcpSettings = dasVmConfigInfo.dasSettings.vmComponentProtectionSettings;
      }

      if (!clusterData.haEnabled) {
         vmListItem.haOverrides.pdlProtectionLevelText =
               VmOverrideBehavior.VM_OVERRIDES_OPTION_NA_S.getLocalizedString();
         vmListItem.haOverrides.apdProtectionLevelText =
               VmOverrideBehavior.VM_OVERRIDES_OPTION_NA_S.getLocalizedString();
         vmListItem.haOverrides.vmRemediationOnApdRecoverText =
               VmOverrideBehavior.VM_OVERRIDES_OPTION_NA_S.getLocalizedString();
         vmListItem.haOverrides.intervalBeforeVmcpReactionText =
               VmOverrideBehavior.VM_OVERRIDES_OPTION_NA_S.getLocalizedString();

         vmListItem.haOverrides.pdlProtectionLevel = VM_OVERRIDES_OPTION_NA_S;
         vmListItem.haOverrides.apdProtectionLevel = VM_OVERRIDES_OPTION_NA_S;
         vmListItem.haOverrides.vmRemediationOnApdRecover = VM_OVERRIDES_OPTION_NA_S;

         // With HA off the interval counts as default, and its numeric field is not set.
         vmListItem.haOverrides.usesDefaultIntervalBeforeVmcpReaction = true;
      } else {

         /**
          * PDL protection values
          */
         String pdlProtectionLevel;
         // The VM's PDL reaction is used when present; otherwise clusterDefault, which the text
         // step resolves against the cluster's reaction.
         if ((vmcpSettings != null) && (vmcpSettings.vmStorageProtectionForPDL != null)) {
            pdlProtectionLevel = vmcpSettings.vmStorageProtectionForPDL;
         } else {
            pdlProtectionLevel = StorageVmReaction.clusterDefault.name();
         }
         vmListItem.haOverrides.pdlProtectionLevel = pdlProtectionLevel;
         vmListItem.haOverrides.pdlProtectionLevelText = getPdlProtectionLevelText(pdlProtectionLevel,
               clusterData.vmStorageProtectionForPDL);

         /**
          * APD protection values
          */
         String apdProtectionLevel;
         // The APD reaction follows the same fallback as PDL.
         if ((vmcpSettings != null) && (vmcpSettings.vmStorageProtectionForAPD != null)) {
            apdProtectionLevel = vmcpSettings.vmStorageProtectionForAPD;
         } else {
            apdProtectionLevel = StorageVmReaction.clusterDefault.name();
         }
         vmListItem.haOverrides.apdProtectionLevel = apdProtectionLevel;
         vmListItem.haOverrides.apdProtectionLevelText = getApdProtectionLevelText(apdProtectionLevel,
               clusterData.vmStorageProtectionForAPD);

         /**
          * VM terminate delay for APD values
          */
         int delayForApd;
         boolean usesDefaultIntervalBeforeVmcpReaction = true;
         // A VM delay of -1 means cluster default: the cluster delay is shown and the default flag
         // stays true. Any other VM value clears the flag.
         if ((vmcpSettings != null) && (vmcpSettings.vmTerminateDelayForAPDSec != null)) {
            delayForApd = vmcpSettings.vmTerminateDelayForAPDSec;
            if (delayForApd == HA_INTERVAL_BEFORE_VMCP_REACTION_CLUSTER_DEFAULTS) {
               delayForApd = clusterData.vmTerminateDelayForAPDSec;
            } else {
               usesDefaultIntervalBeforeVmcpReaction = false;
            }
         } else {
            delayForApd = clusterData.vmTerminateDelayForAPDSec;
         }
         // Integer division into minutes: 180 seconds gives 3 and 90 gives 1.
         int intervalBeforeVmcpReaction = secondsToMinutes(delayForApd);

         vmListItem.haOverrides.intervalBeforeVmcpReaction = intervalBeforeVmcpReaction;
         vmListItem.haOverrides.usesDefaultIntervalBeforeVmcpReaction =
               usesDefaultIntervalBeforeVmcpReaction;
         vmListItem.haOverrides.intervalBeforeVmcpReactionText = getIntervalBeforeVmcpReactionText(
               intervalBeforeVmcpReaction, usesDefaultIntervalBeforeVmcpReaction);

         /**
          * VM Remediation On APD Recover values
          */
         String vmRemediationOnApdRecover;
         // The raw VM reaction is normalized to "reset", "none", useClusterDefault or "" before it
         // is stored.
         if ((vmcpSettings != null) && (vmcpSettings.vmReactionOnAPDCleared != null)) {
            vmRemediationOnApdRecover = getVmRemediationOnApdRecover(vmcpSettings.vmReactionOnAPDCleared);
         } else {
            vmRemediationOnApdRecover = VmReactionOnAPDCleared.useClusterDefault.name();
         }
         vmListItem.haOverrides.vmRemediationOnApdRecover = vmRemediationOnApdRecover;
         // The cluster reaction is normalized the same way, so the text method compares like with
         // like.
         vmListItem.haOverrides.vmRemediationOnApdRecoverText = getVmRemediationOnApdRecoverText(
               vmRemediationOnApdRecover, getVmRemediationOnApdRecover(clusterData.vmReactionOnAPDCleared));
      }
   }

   /**
    * Returns textual description of the Pdl Protection Level
    *
    * @param pdlProtectionLevel
    * @param clusterPdlProtectionLevel
    * @return
    */
   private static String getPdlProtectionLevelText(String pdlProtectionLevel,
         String clusterPdlProtectionLevel) {
      // The cluster value is wrapped only when the VM uses clusterDefault and the cluster value is
      // non-empty. Otherwise the VM value itself forms the key, which for clusterDefault with an
      // empty cluster value is the key ending in ".clusterDefault".
      String label;
      if (pdlProtectionLevel.equals(StorageVmReaction.clusterDefault.name())
            && StringUtils.isNotEmpty(clusterPdlProtectionLevel)) {
         String protectionLevelText =
               Util.getLocalizedString(PDL_PROTECTION_LEVEL_KEY + clusterPdlProtectionLevel);
         label = VmOverrideBehavior.PDL_PROTECTION_LEVEL_DEFAULT
               .getLocalizedString(protectionLevelText);
      } else {
         label = Util.getLocalizedString(PDL_PROTECTION_LEVEL_KEY + pdlProtectionLevel);
      }
      return label;
   }

   /**
    * Returns textual description of the Apd Protection Level
    *
    * @param apdProtectionLevel
    * @param clusterApdProtectionLevel
    * @return
    */
   private static String getApdProtectionLevelText(String apdProtectionLevel,
         String clusterApdProtectionLevel) {
      // Same selection as the PDL text, using the APD key prefix.
      String label;
      if (apdProtectionLevel.equals(StorageVmReaction.clusterDefault.name())
            && StringUtils.isNotEmpty(clusterApdProtectionLevel)) {
         String protectionLevelText =
               Util.getLocalizedString(APD_PROTECTION_LEVEL_KEY + clusterApdProtectionLevel);
         label = VmOverrideBehavior.APD_PROTECTION_LEVEL_DEFAULT
               .getLocalizedString(protectionLevelText);
      } else {
         label = Util.getLocalizedString(APD_PROTECTION_LEVEL_KEY + apdProtectionLevel);
      }
      return label;
   }

   /**
    * Returns textual description of the Interval Before VMCP Reaction
    *
    * @param intervalBeforeVmcpReaction
    * @param isDefault
    * @return
    */
   private static String getIntervalBeforeVmcpReactionText(Integer intervalBeforeVmcpReaction,
         Boolean isDefault) {
      // The interval is in minutes; isDefault wraps the formatted value in the default label, for
      // example 3 minutes inherited from the cluster.
      String label = Util.getLocalizedString(MINUTES_FORMATTER_KEY,
            intervalBeforeVmcpReaction.toString());
      if (isDefault) {
         label = VmOverrideBehavior.DELAY_FOR_APD_DEFAULT.getLocalizedString(label);
      }

      return label;
   }

   /**
    * Returns placeholder {@link VmOverridesUtil#VM_OVERRIDES_OPTION_NA_S} if not haEnabled, EnsureFT
    * if vm isPrimaryVm <br>
    * else if dasVmConfigInfoItem null it will return
    * {@link IsolationResponse#clusterIsolationResponse} else
    * dasVmConfigInfoItem.dasSettings.isolationResponse
    *
    * @param isHaEnabled
    * @param isPrimaryVm
    * @param dasVmConfigInfoItem
    * @return
    */
   private static String getHaIsolationResponseValue(Boolean isHaEnabled, Boolean isPrimaryVm,
         DasVmConfigInfo dasVmConfigInfoItem) {

      // isHaEnabled and isPrimaryVm are Boolean objects that are unboxed here; callers pass values
      // that are not null.
      if (!isHaEnabled) {
         return VM_OVERRIDES_OPTION_NA_S;
      }

      if (isPrimaryVm) {
         return ISOLATION_RESPONSE_ENSURE_FT;
      }

      // Without an HA config, the cluster isolation response name is returned; with one, the VM's
      // raw string is returned, which may be null and then produces no text.
      if (dasVmConfigInfoItem == null) {
         return clusterIsolationResponse.name();
      } else {
         return dasVmConfigInfoItem.dasSettings.isolationResponse;
      }
   }

   /**
    * Returns a corresponding value to the Vm Remediation On APD Recover value.
    *
    * @param vmReactionOnAPDCleared
    *           value.
    * @return a Cluster internal value or a wrapper value.
    */
   private static String getVmRemediationOnApdRecover(String vmReactionOnAPDCleared) {
      // Unrecognized input, including null, yields the empty string, which the text method treats
      // as do-not-reset.
      String vmRemediationLevel = "";
      if (VmReactionOnAPDCleared.reset.name().equals(vmReactionOnAPDCleared)) {
         vmRemediationLevel = RESET_VM_KEY;
      } else if (VmReactionOnAPDCleared.none.name().equals(vmReactionOnAPDCleared)) {
         vmRemediationLevel = DO_NOT_RESET_VM_KEY;
      } else if (VmReactionOnAPDCleared.useClusterDefault.name().equals(vmReactionOnAPDCleared)) {
         vmRemediationLevel = VmReactionOnAPDCleared.useClusterDefault.name();
      }

      return vmRemediationLevel;
   }

   /**
    * Returns textual value for a given VM Remediation On APD Recover
    *
    * @param vmRemediationOnApdRecover
    * @param clusterVmRemediationOnApdRecover
    *
    * @return a VM specific value if it exists, or a cluster value if the VM one does not exist. In
    *         case the cluster value does not exist, a default one provided by Cluster is returned.
    */
   private static String getVmRemediationOnApdRecoverText(String vmRemediationOnApdRecover,
         String clusterVmRemediationOnApdRecover) {
      // A useClusterDefault VM value with a non-empty cluster value shows the cluster's label:
      // "reset" picks the reset key, and any other cluster value picks the do-not-reset key. A VM
      // value of "reset" gets the reset label, and every remaining value, including "", gets the
      // do-not-reset label.
      String label;
      if (vmRemediationOnApdRecover.equals(VmReactionOnAPDCleared.useClusterDefault.name())
            && StringUtils.isNotEmpty(clusterVmRemediationOnApdRecover)) {
         String clusterVmRemediationKey = clusterVmRemediationOnApdRecover.equals(RESET_VM_KEY) ? VmOverrideBehavior.RESET_VM.key : VmOverrideBehavior.DO_NOT_RESET_VM.key;
         String clusterVmRemediationText = Util.getLocalizedString(clusterVmRemediationKey);
         label = VmOverrideBehavior.APD_RECOVERY_DEFAULT.getLocalizedString(clusterVmRemediationText);
      } else if (vmRemediationOnApdRecover.equals(RESET_VM_KEY)) {
         label = VmOverrideBehavior.RESET_VM.getLocalizedString();
      } else { // DO NOT RESET
         label = VmOverrideBehavior.DO_NOT_RESET_VM.getLocalizedString();
      }

      return label;
   }

   /**
    * Returns placeholder {@link VmOverridesUtil#VM_OVERRIDES_OPTION_NA_S} if not haEnabled,
    * else if dasVmConfigInfoItem null it will return {@link RestartPriority#clusterRestartPriority}
    * else dasVmConfigInfoItem.dasSettings.restartPriority
    *
    * @param isHaEnabled
    * @param dasVmConfigInfoItem
    * @return
    */
   private static String getHaRestartPriorityValue(Boolean isHaEnabled,
         DasVmConfigInfo dasVmConfigInfoItem) {

      // Same shape as the isolation response value, without the primary VM case.
      if (!isHaEnabled) {
         return VM_OVERRIDES_OPTION_NA_S;
      }

      if (dasVmConfigInfoItem == null) {
         return clusterRestartPriority.name();
      } else {
         return dasVmConfigInfoItem.dasSettings.restartPriority;
      }
   }

   /**
    * Returns DRS AutomationLevel value for vm specific options
    *
    * @return {@link VmOverridesUtil#VM_OVERRIDES_OPTION_NA_S} if drs is not enabled. If vm is primary
    *         and EVC is not enabled {@link VmOverridesUtil#VM_OVERRIDES_OPTION_DISABLED}. If a
    *         non-primary vm's cluster has PerVm Automation disabled or there is no DRS vm config,
    *         then {@link VmOverridesUtil#CLUSTER_DEFAULT}, else returns {@link DrsBehavior}, or
    *         {@link VmOverridesUtil#VM_OVERRIDES_OPTION_DISABLED} if the DRS vm config is disabled
    *
    */
   static String getDrsAutomationLevelValue(Boolean isDrsEnabled, Boolean isPrimaryVm,
         Boolean isEvcEnabled, Boolean isPerVmAutomationEnabled, DrsVmConfigInfo drsVmConfigInfo) {
      // Checks run in priority order: DRS off, then a primary VM without the capability/EVC flag,
      // then inheritance, then the config's enabled flag. Example: DRS on, non-primary VM, per-VM
      // automation on, config enabled with fullyAutomated gives "fullyAutomated".
      if (!isDrsEnabled) {
         return VM_OVERRIDES_OPTION_NA_S;
      } else {
         if (isPrimaryVm && !isEvcEnabled) {
            return VM_OVERRIDES_OPTION_DISABLED;
         }
         // A null config gives CLUSTER_DEFAULT even for a primary VM that passed the check above.
         if ((!isPrimaryVm && !isPerVmAutomationEnabled) || drsVmConfigInfo == null) {
            return CLUSTER_DEFAULT;
         }
         if (drsVmConfigInfo.getEnabled()) {
            return drsVmConfigInfo.getBehavior().toString();
         } else {
            return VM_OVERRIDES_OPTION_DISABLED;
         }
      }
   }

   /**
    * Maps the value from getDrsAutomationLevelValue to a label; CLUSTER_DEFAULT embeds the
    * cluster's level, and unknown values give null.
    */
   private static String getVmDrsAutLevelText(String vmDrsAutomationLevel,
         DrsBehavior clusterDrsAutomationLevel) {
      VmOverrideBehavior clusterBehavior =
            VmOverrideBehavior.getConfiguredBehavior(clusterDrsAutomationLevel);
      String localizedAutomationLevel;
      if (vmDrsAutomationLevel.equals(DrsBehavior.fullyAutomated.toString())) {
         localizedAutomationLevel = VmOverrideBehavior.FULLY_AUTOMATED.getLocalizedString();
      } else if (vmDrsAutomationLevel.equals(DrsBehavior.partiallyAutomated.toString())) {
         localizedAutomationLevel = VmOverrideBehavior.PARTIALLY_AUTOMATED.getLocalizedString();
      } else if (vmDrsAutomationLevel.equals(DrsBehavior.manual.toString())) {
         localizedAutomationLevel = VmOverrideBehavior.MANUAL.getLocalizedString();
      } else if (VM_OVERRIDES_OPTION_NA_S.equals(vmDrsAutomationLevel)) {
         localizedAutomationLevel = VmOverrideBehavior.VM_OVERRIDES_OPTION_NA_S.getLocalizedString();
      } else if (CLUSTER_DEFAULT.equals(vmDrsAutomationLevel)) {
         localizedAutomationLevel = VmOverrideBehavior.DRS_VM_SETTINGS_BEHAVIOR_CLUSTER_DEFAULT.getLocalizedString(clusterBehavior
               .getLocalizedString());
      } else if (VM_OVERRIDES_OPTION_DISABLED.equals(vmDrsAutomationLevel)) {
         localizedAutomationLevel = VmOverrideBehavior.DRS_VM_SETTINGS_BEHAVIOR_DISABLED.getLocalizedString();
      } else {
         localizedAutomationLevel = null;
      }
      return localizedAutomationLevel;
   }

   /**
    * Truncates toward zero, so 59 seconds gives 0 minutes.
    */
   private static int secondsToMinutes(int seconds) {
      return seconds / 60;
   }

   /**
    * Determines whether the DRS Automation level is editable or read-only. Options: -
    * !isDrsEnabled(Not Available => Read-only) - (!isPrimaryVm && isPerVmAutomationEnabled)
    * (Editable) - (isPrimaryVm && isEvcEnabled)
    *
    * @return true if cell should be editable
    */
   private static boolean isDrsAutomationLevelEditable(boolean isDrsEnabled,
         boolean isPerVmAutomationEnabled, boolean isPrimaryVm, boolean isEvcEnabled) {
      // Editable only with DRS on, and then for non-primary VMs when per-VM automation is enabled,
      // or for primary VMs when the combined capability/EVC flag is true.
      return isDrsEnabled && ((!isPrimaryVm && isPerVmAutomationEnabled) || (isPrimaryVm && isEvcEnabled));
   }

}
