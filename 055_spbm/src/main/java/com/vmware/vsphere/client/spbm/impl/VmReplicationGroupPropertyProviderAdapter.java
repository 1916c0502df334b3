/*
 * Supplies the vmReplicationGroupAssignments property of VirtualMachine objects to the data
 * service query framework. The constructor registers the adapter for that one type and property,
 * and getProperties answers only when the property is requested. getVmReplicationGroupAssignments
 * groups the VM references by vCenter GUID. For each vCenter it queries PBM's replication manager
 * for the VMs and their disks, then fetches details for the reported groups through PbmUtil. Each
 * PBM result becomes a ReplicationGroupAssignmentInfo, collected per VM into one ResultItem. A
 * failed query for one vCenter is logged and skipped, while other exceptions become the error of
 * the returned ResultSet.
 */
package com.vmware.vsphere.client.spbm.impl;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.replication.QueryReplicationGroupResult;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vsphere.client.common.spbm.data.ReplicationGroupAssignmentInfo;
import com.vmware.vsphere.client.common.spbm.data.ReplicationGroupInfo;
import com.vmware.vsphere.client.spbm.PbmService;
import com.vmware.vsphere.client.spbm.PbmServiceFactory;
import com.vmware.vsphere.client.spbm.util.ManagedUtil;
import com.vmware.vsphere.client.spbm.util.PbmSessionUtil;
import com.vmware.vsphere.client.spbm.util.PbmUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides the vmReplicationGroupAssignments property of
 * {@link VirtualMachine} objects. The assignments of the virtual machine and
 * its disks to replication groups are retrieved from PBM and combined with
 * the {@link ReplicationGroupInfo} of each {@link ReplicationGroupId}.
 */
