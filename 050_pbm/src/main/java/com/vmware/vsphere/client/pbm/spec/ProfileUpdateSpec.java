package com.vmware.vsphere.client.pbm.spec;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileUpdateSpec;
import com.vmware.vise.core.model.data;

/**
 * Spec used by editProfile actions.
 */
@data
public class ProfileUpdateSpec extends DataObjectImpl {

   /**
    * Serialization version. reapplyProfile starts false, so associated entities are reapplied only
    * when a caller sets it.
    */
   private static final long serialVersionUID = 1L;

   // Spec used by the call to updateProfile.
   public CapabilityBasedProfileUpdateSpec updateSpec;

   // If true, entities associated with this profile will also be reapplied
   // automatically.
   public boolean reapplyProfile = false;
}
