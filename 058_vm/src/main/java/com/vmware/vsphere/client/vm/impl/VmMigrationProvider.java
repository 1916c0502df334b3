package com.vmware.vsphere.client.vm.impl;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vsphere.client.vm.api.DatastoreMirrorsInfo;
import com.vmware.vsphere.client.vm.model.VmMigrationHostItem;

/**
 * This property provider returns the hosts to which the specified VM could be migrated to.
 */
public class VmMigrationProvider implements PropertyProviderBean {

   private static final String VM_DATASTORES_INFO_PROP = "vmDatastoresInfo";

   private static final String NAME_PROP = "name";
   private static final String RP_PROP = "resourcePool";
   private static final String ICON_PROP = "primaryIconId";

   private QueryExecutor queryExecutor;
   private QuerySpecBuilder querySpecBuilder;

   /**
    * Construct a property provider.
    *
    * @param queryExecutor The {@link QueryExecutor} that will run the
    *           internal queries.
    * @param querySpecBuilder The builder.
    */
   public VmMigrationProvider(QueryExecutor queryExecutor, QuerySpecBuilder querySpecBuilder) {
      this.queryExecutor = queryExecutor;
      this.querySpecBuilder = querySpecBuilder;
   }


   /**
    * Returns the valid hosts for the specified VM.
    *
    * @param vmRef
    *           The {@link ManagedObjectReference} of the virtual machine
    *           property provider is called for.
    * @return An array of {@link VmMigrationHostItem}
    * @throws Exception
    */
   @type("VirtualMachine")
   public VmMigrationHostItem[] getValidHostsToMigrateTo(ManagedObjectReference vmRef)
         throws Exception {

      // First get all the datastores for the VM
      DatastoreMirrorsInfo[] dsMirrorsInfo = (DatastoreMirrorsInfo[])
              queryExecutor.getProperty(vmRef, VM_DATASTORES_INFO_PROP);

      // Create constraint for all hosts, that access all the datastores from dsMirrorsInfo
      CompositeConstraint cc = buildConstraintThatAllDatastoresAreVisible(dsMirrorsInfo);

      // These three property names must match the names checked in buildVmMigrationHostItem. A
      // name requested here but not checked there is dropped.
      QuerySpec qs = querySpecBuilder.buildQuerySpec(cc, new String[] {
         NAME_PROP, RP_PROP, ICON_PROP
      });

      ResultSet  hostsResult = queryExecutor.getData(qs);

      // The array length is totalMatchedObjectCount, and slot i is filled from items[i], so hosts
      // keep the result set's order.
      VmMigrationHostItem[] hostItems = new VmMigrationHostItem[hostsResult.totalMatchedObjectCount];
      for (int i = 0; i < hostsResult.totalMatchedObjectCount; i++) {
         VmMigrationHostItem item = buildVmMigrationHostItem(hostsResult.items[i]);
         hostItems[i] = item;
      }

      return hostItems;
   }

   /**
    * Creates a composite constraint for hosts with hostKey equal to the datastoreMirror.hostKey
    * Using the composite constraint will return a list of hosts, that have all the datastores mounted
    *
    * @param dsMirrorsInfo
    *           list of all datastore mirrors for a VM.
    * @return A composite constraint
    */
   public CompositeConstraint buildConstraintThatAllDatastoresAreVisible(DatastoreMirrorsInfo[] dsMirrorsInfo) {
      // dsMirrorsInfo must not be null, or reading its length throws a NullPointerException. There
      // is one constraint slot per datastore entry.
      Constraint[] hostConstraints = new Constraint[dsMirrorsInfo.length];
      for (int i = 0; i < dsMirrorsInfo.length; i++) {
         ManagedObjectReference dsRef = dsMirrorsInfo[i].ref;
         // Relates each datastore through "hostKey" to objects of type HostSystem, using the class
         // simple name as the type name.
         hostConstraints[i] = QueryUtil.createConstraintForRelationship(
                 dsRef, "hostKey", HostSystem.class.getSimpleName());
      }

      // AND requires a host to meet every per-datastore constraint, so only hosts that see all of
      // the VM's datastores match. For example, a VM on two datastores excludes a host that mounts
      // only one of them.
      return querySpecBuilder.createCompositeConstraint(hostConstraints, Conjoiner.AND);

   }

   /**
    * Builds a {@link VmMigrationHostItem} from a query result.
    *
    * @param hostResult the parsed reference and properties of host
    * @return merged reference and properties of desired host
    */
   public VmMigrationHostItem buildVmMigrationHostItem(ResultItem hostResult) {
      // The cast assumes every host result carries a ManagedObjectReference as its resource
      // object.
      ManagedObjectReference hostRef = (ManagedObjectReference) hostResult.resourceObject;

      // initialize values which may not be present in the hostResult
      String name = "";
      ManagedObjectReference parentResPoolRef = null;
      String primaryIconId = "";

      PropertyValue[] properties = hostResult.properties;
      // Properties with other names are ignored. If a name repeats, the last value wins.
      for (PropertyValue property : properties) {
         if (NAME_PROP.equals(property.propertyName)) {
            name = (String) property.value;
         } else if (RP_PROP.equals(property.propertyName)) {
            parentResPoolRef = (ManagedObjectReference) property.value;
         } else if (ICON_PROP.equals(property.propertyName)) {
            primaryIconId = (String) property.value;
         }
      }
      return new VmMigrationHostItem(name, parentResPoolRef, hostRef, primaryIconId);
   }

}
