package com.vmware.vsphere.client.pbm.spec;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Spec used by createProfile actions.
 */
@data
public class ProfileCreateSpec extends DataObjectImpl {

   /**
    * Serialization version. Both fields are used together: the root folder selects the vCenter,
    * and the spec describes the profile created there.
    */
   private static final long serialVersionUID = 1L;

   // vCenter root folder managed object reference. Needed to identify the vCenter on which the profile
   // should be created.
   public ManagedObjectReference vcRootFolder;

   // Spec of the profile  that will be created.
   public CapabilityBasedProfileCreateSpec spec;
}
