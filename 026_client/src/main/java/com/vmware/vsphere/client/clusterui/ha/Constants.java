/*
 * Holds the resource keys that FailureConditionItemFactory passes to Util.getLocalizedString to
 * fill the failure, failureResponse and details text of each HA summary row, so changing a value
 * changes which localized text a row shows.
 */
package com.vmware.vsphere.client.clusterui.ha;

/**
 * Package-private, so only classes in this package read these keys; every member is a static final
 * String with no logic attached.
 */
class Constants {
   
   /**
    * Failure label for the host-failure row; the other labels are GUEST_NOT_HEARTBEATING,
    * HOST_NETWORK_ISOLATION, DATASTORE_UNDER_PDL, DATASTORE_UNDER_APD and PROACTIVE_HA_FAILURE.
    */
   static final String HOST_FAILURE = "ha.config.hostFailure";
   
   /**
    * Response text shared by every item from createDisabledItem and by the datastore rows when
    * component protection is off or the storage reaction is disabled.
    */
   static final String DISABLED_FAILURE_RESPONSE = "ha.config.disabledFailureResponse";
   /**
    * Details used when host monitoring is off but restart priority is not disabled.
    */
   static final String HOST_MONITORING_DISABLED_DETAILS = "ha.config.hostMonitoringDisabledDetails"; 
   static final String DO_NOT_RESTART_FAILURE_RESPONSE = "ha.config.doNotRestartFailureResponse";
   /**
    * Details for the host-failure row with a disabled VM restart priority, and for isolation and
    * datastore rows when only restart priority is disabled.
    */
   static final String RESTART_PRIORITY_DISABLED_DETAILS = "ha.config.restartPriorityDisabledDetails";
   /**
    * Details for isolation and datastore rows when host monitoring and restart priority are both
    * off; the host-failure row never uses it.
    */
   static final String HOST_MONITORING_AND_RESTART_PRIORITY_DISABLED_DETAILS = "ha.config.hostMonitoringAndRestartPriorityDisabledDetails";
   
   /**
    * Details for either datastore row when VM component protection is off, whatever storage
    * reaction is set.
    */
   static final String VM_COMPONENT_PROTECTING_DISABLED_DETAILS = "ha.config.storageProtectionDisabledDetails";
   /**
    * The PDL or APD variant of each disabled and warning details key is chosen by the isPdlItem
    * flag.
    */
   static final String STORAGE_PROTECTION_FOR_PDL_DISABLED_DETAILS = "ha.config.storageProtectionForPdlDisabledDetails";
   static final String STORAGE_PROTECTION_FOR_APD_DISABLED_DETAILS = "ha.config.storageProtectionForApdDisabledDetails";
   static final String STORAGE_PROTECTION_FOR_PDL_WARNING_DETAILS = "ha.config.storageProtectionWarningDetailsForPdl";
   static final String STORAGE_PROTECTION_FOR_APD_WARNING_DETAILS = "ha.config.storageProtectionWarningDetailsForApd";
   /**
    * Conservative details are only reachable for the APD row, because a conservative PDL reaction
    * throws before this key is read.
    */
   static final String STORAGE_PROTECTION_CONSERVATIVE_DETAILS = "ha.config.storageProtectionConservativeDetails";
   static final String STORAGE_PROTECTION_AGGRESSIVE_DETAILS = "ha.config.storageProtectionAggressiveDetails";
   
