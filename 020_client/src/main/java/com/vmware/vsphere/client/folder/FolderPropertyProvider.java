/*
 * Supplies the Folder/vmCountData property by counting virtual machines on the server of the given
 * reference. getVmCountData takes the server GUID from the single reference and calls getVmCount
 * once per power state; each call runs its own count-only query through the QueryService obtained
 * at construction. The three counts therefore come from three separate queries.
 */
package com.vmware.vsphere.client.folder;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.PropertyPredicate.ComparisonOperator;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.VirtualMachine.PowerState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Collection;
import java.util.Collections;

/**
 * Contains property providers for vCenter Server folders
 */
public class FolderPropertyProvider {
   private static final String PROPERTY_INSTANCE_UUID = "@instanceUuid";
   private static final String IS_PRIMARY_OR_NORMAL_VM_PROPERTY =
         "isNormalVMOrPrimaryFTVM";
   private static final String VM_POWER_STATE_PROPERTY =
         "runtime.powerState";

   private QueryService _queryService;

   public FolderPropertyProvider(QueryServiceFactory queryServiceFactory) {
      _queryService = queryServiceFactory.getQueryService();
   }

   @PropertyProvider("Folder/vmCountData")
   public Collection<VmCountData> getVmCountData(
         Collection<ManagedObjectReference> objects) {

      // Exactly one reference is accepted; a null, empty or multi-element collection throws
      // IllegalArgumentException.
      if (objects == null || objects.size() != 1) {
         throw new IllegalArgumentException(
               "getVmCountData accepts only a single  parameter.");
      }

      ManagedObjectReference vcRef = objects.iterator().next();
      // Only the server GUID is used, so every matching VM on that server is counted, not just
      // those under the folder.
      String serverGuid = vcRef.getServerGuid();

      int poweredOnCount = getVmCount(VirtualMachine.PowerState.poweredOn, serverGuid);
      int poweredOffCount = getVmCount(VirtualMachine.PowerState.poweredOff, serverGuid);
      int suspendedCount = getVmCount(VirtualMachine.PowerState.suspended, serverGuid);

      return Collections.singleton(new VmCountData(
            poweredOnCount, poweredOffCount, suspendedCount));
   }

   private int getVmCount(PowerState powerState, String serverGuid) {
      // VMs match when @instanceUuid equals the GUID, isNormalVMOrPrimaryFTVM is true and
      // runtime.powerState equals the wanted state; limit(0) with withTotalCount asks for no rows,
      // only the total.
      ResultSet resultSet =
            _queryService
                  .select()
                  .from(VirtualMachine.class.getSimpleName())
                  .where(
                        new PropertyPredicate(PROPERTY_INSTANCE_UUID, ComparisonOperator.EQUAL,
                              serverGuid),
                        new PropertyPredicate(IS_PRIMARY_OR_NORMAL_VM_PROPERTY,
                              ComparisonOperator.EQUAL, true),
                        new PropertyPredicate(VM_POWER_STATE_PROPERTY,
                              ComparisonOperator.EQUAL, powerState))
                  .limit(0).withTotalCount().fetch();

      Integer totalCount = resultSet.getTotalCount();

      // A null total is mapped to 0, so unboxing into the int result cannot throw.
      return totalCount == null ? 0 : totalCount;
   }
}
