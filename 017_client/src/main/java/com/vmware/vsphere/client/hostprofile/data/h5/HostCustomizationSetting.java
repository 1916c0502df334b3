/*
 * Carrier for one host customization value and its type, description, required value and flag,
 * together with the host's name and reference and the profile property path and key-value
 * parameter it belongs to.
 */
package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.vim.binding.vim.profile.ProfilePropertyPath;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * A single host customization setting together with its host and input path.
 */
public class HostCustomizationSetting {
   public String name;
   public String value;
   public String valueType;
   public String hostName;
   public ManagedObjectReference hostMor;
   public String description;
   public String requiredValue;
   public Boolean isRequired;

   public ProfilePropertyPath inputPath;
   public KeyAnyValue parameter;

}
