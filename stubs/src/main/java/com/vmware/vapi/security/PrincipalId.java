// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.security;

/** A user or group: its name and domain. */
public interface PrincipalId {
   String getName();

   String getDomain();
}
