/*
 * Holds one VM's Storage DRS override values as they were read, next to the cluster defaults they
 * fall back to. Nulls are kept as they are: a null per-VM automation level or affinity is shown as
 * the cluster default.
 */
package com.vmware.vsphere.client.dsclusterui.model.configuration;

/**
 * Stores the raw data for SDRS VM overrides
 */
public class SdrsVmOverridesRawData {
   
   public String vmAutomationLevel;
   public String defaultVmAutomationLevel;
   public Boolean vmAutomationLevelEnabled;
   public Boolean intraVmAffinity;
   public Boolean defaultIntraVmAffinity;
   
   public SdrsVmOverridesRawData(String vmAutomationLevel, String defaultVmAutomationLevel,
         Boolean vmAutomationLevelEnabled, Boolean intraVmAffinity, 
         Boolean defaultIntraVmAffinity) {
      this.vmAutomationLevel = vmAutomationLevel;
      this.defaultVmAutomationLevel = defaultVmAutomationLevel;
      this.vmAutomationLevelEnabled = vmAutomationLevelEnabled;
      this.intraVmAffinity = intraVmAffinity;
      this.defaultIntraVmAffinity = defaultIntraVmAffinity;
   }
}
