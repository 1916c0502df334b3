/*
 * Request for validating host customizations, which Jackson builds from JSON through the annotated
 * constructor.
 */
package com.vmware.vsphere.client.hostprofile.data.h5;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.hostprofile.data.DeferredHostSettingsSpec;

@Dto
@data
public class ValidateHostCustomizationsSpec extends DeferredHostSettingsSpec {
   private static final long serialVersionUID = -1L;

   @JsonCreator
   public ValidateHostCustomizationsSpec(@JsonProperty("currentHostCustomizations") HostCustomizationSetting[] currentHostCustomizations) {
      this.currentHostCustomizations = currentHostCustomizations;
   }
}
