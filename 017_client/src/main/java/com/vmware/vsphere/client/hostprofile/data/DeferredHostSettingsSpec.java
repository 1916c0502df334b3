/*
 * Request carrier for deferred host settings: hosts to force or skip validation on, the applied
 * profile wrapper, an execute flag, and host customizations in both formatted and raw form.
 */
package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DeferredHostSettingsSpec {
   public ManagedObjectReference[] forceValidationOnHosts;
   public ManagedObjectReference[] skipValidationOnHosts;
   public boolean isNewlyAssociatedProfile;
   public ProfileWrapper hostApplyProfileWrapper;
   public boolean executeProfile;
   public String formattedCustomizations;
   public Object[] currentHostCustomizations;
}
