/*
 * Builds a HostProfile.CompleteConfigSpec from the name, description, validation flag and wrapped
 * profile tree held in the public fields. The spec is built once, on the first call, and then
 * cached.
 */
package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.vim.profile.host.HostProfile;
import com.vmware.vsphere.client.hostprofile.util.Unwrapper;

public class ProfileConfigSpec {
   public String name;
   public String description;
   public ProfileWrapper profileWrapper;
   public boolean forceProfileValidation;

   /**
    * Cached result. It stays null until the first successful build, so changes made to the public
    * fields after that are not reflected.
    */
   private HostProfile.CompleteConfigSpec _completeConfigSpec = null;

   public HostProfile.CompleteConfigSpec getCompleteConfigSpec()
         throws Exception {
      if (this._completeConfigSpec == null) {
         this._completeConfigSpec = new HostProfile.CompleteConfigSpec();
         this._completeConfigSpec.name = this.name;
         this._completeConfigSpec.annotation = this.description;
         this._completeConfigSpec.validating = this.forceProfileValidation;
         if (this.profileWrapper != null) {
            try {
               this._completeConfigSpec.applyProfile = Unwrapper.unwrap(this.profileWrapper);
            } catch (Exception e) {
               // Clearing the cache means the next call retries the whole build, instead of
               // returning a spec that has no applyProfile.
               this._completeConfigSpec = null;
               String errorMsg = "Unwrapping " + this.name + " failed";
               throw new Exception(errorMsg, e);
            }
         }
      }

      return this._completeConfigSpec;
   }
}
