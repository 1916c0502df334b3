/*
 * Supplies scheduled-task properties to the data service's property queries. Each method builds a
 * single QuerySpec through the injected QuerySpecBuilder and wraps it in a RequestSpec. It then
 * calls DataService.getData and returns resultSet[0], the result for that single spec.
 * getAllScheduledTasks follows the scheduledTask relation from a managed entity to its
 * ScheduledTask objects and fetches their scheduledTaskInfo. The other two methods read one
 * property directly from a ScheduledTask reference.
 */
package com.vmware.vsphere.client.scheduling.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QuerySpecBuilder;

/**
 * Implementation of {@link PropertyProviderBean} for scheduled actions.
 *
 */
public class ScheduledOpsPropertyProvider implements PropertyProviderBean {

   /**
    * Runs every query this provider builds; being final, it is fixed at construction.
    */
   private final DataService _dataService;

   private final QuerySpecBuilder _querySpecBuilder;

   /**
    * Constructor that accepts the dependencies injected.
    *
    * @param dataService
    *           Used for executing the queries
    * @param querySpecBuilder
    *           Used for creating constraints and query specs.
    */
   public ScheduledOpsPropertyProvider(DataService dataService, QuerySpecBuilder querySpecBuilder) {
      _dataService = dataService;
      _querySpecBuilder = querySpecBuilder;
   }

   /**
    * Returns all scheduled tasks for this object.
    */
   @type("Folder,Datacenter,HostSystem,ComputeResource,VirtualMachine,ClusterComputeResource,Datastore,DistributedVirtualPortgroup,DistributedVirtualSwitch,VmwareDistributedVirtualSwitch,ResourcePool,VirtualApp,StoragePod,HostProfile,Network,")
   public ResultSet getAllScheduledTasks(ManagedObjectReference target) {
      // Matches exactly the target object, as the starting point of the relation below.
      Constraint objectIdentityConstraint = _querySpecBuilder.createObjectIdentityConstraint(target);
      // Walks the scheduledTask relation from the target to related vsphere:ScheduledTask objects,
      // so the rows returned describe those tasks and not the target itself.
      Constraint scheduledTaskConstraint = _querySpecBuilder.createRelationalConstraint("scheduledTask",
                  objectIdentityConstraint, true, "vsphere:ScheduledTask");
      QuerySpec tagQuerySpec = _querySpecBuilder.buildQuerySpec(scheduledTaskConstraint,
                  new String[] { "scheduledTaskInfo" });
      RequestSpec reqSpec = new RequestSpec();
      reqSpec.querySpec = new QuerySpec[] { tagQuerySpec };
      Response response = _dataService.getData(reqSpec);
      // Only one query spec was sent, so index 0 holds its result set.
      return response.resultSet[0];
   }

   /**
    * Returns the execution info of the scheduled task.
    */
   @type("ScheduledTask")
   public ResultSet getScheduledTaskExecutionInfo(ManagedObjectReference target) {
      Constraint objectIdentityConstraint = _querySpecBuilder.createObjectIdentityConstraint(target);
      // Sets the target type explicitly, so the identity constraint is matched as a
      // vsphere:ScheduledTask and the property is read from that object.
      objectIdentityConstraint.targetType = "vsphere:ScheduledTask";
      // Requests only scheduledTaskExecutionInfo, so the result holds that single property for the
      // one matched task.
      QuerySpec tagQuerySpec = _querySpecBuilder.buildQuerySpec(objectIdentityConstraint,
                  new String[] { "scheduledTaskExecutionInfo" });
      RequestSpec reqSpec = new RequestSpec();
      reqSpec.querySpec = new QuerySpec[] { tagQuerySpec };
      Response response = _dataService.getData(reqSpec);
      return response.resultSet[0];
   }
   
   /**
    * Returns scheduled task info
    */
   @type("ScheduledTask")
   public ResultSet getScheduledTaskInfo(ManagedObjectReference target) {
      Constraint objectIdentityConstraint = _querySpecBuilder.createObjectIdentityConstraint(target);
      // Same identity query as the execution-info method, but it asks for scheduledTaskInfo on the
      // task itself, without the relation walk used by getAllScheduledTasks.
      objectIdentityConstraint.targetType = "vsphere:ScheduledTask";
      QuerySpec tagQuerySpec = _querySpecBuilder.buildQuerySpec(objectIdentityConstraint,
                  new String[] { "scheduledTaskInfo" });
      RequestSpec reqSpec = new RequestSpec();
      reqSpec.querySpec = new QuerySpec[] { tagQuerySpec };
      Response response = _dataService.getData(reqSpec);
      // As in the other methods, the single spec's results are at index 0.
      return response.resultSet[0];
   }
}
