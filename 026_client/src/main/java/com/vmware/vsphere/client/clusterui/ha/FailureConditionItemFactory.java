/*
 * Builds the FailureConditionItem rows that summarise how the cluster's HA setup reacts to host
 * failure, guest heartbeat loss, host isolation, datastore PDL and APD, and proactive HA events.
 * Most builders check the settings that switch protection off in a fixed order, HA off first, then
 * host monitoring off, then restart priority disabled, and return a disabled item through
 * createDisabledItem for the first that applies. Only when none applies is the specific response
 * setting mapped to a failureResponse, details text and a failureResponseType of responseDisabled,
 * responseProtected or responseWarnOnly. All text comes from Constants keys resolved by
 * Util.getLocalizedString, and the class keeps no state between calls.
 */
package com.vmware.vsphere.client.clusterui.ha;

import com.vmware.vim.binding.vim.cluster.DasConfigInfo.ServiceState;
import com.vmware.vim.binding.vim.cluster.DasConfigInfo.VmMonitoringState;
import com.vmware.vim.binding.vim.cluster.DasVmSettings.IsolationResponse;
import com.vmware.vim.binding.vim.cluster.DasVmSettings.RestartPriority;
import com.vmware.vim.binding.vim.cluster.InfraUpdateHaConfigInfo;
import com.vmware.vim.binding.vim.cluster.VmComponentProtectionSettings.StorageVmReaction;
import com.vmware.vsphere.client.clusterui.model.services.FailureConditionItem;
import com.vmware.vsphere.client.clusterui.util.Util;

/**
 * Every method is static and returns a new item on each call, so callers may change the result
 * freely.
 */
public class FailureConditionItemFactory {
   
   /**
    * hostMonitoring is a string compared with the ServiceState.disabled name, so any other value,
    * null included, counts as monitoring on.
    */
   public static FailureConditionItem createHostFailureItem(boolean haEnabled, 
                                                            String hostMonitoring,
                                                            RestartPriority vmRestartPriority) {
      // If HA is disabled, then the summary item should be disabled
      if (!haEnabled) {
         FailureConditionItem item = createItemForHaDisabled(
               Constants.HOST_FAILURE);
         return item;
      }
      
      FailureConditionItem item;
      // Calling equals on the constant string keeps a null hostMonitoring from throwing; it simply
      // takes the enabled branch.
      if (ServiceState.disabled.toString().equals(hostMonitoring)) {
         item = createItemForDisabledMonitoring(Constants.HOST_FAILURE);
      } else {
         // Restart priority is consulted only here, so with monitoring off the row stays disabled
         // even when a priority is set.
         item = createHostFailureItemForEnabledMonitoring(vmRestartPriority);
      }
      return item;
   }
   
   /**
    * Only the HA flag can disable this row before vmMonitoring is read; host monitoring and
    * restart priority play no part.
    */
   public static FailureConditionItem createGuestNotHeartbeatingItem(boolean haEnabled, 
                                                                     String vmMonitoring) {
      // If HA is disabled, then the summary item should be disabled
      if (!haEnabled) {
         FailureConditionItem item = createItemForHaDisabled(
               Constants.GUEST_NOT_HEARTBEATING);
         return item;
      }
      
      FailureConditionItem item = new FailureConditionItem();
      item.failure = Util.getLocalizedString(Constants.GUEST_NOT_HEARTBEATING);
      
      // vmMonitoring must be the exact name of a VmMonitoringState constant; Enum.valueOf throws
      // IllegalArgumentException for an unknown name and NullPointerException for null, but only
      // when HA is on.
      VmMonitoringState vmMonitoringState = VmMonitoringState.valueOf(vmMonitoring); 
      
      switch (vmMonitoringState) {
         // Heartbeat loss is ignored, so the row is marked responseDisabled even though HA itself
         // is on.
         case vmMonitoringDisabled:
            item.failureResponse = Util.getLocalizedString(
                  Constants.IGNORE_GUEST_HEARTBEATS_FAILURE_RESPONSE);
            item.details = 
                  Util.getLocalizedString(Constants.IGNORE_GUEST_HEARTBEATS_DETAILS);
            item.failureResponseType = "responseDisabled";
            break;
         case vmMonitoringOnly:
            item.failureResponse = Util.getLocalizedString(Constants.RESET_FAILURE_RESPONSE);
            item.details = Util.getLocalizedString(Constants.VM_MONITORING_DETAILS);
            item.failureResponseType = "responseProtected";
            break;
         // Control continues into default, which only breaks, so the item ends as it would with a
         // break here.
         case vmAndAppMonitoring:
            item.failureResponse = Util.getLocalizedString(Constants.RESET_FAILURE_RESPONSE);
            item.details = Util.getLocalizedString(Constants.VM_AND_APP_MONITORING_DETAILS);
            item.failureResponseType = "responseProtected";
            
         default:
            break;
      }
   
      return item;
   }
   
