// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.authz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.internal.standin.VapiStandIn;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/** The privileges and the checks of principals' privileges on resources. */
public interface Privilege extends Service {
   List<String> list(InvocationConfig invocationConfig);
   List<Boolean> batchHasPrivileges(PrivilegeTypes.BatchQuerySpec spec, List<String> privileges, InvocationConfig invocationConfig);

   /**
    * One list for each resource of the spec: the stand-in grants the spec's user on every resource the
    * privileges that the inventory object {@code com.vmware.cis.authz.Privilege:<user name>} (else
    * {@code :*}) answers to {@code batchQuery}, a list of privilege ids; none without an answer.
    */
   default List<List<String>> batchQuery(PrivilegeTypes.BatchQuerySpec spec, InvocationConfig invocationConfig) {
      ManagedObjectReference user = VapiStandIn.object(Privilege.class.getName(), new Object[] { spec.getUserName() });
      JsonNode answer = VapiStandIn.answer(user, "batchQuery");
      VapiStandIn.journal(user, "batchQuery", new Object[] { spec }, answer);
      List<String> granted = new ArrayList<String>();
      for (JsonNode privilege : answer != null ? answer : VapiStandIn.toJson(granted)) {
         granted.add(privilege.asText());
      }
      int resources = spec.getResourceId() != null ? spec.getResourceId().size() : 0;
      return new ArrayList<List<String>>(Collections.nCopies(resources, granted));
   }

   /** Whether the spec's user holds all the privileges on the resource: those {@link #batchQuery} grants him. */
   default boolean hasPrivileges(PrivilegeTypes.QuerySpec spec, List<String> privileges,
         InvocationConfig invocationConfig) {
      PrivilegeTypes.BatchQuerySpec batch = new PrivilegeTypes.BatchQuerySpec();
      batch.setResourceId(Collections.singletonList(spec.getResourceId()));
      batch.setUserName(spec.getUserName());
      batch.setGroupName(spec.getGroupName());
      return batchQuery(batch, invocationConfig).get(0).containsAll(privileges);
   }
}
