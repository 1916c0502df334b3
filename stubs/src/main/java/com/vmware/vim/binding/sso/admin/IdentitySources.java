// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.DataObject;

public class IdentitySources extends DataObject {
   public IdentitySource system;
   public IdentitySource localOS;
   public IdentitySource nativeAD;
   public LdapIdentitySource[] ldaps;
   public IdentitySource getSystem() {
      return system;
   }
   public IdentitySource getLocalOS() {
      return localOS;
   }
   public IdentitySource getNativeAD() {
      return nativeAD;
   }
   public LdapIdentitySource[] getLdaps() {
      return ldaps;
   }
}
