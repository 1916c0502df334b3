// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.DataObject;

public class PersonDetails extends DataObject {
   public String firstName;
   public String lastName;
   public String emailAddress;
   public String description;
   public String userPrincipalName;
   public void setFirstName(String firstName) {
      this.firstName = firstName;
   }
   public void setLastName(String lastName) {
      this.lastName = lastName;
   }
   public void setEmailAddress(String emailAddress) {
      this.emailAddress = emailAddress;
   }
   public void setDescription(String description) {
      this.description = description;
   }
   public void setUserPrincipalName(String userPrincipalName) {
      this.userPrincipalName = userPrincipalName;
   }
}
