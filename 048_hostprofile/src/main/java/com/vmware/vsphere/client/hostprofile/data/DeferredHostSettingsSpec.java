package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.data;

/**
 * Describes host customizations, which should be performed at point.
 */
@Dto
@data
public class DeferredHostSettingsSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1758553704282159857L;

   /**
    * [required for wizard control] true if the host customization spec is describing changes necessary when associating new
    * host profile to set of hosts, false otherwise.
    */
   public boolean isNewlyAssociatedProfile;

   /**
    * [default=false] Execute Host Profile, once the tree structure is fully processed.
    */
   public boolean executeProfile;

   /**
    * [required] The profile wrapper describing host profile.
    */
   public ProfileWrapper hostApplyProfileWrapper;

   /**
    * [optional] The host customization (if any) as ApplyProfile's data part of mobs xml. Required if SkipValidation or ForceValidation
    * is not empty.
    */
   public Object[] currentHostCustomizations;

   /**
    * [required for model persistence control] The formatted customization spec, which describes changes to be applied.
    */
   public String formattedCustomizations;

   /**
    * [Optional] The set of Hosts which are going to be re-processed as some fields has been changed.
    */
   public ManagedObjectReference[] forceValidationOnHosts;

   /**
    * [Optional] The set of Hosts for which the validation has to be skipped as certain fields can potentially had been changed while we
    * are making the changes.
    */
   public ManagedObjectReference[] skipValidationOnHosts;
}
