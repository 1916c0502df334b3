/*
 * Holds the request to update host customizations: the target host profile reference and the
 * customization settings to apply to it.
 */
package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.data;

@Dto
@data
public class UpdateHostCustomizationsSpec extends DataObjectImpl {
   private static final long serialVersionUID = -1L;

   public ManagedObjectReference hostProfile;
   public HostCustomizationSetting[] currentHostCustomizations;
}
