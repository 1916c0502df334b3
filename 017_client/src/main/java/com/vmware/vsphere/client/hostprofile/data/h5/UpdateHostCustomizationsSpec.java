package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class UpdateHostCustomizationsSpec {
   /**
    * Neither field here is marked optional, unlike in ReadHostCustomizationsSpec.
    */
   public ManagedObjectReference hostProfile;

   /**
    * List of the current answer file parameters, associated with a single host or a host profile.
    */
   public HostCustomizationSetting[] currentHostCustomizations;
}
