package com.vmware.vsphere.client.pbm.spec;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Spec used by compatible storage actions.
 */
@data
public class CompatibleStorageQuerySpec extends DataObjectImpl {

   /**
    * Serialization version. No field is required here, so code that reads this spec must handle
    * any of the three reference arrays being null.
    */
   private static final long serialVersionUID = 1L;

   // The profile against which the compatibility check is performed.
   public Profile profile;

   // An array of managed object references of VMs.
   public ManagedObjectReference[] vmRefs;

   // An array of managed object references of datastores.
   public ManagedObjectReference[] datastoreRefs;

    // An array of managed object references of storage pod.
    public ManagedObjectReference[] storagePodsRefs;

}
