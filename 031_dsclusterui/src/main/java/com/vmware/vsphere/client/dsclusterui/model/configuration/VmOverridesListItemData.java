package com.vmware.vsphere.client.dsclusterui.model.configuration;

/**
 * List item describing the SDRS overrides of a single VM.
 */
public class VmOverridesListItemData {
   
   /**
    * Null when neither the VM behavior nor the pod default is recognized.
    */
   public String sdrsAutomationLevelText;
   public String intraVmAffinityText;
   public SdrsVmOverridesRawData rawData;
   public VmOverrideData vm;
}
