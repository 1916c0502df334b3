/*
 * Supplies the vmStorageProfileAssignments property for VirtualMachine objects, registering itself
 * with the data service extension registry when constructed. getProperties checks that the
 * property was requested, then groups the VM references by vCenter guid. For each group it fetches
 * rollup compliance results and the profiles they reference through that vCenter's PBM service.
 * Each VM becomes one result item whose single property holds a VmStorageProfileAssignmentsData,
 * splitting the compliance entries into per-disk assignments and the VM home profile. An exception
 * while gathering replaces the whole result set with an error result instead of returning partial
 * items.
 */
package com.vmware.vsphere.client.pbm.impl;

import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vsphere.client.pbm.PbmService;
import com.vmware.vsphere.client.pbm.PbmServiceFactory;
import com.vmware.vsphere.client.pbm.data.VirtualDiskStorageProfileAssignmentData;
import com.vmware.vsphere.client.pbm.data.VmStorageProfileAssignmentsData;
import com.vmware.vsphere.client.pbm.util.ManagedUtil;
import com.vmware.vsphere.client.pbm.util.PbmSessionUtil;
import com.vmware.vsphere.client.pbm.util.PbmUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * class which provides the {@link VmStorageProfileAssignmentsData}
 * 
 */
public class VmProfileAssignmentPropertyProviderAdapter
      implements PropertyProviderAdapter {

   private static final Log _logger = LogFactory
         .getLog(VmProfileAssignmentPropertyProviderAdapter.class);

   /**
    * Serves three roles: it is matched against the requested property names, declared in the
    * registered type info, and set as the name of every returned PropertyValue.
    */
   private static final String VM_STORAGE_PROFILE_ASSIGNMENTS = "vmStorageProfileAssignments";

   private final PbmServiceFactory _pbmServiceFactory;

   public VmProfileAssignmentPropertyProviderAdapter(
         PbmServiceFactory pbmServiceFactory,
         DataServiceExtensionRegistry dataExtenstionRegistry) {
      _pbmServiceFactory = pbmServiceFactory;
      // Registration happens inside the constructor and passes this, so the registry receives the
      // adapter during construction, declared for just one property on one type.
      dataExtenstionRegistry
            .registerDataAdapter(this, getProvidedTypeInfos());
   }

   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo vmTypeInfo = new TypeInfo();
      // The simple class name yields the type string "VirtualMachine", which is what the data
      // service uses to route VM property requests here.
      vmTypeInfo.type = VirtualMachine.class.getSimpleName();
      vmTypeInfo.properties = new String[] { VM_STORAGE_PROFILE_ASSIGNMENTS };
      return new TypeInfo[] { vmTypeInfo };
   }

   /*
    * @see
    * com.vmware.vise.data.query.PropertyProviderAdapter#getProperties(com.vmware
    * .vise.data.query.PropertyRequestSpec)
    */
   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequestSpec) {
      ValidationUtil.paramsNotNull(propertyRequestSpec);
      // Get the moRefs and the property specs from the request.
      Object[] objects = propertyRequestSpec.objects;
      PropertySpec[] propertySpecs = propertyRequestSpec.properties;
      ResultSet resultSet = new ResultSet();
      // When no spec names the property, an empty items array is returned with no error, so
      // callers see an empty result rather than null items.
      if (propertySpecs == null || !vmStorageProfileAssignmentsPropertyPresent(
            propertySpecs)) {
         resultSet.items = new ResultItem[0];
         return resultSet;
      }
      ArrayList<VmStorageProfileAssignmentsData> vmStorageProfileAssignments;
      try {
         vmStorageProfileAssignments = getVmStorageProfileAssignments(objects);
      } catch (Exception e) {
         // Any exception from gathering, logged or not, ends here, and the returned set carries
         // the error but no items.
         return createErrorResult(e);
      }
      // One item per gathered assignment, kept in the order the vCenter groups were processed.
      resultSet.items = new ResultItem[vmStorageProfileAssignments.size()];
      for (int i = 0; i < vmStorageProfileAssignments.size(); i++) {
         resultSet.items[i] = newResultItem(vmStorageProfileAssignments.get(i));
      }
      return resultSet;
   }

   private ResultItem newResultItem(
         VmStorageProfileAssignmentsData vmStorageProfileAssignments) {
      ResultItem resultItem = new ResultItem();
      resultItem.resourceObject = vmStorageProfileAssignments.vm;
      PropertyValue pv = new PropertyValue();
      pv.propertyName = VM_STORAGE_PROFILE_ASSIGNMENTS;
      pv.resourceObject = vmStorageProfileAssignments.vm;
      pv.value = vmStorageProfileAssignments;
      resultItem.properties = new PropertyValue[] { pv };
      return resultItem;
   }

   private boolean vmStorageProfileAssignmentsPropertyPresent(
         PropertySpec[] propertySpecs) {
      for (PropertySpec propertySpec : propertySpecs) {
         for (String property : propertySpec.propertyNames) {
            if (VM_STORAGE_PROFILE_ASSIGNMENTS.equals(property)) {
               return true;
            }
         }
      }
      return false;
   }

   private ArrayList<VmStorageProfileAssignmentsData> getVmStorageProfileAssignments(
         Object[] objects) throws Exception {
      ArrayList<VmStorageProfileAssignmentsData> results = new ArrayList<VmStorageProfileAssignmentsData>();
      try {
         // Batching by vCenter lets each PBM service answer all of its VMs with one rollup
         // compliance call.
         Map<String, ArrayList<ManagedObjectReference>> vcGroups =
               ManagedUtil.groupMoRefsByVcGuid(objects);
         if (vcGroups.size() == 0) {
            return results;
         }
         for (String vcGuid : vcGroups.keySet()) {
            ArrayList<ManagedObjectReference> moRefList = vcGroups.get(vcGuid);
            PbmService pbmService =
                  PbmSessionUtil.getService(vcGuid, _pbmServiceFactory);
            addProfileAssignmentsToResults(pbmService, moRefList
                  .toArray(new ManagedObjectReference[0]), results);
         }
      } catch (PbmServiceUnableToConnectException e) {
         _logger.error("Failed to retrieve VmStorageRollupComplianceResult: ",
               e);
         // Only connection and execution failures are logged here before being rethrown as a
         // method fault; any other exception passes up unlogged to getProperties.
         throw PbmUtil.getMethodFault(e);
      } catch (ExecutionException e) {
         _logger.error("Failed to retrieve VmStorageRollupComplianceResult: ",
               e);
         throw PbmUtil.getMethodFault(e);
      }
      return results;
   }

   private void addProfileAssignmentsToResults(PbmService pbmService,
         ManagedObjectReference[] moRefs,
         ArrayList<VmStorageProfileAssignmentsData> results) throws Exception {
      RollupComplianceResult[] rollupComplianceResults =
            PbmUtil.getRollupComplianceResult(pbmService, moRefs);
      Hashtable<String, RollupComplianceResult> rollupResultsMap =
            new Hashtable<String, RollupComplianceResult>();
      // A null rollup response leaves the map empty, so every VM in this group ends up with an
      // empty disk assignment array.
      if (rollupComplianceResults != null) {
         for (RollupComplianceResult result : rollupComplianceResults) {
            if (result.entity != null) {
               // Results are keyed by the entity key, and the lookup below uses moRef.getValue(),
               // so the two strings must agree for a VM to find its result.
               rollupResultsMap.put(result.entity.getKey(), result);
            }
         }
      }
      Map<String, Profile> profileMap = PbmUtil
            .getProfilesFromRollupComplianceResult(pbmService,
                  rollupComplianceResults);

      // Iterating the requested moRefs rather than the returned results guarantees exactly one
      // entry per VM, even when PBM returned nothing for it.
      for (ManagedObjectReference moRef : moRefs) {
         VmStorageProfileAssignmentsData profileAssignments =
               new VmStorageProfileAssignmentsData();
         profileAssignments.vm = moRef;
         populateVmStorageProfileAssignments(profileMap,
               rollupResultsMap.get(moRef.getValue()), profileAssignments);
         results.add(profileAssignments);
      }
   }

   private void populateVmStorageProfileAssignments(
         Map<String, Profile> profileMap, RollupComplianceResult result,
         VmStorageProfileAssignmentsData profileAssignments) throws Exception {
      // An empty array instead of null lets consumers iterate without checks; the home profile and
      // home compliance result stay unset in this case.
      if (result == null || result.result == null) {
         profileAssignments.diskAssignments =
               new VirtualDiskStorageProfileAssignmentData[0];
         return;
      }
      ArrayList<VirtualDiskStorageProfileAssignmentData> diskProfileList =
            new ArrayList<VirtualDiskStorageProfileAssignmentData>();
      for (ComplianceResult complianceResult : result.result) {
         // Entries without a profile are skipped, so a disk with no associated profile produces no
         // assignment at all.
         if (complianceResult.profile == null) {
            continue;
         }

         if (ManagedUtil.isVirtualDisk(complianceResult.entity)) {
            VirtualDiskStorageProfileAssignmentData disk =
                  new VirtualDiskStorageProfileAssignmentData();
            disk.diskId = complianceResult.entity.key;
            // The map lookup yields null when the profile was not retrieved, but the disk
            // assignment and its compliance result are still kept.
            disk.profile = profileMap.get(complianceResult.profile.uniqueId);
            disk.complianceResult = complianceResult;
            diskProfileList.add(disk);
         } else if (ManagedUtil.isVmHome(complianceResult.entity)) {
            // If several home entries appear, each overwrites the previous one, so the last one
            // wins.
            profileAssignments.homeStorageProfile =
                  profileMap.get(complianceResult.profile.uniqueId);
            profileAssignments.homeComplianceResult = complianceResult;

         } else {
            // Entities that are neither a virtual disk nor the VM home are logged and dropped from
            // the assignments.
            _logger.error("Unsupported ObjectType in RollupComplianceResult: "
                  + complianceResult.entity.objectType);
         }
      }

      profileAssignments.diskAssignments =
            diskProfileList.toArray(new VirtualDiskStorageProfileAssignmentData[0]);
   }

   private ResultSet createErrorResult(Exception e) {
      ResultSet result = new ResultSet();
      // The exception object itself becomes the error, and items remain null.
      result.error = e;
      return result;
   }

}
