package com.vmware.vsphere.client.pbm.spec;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vise.core.model.data;

/**
 * Spec used by vmPlacement actions.
 */
@data
public class VmPlacementSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   // The datastore on which VMs will be placed.
   public ManagedObjectReference datastore;

   /*
    * Optional. The profile to be checked against.
    */
   @optional
   public ProfileId profileId;

   /*
    * Optional. The VM to be placed on the specified datastore or if no datastore
    * is provided some compatible datastore will be selected.
    */
   @optional
   public ManagedObjectReference vm;
}