   /**
    * Restart response for the host-failure row when a per-VM restart priority other than disabled
    * or clusterRestartPriority is set.
    */
   static final String RESTART_FAILURE_RESPONSE = "ha.config.restartFailureResponse";
   static final String WARNING_FAILURE_RESPONSE = "ha.config.warningFailureResponse";
   /**
    * Shared by the conservative and aggressive storage reactions; only their details keys differ.
    */
   static final String POWER_OFF_AND_RESTART_FAILURE_RESPONSE = "ha.config.powerOffAndRestartFailureResponse";
   static final String RESTART_PRIORITY_ENABLED_DETAILS = "ha.config.restartPriorityEnabledDetails";
   /**
    * Details for every row built while HA is off, through createItemForHaDisabled.
    */
   static final String HA_DISABLED_DETAILS = "ha.config.haDisabledDetails";
   static final String GUEST_NOT_HEARTBEATING = "ha.config.guestNotHeartbeating";
   static final String DATASTORE_UNDER_PDL = "ha.config.datastoreUnderPdl";
   static final String DATASTORE_UNDER_APD = "ha.config.datastoreUnderApd";   
   static final String IGNORE_GUEST_HEARTBEATS_FAILURE_RESPONSE = "ha.config.ignoreGuestHeartbeatsFailureResponse";
   static final String IGNORE_GUEST_HEARTBEATS_DETAILS = "ha.config.ignoreGuestHeartbeatsDetails";
   
   /**
    * Reset response shared by vmMonitoringOnly and vmAndAppMonitoring, which differ only in the
    * details key below.
    */
   static final String RESET_FAILURE_RESPONSE = "ha.config.resetFailureResponse";
   static final String VM_MONITORING_DETAILS = "ha.config.vmMonitoringDetails";
   static final String VM_AND_APP_MONITORING_DETAILS = "ha.config.vmAndAppMonitoringDetails";
   
   static final String HOST_NETWORK_ISOLATION = "ha.config.networkIsolation";
   /**
    * Each isolation response has a matching response key and details key, chosen by the
    * IsolationResponse value.
    */
   static final String LEAVE_POWERED_ON_ISOLATION_RESPONSE = "ha.config.leavePoweredOnIsolationResponse";
   static final String POWER_OFF_AND_RESTART_ISOLATION_RESPONSE = "ha.config.powerOffAndRestartIsolationResponse";
   static final String SHUTDOWN_AND_RESTART_ISOLATION_RESPONSE = "ha.config.shutdownAndRestartIsolationResponse";
   static final String LEAVE_POWERED_ON_ISOLATION_RESPONSE_DETAILS = "ha.config.leavePoweredOnIsolationResponseDetails";
   static final String POWER_OFF_AND_RESTART_ISOLATION_RESPONSE_DETAILS = "ha.config.powerOffAndRestartIsolationResponseDetails";
   static final String SHUTDOWN_AND_RESTART_ISOLATION_RESPONSE_DETAILS = "ha.config.shutdownAndRestartIsolationResponseDetails";
   
   static final String PROACTIVE_HA_FAILURE = "ha.config.proactiveHa";
   /**
    * Responses for proactive HA follow the behavior: disabled, Automated, Manual, or anything
    * else.
    */
   static final String PROACTIVE_HA_DISABLED_RESPONSE = "ha.config.proactiveHa.disabledResponse";
   static final String PROACTIVE_HA_AUTOMATED_RESPONSE = "ha.config.proactiveHa.automaticResponse";
   static final String PROACTIVE_HA_MANUAL_RESPONSE = "ha.config.proactiveHa.manualResponse";
   static final String PROACTIVE_HA_UNKNOWN_RESPONSE = "ha.config.vm.hostIsolationResponse.unknown";
   
   static final String PROACTIVE_HA_DISABLED_DETAILS = "ha.config.proactiveHa.DisabledDetails";
   static final String PROACTIVE_HA_AUTOMATED_DETAILS = "ha.config.proactiveHa.AutomatedDetails";
   static final String PROACTIVE_HA_MANUAL_DETAILS = "ha.config.proactiveHa.ManualDetails";
   static final String PROACTIVE_HA_UNKNOWN_DETAILS = "ha.config.proactiveHa.UnknownDetails";
   /**
    * When proactive HA is enabled but not ready, DRS_OFF_DETAILS or NO_PROVIDERS_DETAILS replaces
    * the behavior details.
    */
   static final String DRS_OFF_DETAILS = "ha.config.proactiveHa.Inactive.DrsOff";
   static final String NO_PROVIDERS_DETAILS = "ha.config.proactiveHa.Inactive.NoProviders";
   static final String HA_ENABLED_DETAILS = "ha.config.proactiveHa.Inactive";
}
