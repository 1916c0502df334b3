package com.vmware.vsphere.client.cluster.model.configuration;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * DTO representing data for a DRS item inside the VM Overrides table.
 */
@Dto
public class VmOverridesDrsItemData {
   /**
    * enabled is a boxed Boolean and may be null; the primitive flags below default to false.
    */
   public Boolean enabled;
   public String drsAutomationLevelText;
   public String drsAutomationLevel;
   public boolean overridesDrsOptions;
   public boolean drsAutomationLevelEditable;
}
