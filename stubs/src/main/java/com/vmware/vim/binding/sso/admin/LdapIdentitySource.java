// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.DataObject;

public class LdapIdentitySource extends IdentitySource {
   public String type;
   public LdapIdentitySourceDetails details;
   public LdapIdentitySource.AuthenticationDetails authenticationDetails;
   public String getType() {
      return type;
   }
   public LdapIdentitySourceDetails getDetails() {
      return details;
   }
   public LdapIdentitySource.AuthenticationDetails getAuthenticationDetails() {
      return authenticationDetails;
   }
   public static class AuthenticationDetails extends DataObject {
      public String authenticationType;
      public String username;
      public String getAuthenticationType() {
         return authenticationType;
      }
      public String getUsername() {
         return username;
      }
   }
   public enum AuthenticationType {
      password;
   }
}
