// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.DataObject;

public class PersonDetails extends DataObject {
   public String firstName;
   public String lastName;
   public String emailAddress;
   public String description;
   public String userPrincipalName;
}
