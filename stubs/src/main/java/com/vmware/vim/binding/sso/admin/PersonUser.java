// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.vmodl.DataObject;

public class PersonUser extends DataObject {
   public PrincipalId id;
   public PrincipalId alias;
   public PersonDetails details;
   public boolean disabled;
   public boolean locked;
   public PrincipalId getId() {
      return id;
   }
   public void setId(PrincipalId id) {
      this.id = id;
   }
   public PersonDetails getDetails() {
      return details;
   }
   public boolean isDisabled() {
      return disabled;
   }
   public boolean isLocked() {
      return locked;
   }
   public void setDetails(PersonDetails details) {
      this.details = details;
   }
   public void setDisabled(boolean disabled) {
      this.disabled = disabled;
   }
   public void setLocked(boolean locked) {
      this.locked = locked;
   }
}
