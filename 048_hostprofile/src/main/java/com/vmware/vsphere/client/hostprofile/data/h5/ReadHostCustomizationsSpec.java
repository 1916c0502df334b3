/*
 * Holds the request for reading a host profile's host customizations: the profile reference,
 * whether it was just associated, and optionally any customizations already entered, either as
 * settings or as formatted text.
 */
package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

@Dto
@data
public class ReadHostCustomizationsSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public ManagedObjectReference hostProfile;
   public boolean isNewlyAssociatedProfile;

   @optional
   public HostCustomizationSetting[] currentHostCustomizations;

   @optional
   public String formattedHostCustomizations;
}