   /**
    * Example: HA on, hostMonitoring "disabled", vmRestartPriorityDisabled true gives a disabled
    * item with the combined details; with vmRestartPriorityDisabled false it gives
    * HOST_MONITORING_DISABLED_DETAILS.
    */
   public static FailureConditionItem createHostIsolationResponseItem(boolean haEnabled,
                                                                      String hostMonitoring, 
                                                                      IsolationResponse isolationResponse,
                                                                      boolean vmRestartPriorityDisabled) {
      String failureType = Constants.HOST_NETWORK_ISOLATION;
      
      // If HA is disabled, then the summary item should be disabled
      if (!haEnabled) {
         return createItemForHaDisabled(failureType);
      } 
      
      // The combined check has to come before the monitoring-only check below, or the combined
      // details could never be shown.
      if (ServiceState.disabled.name().equals(hostMonitoring) && vmRestartPriorityDisabled) {
         return createItemForDisabledMonitoringAndRestartPriority(failureType);
      }
      
      if (ServiceState.disabled.name().equals(hostMonitoring)) {
         return createItemForDisabledMonitoring(failureType);
      }
      
      // If no restart priority is enabled, then there are no VMs 
      // that are protected, therefore the summary item should be disabled
      if (vmRestartPriorityDisabled) {
         return createItemForDisabledRestartPriority(failureType);
      }
      
      FailureConditionItem item = new FailureConditionItem();
      item.failure = Util.getLocalizedString(failureType);
      
      // isolationResponse is read only past the disabling checks; a switch on a null enum throws
      // NullPointerException, and an unlisted constant leaves only the failure label set.
      switch (isolationResponse) {
         // Leaving VMs powered on means nothing is restarted, so the row is shown as
         // responseDisabled.
         case none:
           item.failureResponse = 
               Util.getLocalizedString(Constants.LEAVE_POWERED_ON_ISOLATION_RESPONSE); 
           item.details = 
               Util.getLocalizedString(Constants.LEAVE_POWERED_ON_ISOLATION_RESPONSE_DETAILS); 
           item.failureResponseType = "responseDisabled";
           break;
         case powerOff:
            item.failureResponse = 
                 Util.getLocalizedString(Constants.POWER_OFF_AND_RESTART_ISOLATION_RESPONSE);
            item.details = 
                  Util.getLocalizedString(Constants.POWER_OFF_AND_RESTART_ISOLATION_RESPONSE_DETAILS);
            item.failureResponseType = "responseProtected";
            break;
         case shutdown:
            item.failureResponse = 
                 Util.getLocalizedString(Constants.SHUTDOWN_AND_RESTART_ISOLATION_RESPONSE);
            item.details = 
                  Util.getLocalizedString(Constants.SHUTDOWN_AND_RESTART_ISOLATION_RESPONSE_DETAILS);
            item.failureResponseType = "responseProtected";
            break;
         default:
            break;
      }
      
      return item;
   }
   
