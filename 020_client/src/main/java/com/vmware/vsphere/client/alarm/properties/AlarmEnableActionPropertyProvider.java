/*
 * Reports whether alarm actions on an object can be turned on. The setter-injected query executor
 * reads the object's current alarm-actions flag, and the getter returns its inverse.
 */
package com.vmware.vsphere.client.alarm.properties;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;

/**
 * returns true if alarm defined on the object can be enabled in vc server
 * 
 * 
 */
public class AlarmEnableActionPropertyProvider implements
      PropertyProviderBean {
   private QueryExecutor _queryExecutor;

   private static final String ALARM_ACTIONS_ENABLED = "alarmActionsEnabled";

   /**
    * Must run before getCanEnableAlarmActions, which reads the executor without a null check.
    */
   public void setQueryExecutor(QueryExecutor queryExecutor) {
      _queryExecutor = queryExecutor;
   }

   @type("Datacenter,ClusterComputeResource,HostSystem,Folder,ResourcePool,VirtualApp,DistributedVirtualPortgroup,DistributedVirtualSwitch,VmwareDistributedVirtualSwitch,StoragePod,Datastore,VirtualMachine")
   public boolean getCanEnableAlarmActions(ManagedObjectReference moRef)
         throws Exception {
      // Unboxing the returned Boolean throws NullPointerException if the property comes back null.
      boolean alarmActionsEnabled = (Boolean) _queryExecutor.getProperty(moRef,
            ALARM_ACTIONS_ENABLED);
      // Enabling is offered only while actions are off; for example, false gives true.
      return !alarmActionsEnabled;
   }
}