public class VmReplicationGroupPropertyProviderAdapter implements
      PropertyProviderAdapter {
   private static final Log _logger =
                              LogFactory.getLog(VmReplicationGroupPropertyProviderAdapter.class);
   
   /**
    * A single name is shared by the registration, the request check and every returned
    * PropertyValue, so all three always agree.
    */
   private static final String VM_REPLICATION_GROUP_PROPERTY = "vmReplicationGroupAssignments";
   
   private final PbmServiceFactory _pbmServiceFactory;
   private final QueryExecutor _queryExecutor;
   private final QuerySpecBuilder _querySpecBuilder;
   
   public VmReplicationGroupPropertyProviderAdapter(PbmServiceFactory pbmServiceFactory,
                                                    DataServiceExtensionRegistry registry,
                                                    QueryExecutor queryExecutor,
                                                    QuerySpecBuilder querySpecBuilder) {
      _pbmServiceFactory = pbmServiceFactory;
      _queryExecutor = queryExecutor;
      _querySpecBuilder = querySpecBuilder;
      // Registration comes last, so all three fields are already assigned by the time the registry
      // can route requests here.
      registry.registerDataAdapter(this, getProvidedTypeInfos());
   }

   /**
    * Declares one type, named by the simple class name of VirtualMachine, with one property.
    */
   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo ti = new TypeInfo();
      ti.type = VirtualMachine.class.getSimpleName();
      ti.properties = new String[] { VM_REPLICATION_GROUP_PROPERTY };
      return new TypeInfo[] { ti };
   }


   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      // A null request fails here with Validate's exception instead of producing an empty result.
      Validate.notNull(propertyRequest);

      Object[] objects = propertyRequest.objects;
      PropertySpec[] properties = propertyRequest.properties;

      ResultSet resultSet = new ResultSet();

      // Single property per typeInfo!
      if (properties != null && containsProperty(properties,
            VM_REPLICATION_GROUP_PROPERTY)) {
         Map<ManagedObjectReference, List<ReplicationGroupAssignmentInfo>> vmReplicationGroupAssignments = null;
         try {
            // An exception thrown here is returned as the ResultSet error rather than rethrown, so
            // a failure yields no items at all.
            vmReplicationGroupAssignments = getVmReplicationGroupAssignments(objects);
         } catch (Exception ex) {
            return createErrorResult(ex);
         }

         if (vmReplicationGroupAssignments == null) {
            resultSet.items = new ResultItem[0];
            return resultSet;
         }

         List<ResultItem> resultItems = new ArrayList<ResultItem>();
         // There is one item per VM that received at least one PBM result. VMs on skipped
         // vCenters, or with no convertible result, get no item.
         for (ManagedObjectReference vmRef : vmReplicationGroupAssignments.keySet()) {
            resultItems.add(newResultItem(vmRef, vmReplicationGroupAssignments.get(vmRef)));
         }

         resultSet.items = resultItems.toArray(new ResultItem[resultItems.size()]);
      } else {
         // When the property is not requested, or properties is null, the result holds an empty
         // items array rather than null.
         resultSet.items = new ResultItem[0];
      }
      return resultSet;
   }

   /**
    * The VM is both the item's resourceObject and the PropertyValue's resourceObject, and the
    * value is that VM's whole assignment list.
    */
   private ResultItem newResultItem(ManagedObjectReference vmRef,
                                    List<ReplicationGroupAssignmentInfo> replicationGroupAssignments) {
      final ResultItem resultItem = new ResultItem();
      resultItem.resourceObject = vmRef;
      resultItem.properties = new PropertyValue[] { createPropValue(VM_REPLICATION_GROUP_PROPERTY,
                                                                    replicationGroupAssignments,
                                                                    vmRef) };
      return resultItem;
   }

   /**
    * Checks every name of every spec and returns on the first exact, case-sensitive match. For
    * example, specs {"name"} and {"vmReplicationGroupAssignments"} return true at the second spec.
    */
   private boolean containsProperty(PropertySpec[] propertySpecArray,
                                    String propertyName) {
      for (PropertySpec propertySpec : propertySpecArray) {
         for (String property : propertySpec.propertyNames) {
            if (propertyName.equals(property)) {
               return true;
            }
         }
      }
      return false;
   }

   private HashMap<ManagedObjectReference, List<ReplicationGroupAssignmentInfo>> getVmReplicationGroupAssignments(Object[] vms)
         throws Exception {

      try {
         HashMap<ManagedObjectReference, List<ReplicationGroupAssignmentInfo>> result =
                  new HashMap<ManagedObjectReference, List<ReplicationGroupAssignmentInfo>>();

         // VMs can belong to different vCenters, and each group must be queried through its own
         // PBM service.
         Map<String, ArrayList<ManagedObjectReference>> vmsByGuid = ManagedUtil.groupMoRefsByVcGuid(vms);

         // When no VM is recognized, the map is empty, which later produces an empty items array.
         if (vmsByGuid.size() == 0) {
            return result;
         }

         for (String vcGuid : vmsByGuid.keySet()) {
            // VMs on a vCenter without a PBM service, or without the "dataService" feature, get no
            // entries.
            PbmService service = PbmSessionUtil.getService(vcGuid, _pbmServiceFactory);
            if ((service == null) || !service.isFeatureSupported("dataService")) {
               // Skip VCs without a PBM service or without data service support.
               continue;
            }
            ManagedObjectReference[] vmRefs = vmsByGuid.get(vcGuid).toArray(new ManagedObjectReference[0]);

            // Extract the details from PBM.
            ServerObjectRef[] vmAndDiskSor = vmMorToVmAndDiskSor(vmRefs);
            QueryReplicationGroupResult[] rgResults = null;
            try {
               // The references carry objectType virtualMachineAndDisks, so PBM returns results
               // for the VMs and their disks.
               rgResults = service.getReplicationManager().queryReplicationGroups(vmAndDiskSor);
            } catch (Exception ex) {
               // In order not to fail the whole operation, log the exception
               // and skip this VC.
               _logger.error("Failed to invoke ReplicationManager.queryReplicationGroups()!", ex);
            }
            
            // Only this vCenter is skipped. Entries already gathered for other vCenters stay in
            // the result.
            if (rgResults == null) {
               continue;
            }

            // Collect the replication group ids reported by PBM.
            ArrayList<ReplicationGroupId> replicationGroupIds = new ArrayList<>();
            // Results without a group id are not looked up, but they still yield an assignment
            // below, with replicationGroup left null.
            for (QueryReplicationGroupResult rgResult : rgResults) {
               if (rgResult != null && rgResult.replicationGroupId != null) {
                  replicationGroupIds.add(rgResult.replicationGroupId);
               }
            }
            
            // Get replication group information and transform it to map.
            ManagedObjectReference vcRef = ManagedUtil.buildVcMoRef(vcGuid);
            // Details for all ids of this vCenter are fetched in a single call.
            ReplicationGroupInfo[] replicationGroupInfos =
                     PbmUtil.getReplicationGroupInfos(replicationGroupIds,
                                                      vcRef, _queryExecutor,
                                                      _querySpecBuilder);
            // Keys on both sides come from PbmUtil.replicationGroupIdAsString, so ids from PBM and
            // from the fetched infos match by string. A null array leaves the map empty, so every
            // assignment then carries only its id.
            HashMap<String, ReplicationGroupInfo> replicationGroupInfoMap = new HashMap<String, ReplicationGroupInfo>();
            if (replicationGroupInfos != null) {
               for (ReplicationGroupInfo rgInfo : replicationGroupInfos) {
                  // If an id appears twice, the later info replaces the earlier one.
                  replicationGroupInfoMap.put(PbmUtil.replicationGroupIdAsString(rgInfo.id), rgInfo);
               }
            }


            // Compose the final list.
            for (QueryReplicationGroupResult rgResult : rgResults) {
               ManagedObjectReference vmRef =
                        ManagedUtil.serverObjectRefToVmMor(rgResult.object,
                                                           vcGuid);
               // Results whose object cannot be turned into a VM reference are dropped.
               if (vmRef == null) {
                  continue;
               }

               // Several results for the same VM are appended to one list, in PBM's result order.
               if (result.containsKey(vmRef) == false) {
                  result.put(vmRef, new ArrayList<ReplicationGroupAssignmentInfo>());
               }

               result.get(vmRef).add(queryRgResultToRgAssignmentInfo(rgResult,
                                                                     replicationGroupInfoMap));
            }
         }

         return result;
      } catch (Exception ex) {
         _logger.error("Failed to retrieve replication group assignments: ", ex);
         // The exception is logged, converted by PbmUtil.getMethodFault and rethrown, and
         // getProperties turns it into the ResultSet error.
         throw PbmUtil.getMethodFault(ex);
      }
   }

   /**
    * Copies the fault and object key, then resolves the group. With no id, replicationGroup stays
    * null. With a known id, it is the fetched info. With an unknown id, it is a new info holding
    * only that id.
    */
   private static ReplicationGroupAssignmentInfo queryRgResultToRgAssignmentInfo(QueryReplicationGroupResult qRgResult,
                                                                                 HashMap<String, ReplicationGroupInfo> rgInfoMap) {
      ReplicationGroupAssignmentInfo result = new ReplicationGroupAssignmentInfo();
      result.fault = qRgResult.fault;
      result.vmObjectId = qRgResult.object.key;
      if (qRgResult.replicationGroupId != null) {
         String rgIdKey = PbmUtil.replicationGroupIdAsString(qRgResult.replicationGroupId);
         if (rgInfoMap.containsKey(rgIdKey)) {
            result.replicationGroup = rgInfoMap.get(rgIdKey);
         } else {
            // No information is known for this replication group, so only
            // its id is provided.
            result.replicationGroup = new ReplicationGroupInfo();
            result.replicationGroup.id = qRgResult.replicationGroupId;
         }
      }
      return result;
   }

   /**
    * Overwrites objectType on each converted reference in place. A null conversion result is
    * passed through unchanged.
    */
   private static ServerObjectRef[] vmMorToVmAndDiskSor(ManagedObjectReference[] vmRefs) {
      ServerObjectRef[] result = ManagedUtil.managedObjectRefToServerObjectRef(vmRefs);
      if (result != null) {
         for (ServerObjectRef sor : result) {
            // set it to virtualmachineanddisks
            sor.objectType = ServerObjectRef.ObjectType.virtualMachineAndDisks.toString();
         }
      }
      return result;
   }

   /**
    * Only error is set, and items stays unset.
    */
   private ResultSet createErrorResult(Exception fault) {
      ResultSet resultSet = new ResultSet();
      resultSet.error = fault;
      return resultSet;
   }
   
   private PropertyValue createPropValue(String name, Object value, Object provider) {
      PropertyValue propValue = new PropertyValue();
      propValue.propertyName = name;
      propValue.value = value;
      propValue.resourceObject = provider;
      return propValue;
   }
}