   /**
    * Delegates with isPdlItem true; a restartConservative level makes the shared builder throw
    * IllegalArgumentException.
    */
   public static FailureConditionItem createDsWithPermanentDeviceLossItem(boolean haEnabled,
                                                                          boolean hostMonitorEnabled,
                                                                          boolean vmRestartPriorityDisabled,
                                                                          boolean vmComponentProtectingEnabled,
                                                                          StorageVmReaction pdlProtectionLevel) {
      FailureConditionItem item = createDsWithPdlOrApdItem(true,
                                                           haEnabled, 
                                                           hostMonitorEnabled, 
                                                           vmRestartPriorityDisabled,
                                                           vmComponentProtectingEnabled,
                                                           pdlProtectionLevel);
      return item;
   }
   
   /**
    * Delegates with isPdlItem false; every StorageVmReaction handled by the shared switch,
    * conservative included, is accepted for APD.
    */
   public static FailureConditionItem createDsWithAllPathsDownItem(boolean haEnabled
                                                                   ,boolean hostMonitorEnabled
                                                                   ,boolean vmRestartPriorityDisabled
                                                                   ,boolean vmComponentProtectingEnabled
                                                                   , StorageVmReaction apdProtectionLevel) {
      FailureConditionItem item = createDsWithPdlOrApdItem(false,
                                                           haEnabled, 
                                                           hostMonitorEnabled, 
                                                           vmRestartPriorityDisabled,
                                                           vmComponentProtectingEnabled,
                                                           apdProtectionLevel);
      
      return item;
   }
   
   /**
    * A null config is treated as proactive HA turned off, giving a responseDisabled row with the
    * disabled details whatever drsEnabled is.
    */
   public static FailureConditionItem createProactiveHaItem(InfraUpdateHaConfigInfo proactiveHaConfigInfo,
                                                            boolean drsEnabled) {
       FailureConditionItem item;
       if (proactiveHaConfigInfo != null) {
          item = createProactiveHaItem(
                  proactiveHaConfigInfo.enabled,
                  proactiveHaConfigInfo.behavior,
                  proactiveHaConfigInfo.providers,
                  drsEnabled);
       } else {
          item = createProactiveHaItem(
                  false, 
                  null, 
                  null,
                  drsEnabled);
       }
       return item;
   }

   private static FailureConditionItem 
           createItemForDisabledMonitoringAndRestartPriority(String failureType) {
      return createDisabledItem(failureType, 
                                Constants.HOST_MONITORING_AND_RESTART_PRIORITY_DISABLED_DETAILS);
   }

   private static FailureConditionItem createItemForDisabledMonitoring(String failureType) {
      return createDisabledItem(failureType, Constants.HOST_MONITORING_DISABLED_DETAILS);
   }
   
   /**
    * The behavior string picks the response and details, then readiness sets the type and may
    * overwrite the details.
    */
   private static FailureConditionItem createProactiveHaItem(Boolean proactiveHaEnabled,
                                                             String proactiveHaBehavior,
                                                             String[] providers,
                                                             boolean drsEnabled){
       FailureConditionItem item = new FailureConditionItem();
       item.failure = Util.getLocalizedString(Constants.PROACTIVE_HA_FAILURE);
       
       if (!proactiveHaEnabled) {
          item.failureResponse = Util
                  .getLocalizedString(Constants.PROACTIVE_HA_DISABLED_RESPONSE);
          item.failureResponseType = "responseDisabled";
          item.details = Util.getLocalizedString(Constants.PROACTIVE_HA_DISABLED_DETAILS);
       } else {
          // Behavior is matched by exact enum name; null or any other string falls to the unknown
          // response and details.
          if (InfraUpdateHaConfigInfo.BehaviorType.Automated.name().equals(proactiveHaBehavior)) {
             item.failureResponse = Util
                     .getLocalizedString(Constants.PROACTIVE_HA_AUTOMATED_RESPONSE);
             item.details = Util
                     .getLocalizedString(Constants.PROACTIVE_HA_AUTOMATED_DETAILS);
          } else if (InfraUpdateHaConfigInfo.BehaviorType.Manual.name().equals(proactiveHaBehavior)) {
             item.failureResponse = Util
                     .getLocalizedString(Constants.PROACTIVE_HA_MANUAL_RESPONSE);
             item.details = Util
                     .getLocalizedString(Constants.PROACTIVE_HA_MANUAL_DETAILS);
          } else {
             item.failureResponse = Util
                     .getLocalizedString(Constants.PROACTIVE_HA_UNKNOWN_RESPONSE);
             item.details = Util
                     .getLocalizedString(Constants.PROACTIVE_HA_UNKNOWN_DETAILS);
          }
          
          // Ready needs DRS on and at least one provider. Example: drsEnabled true with an empty
          // providers array is not ready, so the row becomes responseDisabled with
          // NO_PROVIDERS_DETAILS while keeping the Automated or Manual response text.
          boolean pHaReady = drsEnabled && providers != null && providers.length != 0;
          if (!pHaReady) {
             item.failureResponseType = "responseDisabled";
             // This overwrites the details chosen from the behavior above.
             item.details = getItemDetailsForInactiveState(drsEnabled);
          } else {
             item.failureResponseType = "responseProtected";
          }
       }
       
       return item;
   }

