// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.DataObject;

public class ExternalDomain extends DataObject {
   public String name;
   public String alias;
   public String type;
   public ExternalDomainDetails details;
   public ExternalDomain.AuthenticationDetails authenticationDetails;
   public static class AuthenticationDetails extends DataObject {
      public String authenticationType;
      public String username;
   }
   public enum AuthenticationType {
      password;
   }
}
