package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.annotation.optional;

@Dto
public class ReadHostCustomizationsSpec {
   /**
    * Unlike the two fields below, this field is not marked optional.
    */
   public ManagedObjectReference hostProfile;

   /**
    * List of the current answer file parameters, associated with a single host or a host profile.
    */
   @optional
   public HostCustomizationSetting[] currentHostCustomizations;

   /**
    * Formatted host customizations message.
    */
   @optional
   public String formattedHostCustomizations;

   /**
    * This is a primitive, so it stays false when no value is supplied.
    */
   public boolean isNewlyAssociatedProfile;
}
