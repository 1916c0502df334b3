// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.authz;

import java.util.List;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The roles: named sets of privileges. */
public interface Role extends Service {
   List<String> list(InvocationConfig invocationConfig);
   RoleTypes.Info get(String role, InvocationConfig invocationConfig);
   String create(RoleTypes.CreateSpec spec, InvocationConfig invocationConfig);
   void update(String role, RoleTypes.UpdateSpec spec, InvocationConfig invocationConfig);
   void delete(String role, InvocationConfig invocationConfig);
}
