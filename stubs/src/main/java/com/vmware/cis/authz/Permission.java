// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.authz;

import java.util.List;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The permissions of principals on resources. */
public interface Permission extends Service {
   List<PermissionTypes.Info> queryDetail(PermissionTypes.QuerySpec spec, InvocationConfig invocationConfig);
   String create(PermissionTypes.CreateSpec spec, InvocationConfig invocationConfig);
   void update(String permission, PermissionTypes.UpdateSpec spec, InvocationConfig invocationConfig);
   void delete(String permission, InvocationConfig invocationConfig);
}
