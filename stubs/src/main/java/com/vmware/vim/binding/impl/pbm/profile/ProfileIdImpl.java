// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.impl.pbm.profile;

import com.vmware.vim.binding.pbm.profile.ProfileId;

/** Implementation of {@link ProfileId}. */
public class ProfileIdImpl extends ProfileId {

   private static final long serialVersionUID = 1L;

   public ProfileIdImpl() {
   }

   public ProfileIdImpl(String uniqueId) {
      this.uniqueId = uniqueId;
   }
}