   /**
    * DRS off is reported ahead of missing providers, so with both conditions the DRS message is
    * shown.
    */
   private static String getItemDetailsForInactiveState(boolean drsEnabled) {
       String itemDetails;
       if (!drsEnabled) {
           itemDetails = Util.getLocalizedString(Constants.DRS_OFF_DETAILS);
       } else {
           itemDetails = Util.getLocalizedString(Constants.NO_PROVIDERS_DETAILS);
       }
       return itemDetails;
   }

   private static FailureConditionItem createItemForDisabledRestartPriority(String failureType) {
      return createDisabledItem(failureType, Constants.RESTART_PRIORITY_DISABLED_DETAILS);
   }


   /**
    * Called only with HA and host monitoring on, so the type here depends on restart priority
    * alone.
    */
   private static FailureConditionItem 
         createHostFailureItemForEnabledMonitoring(RestartPriority vmRestartPriority) {
      FailureConditionItem item = new FailureConditionItem();
      item.failure = Util.getLocalizedString(Constants.HOST_FAILURE);

      // clusterRestartPriority leaves the response and details unset
      if (RestartPriority.disabled.equals(vmRestartPriority)) {
         item.failureResponseType = "responseDisabled";
         item.failureResponse = 
               Util.getLocalizedString(Constants.DO_NOT_RESTART_FAILURE_RESPONSE);
         item.details = 
               Util.getLocalizedString(Constants.RESTART_PRIORITY_DISABLED_DETAILS);
      } else if (!RestartPriority.clusterRestartPriority.equals(vmRestartPriority)) {
         item.failureResponseType = "responseProtected";
         item.failureResponse = 
               Util.getLocalizedString(Constants.RESTART_FAILURE_RESPONSE);
         
         item.details = Util.getLocalizedString(Constants.RESTART_PRIORITY_ENABLED_DETAILS);
      }
      return item;
   }


   /**
    * Used first by every builder that checks HA, so HA off hides all other settings.
    */
   private static FailureConditionItem createItemForHaDisabled(String failureType) {
      return createDisabledItem(failureType, Constants.HA_DISABLED_DETAILS);
   }
   
   /**
    * failureType is the key of the row's label and failureDetailsKey the key of the reason; the
    * response text and type are fixed for every disabled row.
    */
   private static FailureConditionItem createDisabledItem(String failureType, 
                                                String failureDetailsKey) {
      FailureConditionItem item = new FailureConditionItem();
      item.failure = Util.getLocalizedString(failureType);
      item.failureResponseType = "responseDisabled";
      item.failureResponse = 
            Util.getLocalizedString(Constants.DISABLED_FAILURE_RESPONSE);
      item.details = Util.getLocalizedString(failureDetailsKey);
      
      return item;
   }
   
