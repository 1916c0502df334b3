/*
 * Holds one VM's DRS override values, both raw and as display text.
 */
package com.vmware.vsphere.client.clusterui.model.configuration;

public class VmOverridesDrsItemData {
   public Boolean enabled;
   public String drsAutomationLevelText;
   public String drsAutomationLevel;
   public boolean overridesDrsOptions;
   public boolean drsAutomationLevelEditable;
}
