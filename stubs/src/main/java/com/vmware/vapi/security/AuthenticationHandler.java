// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.security;

import java.util.List;

import com.vmware.vapi.security.PrincipalId;

/** Authenticates the callers of operations. */
public interface AuthenticationHandler {

   /** Who the caller turned out to be: the user and the groups the user belongs to. */
   interface AuthenticationResult {
      PrincipalId getUser();

      List<PrincipalId> getGroups();
   }
}
