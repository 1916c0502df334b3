// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.authz;

import java.util.List;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The privileges and the checks of principals' privileges on resources. */
public interface Privilege extends Service {
   List<String> list(InvocationConfig invocationConfig);
   boolean hasPrivileges(PrivilegeTypes.QuerySpec spec, List<String> privileges, InvocationConfig invocationConfig);
   List<Boolean> batchHasPrivileges(PrivilegeTypes.BatchQuerySpec spec, List<String> privileges, InvocationConfig invocationConfig);
   List<List<String>> batchQuery(PrivilegeTypes.BatchQuerySpec spec, InvocationConfig invocationConfig);
}