   /**
    * Shared by the PDL and APD rows; isPdlItem picks the label and the PDL or APD details, and
    * forbids a conservative reaction for PDL.
    */
   private static FailureConditionItem 
               createDsWithPdlOrApdItem(boolean isPdlItem, 
                                        boolean haEnabled, 
                                        boolean hostMonitorEnabled,
                                        boolean vmRestartPriorityDisabled, 
                                        boolean vmComponentProtectingEnabled,
                                        StorageVmReaction storageVmReaction) {
     
     String failureType = isPdlItem ? Constants.DATASTORE_UNDER_PDL 
                                    : Constants.DATASTORE_UNDER_APD;
      
      // If HA is disabled, then the summary item should be disabled
      if (!haEnabled) {
         return createItemForHaDisabled(failureType);
      }
      
      // Host monitoring arrives here as a boolean, but the order of checks matches the isolation
      // row: combined before monitoring-only before restart priority.
      if (!hostMonitorEnabled && vmRestartPriorityDisabled) {
         return createItemForDisabledMonitoringAndRestartPriority(failureType);
      }
      
      if (!hostMonitorEnabled) {
         return createItemForDisabledMonitoring(failureType);
      }
      
      // If no restart priority is enabled, then there are no VMs 
      // that are protected, therefore the summary item should be disabled
      if (vmRestartPriorityDisabled) {
         return createItemForDisabledRestartPriority(failureType);
      }
      
      FailureConditionItem item = new FailureConditionItem();
      item.failure = Util.getLocalizedString(failureType);
      
      // Component protection off overrides the storage reaction, so storageVmReaction is not read
      // on this path and may even be null.
      if (!vmComponentProtectingEnabled) {
         item.failureResponse = 
               Util.getLocalizedString(Constants.DISABLED_FAILURE_RESPONSE);
         item.failureResponseType = "responseDisabled";
         item.details = Util.getLocalizedString(Constants.VM_COMPONENT_PROTECTING_DISABLED_DETAILS);
         return item;
      }
      
      String detailsKey;
      // Reached only with protection on; a null storageVmReaction throws NullPointerException in
      // the switch.
      switch (storageVmReaction) {
         case disabled:
            item.failureResponse = 
                  Util.getLocalizedString(Constants.DISABLED_FAILURE_RESPONSE);
            item.failureResponseType = "responseDisabled";
            detailsKey = isPdlItem ? Constants.STORAGE_PROTECTION_FOR_PDL_DISABLED_DETAILS
                                   : Constants.STORAGE_PROTECTION_FOR_APD_DISABLED_DETAILS;
            item.details = 
                  Util.getLocalizedString(detailsKey);
            break;
         // Warning is the only case that yields responseWarnOnly, meaning an alert without a
         // restart.
         case warning:
            item.failureResponse = 
                  Util.getLocalizedString(Constants.WARNING_FAILURE_RESPONSE);
            item.failureResponseType = "responseWarnOnly";
            detailsKey = isPdlItem ? Constants.STORAGE_PROTECTION_FOR_PDL_WARNING_DETAILS
                                   : Constants.STORAGE_PROTECTION_FOR_APD_WARNING_DETAILS;
            item.details = 
                  Util.getLocalizedString(detailsKey);
            break;
         // For PDL the exception is thrown before any response or details are set, and the partly
         // filled item is never returned.
         case restartConservative:
            // PDL failure response is always aggressive 
            if (isPdlItem) {
               throw new IllegalArgumentException(
                     "Datastore with Permanent Device Lost failure response cannot be conservative");
            }
            
            item.failureResponse = 
                  Util.getLocalizedString(Constants.POWER_OFF_AND_RESTART_FAILURE_RESPONSE);
            item.failureResponseType = "responseProtected";
            item.details = 
                  Util.getLocalizedString(Constants.STORAGE_PROTECTION_CONSERVATIVE_DETAILS);
            break;
         // Control continues into default, which only breaks, so the aggressive item is returned
         // as built.
         case restartAggressive:
            item.failureResponse = 
                  Util.getLocalizedString(Constants.POWER_OFF_AND_RESTART_FAILURE_RESPONSE);
            item.failureResponseType = "responseProtected";
            item.details = 
                  Util.getLocalizedString(Constants.STORAGE_PROTECTION_AGGRESSIVE_DETAILS);
          default:
               break;
      }
      
      return item;
   }
}
