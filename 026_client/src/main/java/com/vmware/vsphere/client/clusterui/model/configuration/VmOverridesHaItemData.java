/*
 * Holds one VM's HA override row for restart, isolation, component protection and monitoring. Most
 * settings come as a pair: a raw value and a matching Text string for display. The advanced
 * monitoring block repeats the monitoring values as Integers.
 */
package com.vmware.vsphere.client.clusterui.model.configuration;

public class VmOverridesHaItemData {
   // HA
   public String haRestartPriorityText;
   public String haRestartPriority;
   public String haRestartPriorityTimeout;
   public String haIsolationResponseText;
   public String haIsolationResponse;
   public String haRestartConditionDelay;

   // VMCP
   public String pdlProtectionLevelText;
   public String pdlProtectionLevel;
   public String apdProtectionLevelText;
   public String apdProtectionLevel;
   public String vmRemediationOnApdRecoverText;
   public String vmRemediationOnApdRecover;
   public String intervalBeforeVmcpReactionText;
   public Integer intervalBeforeVmcpReaction;
   //set to true when the intervalBeforeVmcpReaction is the default value
   public Boolean usesDefaultIntervalBeforeVmcpReaction;

   // VM Monitoring
   public String vmMonitoringText;
   public String vmMonitoring;
   public String vmMonitoringSensitivityText;
   public String vmMonitoringSensitivity;
   public String vmMonitoringWarningText;
   public String vmFailureInterval;
   public String vmMinUptime;
   public String vmMaxFailureWindow;
   public String vmMaxFailures;

   // VM Monitoring advanced options
   public Integer vmFailureIntervalValue;
   public Integer vmMinUptimeValue;
   public Integer vmMaxFailureWindowValue;
   public Integer vmMaxFailuresValue;

   public String haRestartConditionsText;
   /**
    * These two flags are kept separately, so HA overrides and ResOrch overrides can be set
    * independently.
    */
   public boolean overridesHaOptions;
   public boolean overridesResOrchOptions;
}
