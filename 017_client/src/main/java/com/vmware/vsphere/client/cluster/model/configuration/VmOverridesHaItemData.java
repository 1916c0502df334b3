/*
 * Carries one VM's HA override settings for a row of the VM Overrides table as plain public fields
 * with no logic. Most settings appear twice, as a value field and a companion field ending in
 * Text, and each of the two must be assigned separately.
 */
package com.vmware.vsphere.client.cluster.model.configuration;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * DTO representing data for a HA item inside the VM Overrides table.
 */
@Dto
public class VmOverridesHaItemData {
   public String haRestartPriorityText;
   public String haRestartPriority;
   public Integer haRestartPriorityTimeout;
   public String haRestartPriorityTimeoutText;
   public String haIsolationResponseText;
   public String haIsolationResponse;
   public String haRestartConditionDelay;
   public String pdlProtectionLevelText;
   public String pdlProtectionLevel;
   public String apdProtectionLevelText;
   public String apdProtectionLevel;
   public String vmRemediationOnApdRecoverText;
   public String vmRemediationOnApdRecover;
   public String intervalBeforeVmcpReactionText;
   public Integer intervalBeforeVmcpReaction;
   public Boolean usesDefaultIntervalBeforeVmcpReaction;
   public String vmMonitoringText;
   public String vmMonitoring;
   public String vmMonitoringSensitivityText;
   public String vmMonitoringSensitivity; // Preset value
   public String vmMonitoringWarningText;
   public String vmFailureInterval;
   public String vmMinUptime;
   public String vmMaxFailureWindow;
   public String vmMaxFailures;
   /**
    * These are boxed Integer counterparts of the string fields above, so an unset value stays
    * null.
    */
   public Integer vmFailureIntervalValue;
   public Integer vmMinUptimeValue;
   public Integer vmMaxFailureWindowValue;
   public Integer vmMaxFailuresValue;
   public String haRestartConditionsText;
   /**
    * Primitive flags default to false when never assigned.
    */
   public boolean overridesHaOptions;
   public boolean overridesResOrchOptions;
}
