/*
 * Carries the host customization settings to be validated, built on the deferred host settings
 * spec; Jackson creates it through the annotated constructor from the JSON property
 * currentHostCustomizations.
 */
package com.vmware.vsphere.client.hostprofile.data.h5;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.hostprofile.data.DeferredHostSettingsSpec;

@Dto
public class ValidateHostCustomizationsSpec extends DeferredHostSettingsSpec {
   @JsonCreator
   public ValidateHostCustomizationsSpec(@JsonProperty("currentHostCustomizations") HostCustomizationSetting[]  currentHostCustomizations) {
      this.currentHostCustomizations = currentHostCustomizations;
   }
}
