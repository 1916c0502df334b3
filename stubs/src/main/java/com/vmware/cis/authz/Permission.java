// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.authz;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.internal.standin.VapiStandIn;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.standin.Inventory;
import com.vmware.vim.vmomi.standin.StandInClient;

/** The permissions of principals on resources. */
public interface Permission extends Service {

   /**
    * The permissions on the spec's resource: those that the inventory object
    * {@code com.vmware.cis.authz.Permission:<resource id>} answers to {@code queryDetail} (each given
    * that resource), and with inheritance the propagating ones of its parents, which a managed
    * object's resource id ({@code <value>:<server guid>}) finds in the manager server's inventory.
    */
   default List<PermissionTypes.Info> queryDetail(PermissionTypes.QuerySpec spec, InvocationConfig invocationConfig) {
      List<PermissionTypes.Info> permissions = new ArrayList<PermissionTypes.Info>();
      DynamicID resource = spec.getResourceId();
      for (boolean inherited = false; resource != null; inherited = true) {
         JsonNode answer = VapiStandIn.answer(
               new ManagedObjectReference(Permission.class.getName(), resource.getId(), null), "queryDetail");
         for (JsonNode permission : answer != null ? answer : VapiStandIn.toJson(new Object[0])) {
            PermissionTypes.Info info = (PermissionTypes.Info) VapiStandIn.toJava(permission, PermissionTypes.Info.class);
            info.setResourceId(resource);
            if (!inherited || Boolean.TRUE.equals(info.getPropagate())) {
               permissions.add(info);
            }
         }
         String[] id = resource.getId() != null ? resource.getId().split(":", 2) : new String[0];
         ManagedObjectReference entity = id.length == 2
               ? new ManagedObjectReference(resource.getType(), id[0], id[1]) : null;
         resource = null;
         if (Boolean.TRUE.equals(spec.getInheritance()) && entity != null && Inventory.get().contains(entity)) {
            ManagedObjectReference parent = StandInClient.forServer(id[1])
                  .createStub(ManagedEntity.class, entity).getParent();
            resource = parent != null ? new DynamicID(parent.getType(), parent.getValue() + ":" + id[1]) : null;
         }
      }
      VapiStandIn.journal(VapiStandIn.object(Permission.class.getName(), new Object[0]), "queryDetail",
            new Object[] { spec }, VapiStandIn.toJson(permissions));
      return permissions;
   }

   String create(PermissionTypes.CreateSpec spec, InvocationConfig invocationConfig);
   void update(String permission, PermissionTypes.UpdateSpec spec, InvocationConfig invocationConfig);
   void delete(String permission, InvocationConfig invocationConfig);
}
