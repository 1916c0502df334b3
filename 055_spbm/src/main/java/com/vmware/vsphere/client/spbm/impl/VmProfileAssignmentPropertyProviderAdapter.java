/*
 * Serves storage-policy (PBM) properties of virtual machines to the data service. The constructor
 * registers the adapter for the VirtualMachine type, and getProperties answers each query. A
 * request is first reduced to the supported property names, each paired with an optional
 * parameter, which is a profile id for the per-profile properties. The VM references are then
 * grouped by vCenter GUID, and rollup compliance results are fetched once per group. Each VM is
 * wrapped in a VmSpbmProperties holder, and one ResultItem per VM is built, computing only the
 * requested properties. If any exception escapes the lookup, the ResultSet carries that error
 * instead of items.
 */
package com.vmware.vsphere.client.spbm.impl;

import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult.ComplianceStatus;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vsphere.client.common.spbm.data.VirtualDiskStorageProfileAssignmentData;
import com.vmware.vsphere.client.common.spbm.data.VmStorageProfileAssignmentsData;
import com.vmware.vsphere.client.spbm.PbmService;
import com.vmware.vsphere.client.spbm.PbmServiceFactory;
import com.vmware.vsphere.client.spbm.util.ManagedUtil;
import com.vmware.vsphere.client.spbm.util.PbmSessionUtil;
import com.vmware.vsphere.client.spbm.util.PbmUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VmProfileAssignmentPropertyProviderAdapter implements PropertyProviderAdapter {

   private static final Log _logger = LogFactory
         .getLog(VmProfileAssignmentPropertyProviderAdapter.class);

   private static final String VM_STORAGE_PROFILE_ASSIGNMENTS = "vmStorageProfileAssignments";
   private static final String VM_SPBM_PROFILE_MISMATCH = "vmSpbmProfileMismatch";
   private static final String VM_COMPL_STATUS_EX = "pbmStorageComplStatusEx";
   private static final String VM_COMPL_STATUS_LABEL = "pbmStorageComplStatusLabel";
   /**
    * Reported in place of a result's own status whenever PBM flags a profile mismatch. It shares
    * the highest priority with the PBM outOfDate status in getComplianceStatusPriority.
    */
   private static final String OUT_OF_DATE_STATUS = "outOfDate"; //$NON-NLS-1$
   private static final String VM_COMPL_STATUS_EX_FOR_PROFILE = "pbmStorageComplStatusExForProfile";
   private static final String VM_LAST_CHECKED_DATE_FOR_PROFILE = "pbmStorageLastCheckedDateForProfile";

   /**
    * Serves both as the list registered with the registry and as the filter applied to requested
    * names in getPropertiesToRetrieve. A new property must be added here and also handled in
    * newResultItem, or it is silently dropped.
    */
   private static final String[] SUPPORTED_PROPERTIES = { VM_STORAGE_PROFILE_ASSIGNMENTS,
         VM_SPBM_PROFILE_MISMATCH, VM_COMPL_STATUS_EX, VM_COMPL_STATUS_LABEL,
         VM_COMPL_STATUS_EX_FOR_PROFILE, VM_LAST_CHECKED_DATE_FOR_PROFILE };

   private final PbmServiceFactory _pbmServiceFactory;
   private final ObjectReferenceService _objectReferenceService;


   public VmProfileAssignmentPropertyProviderAdapter(PbmServiceFactory pbmServiceFactory,
         DataServiceExtensionRegistry registry, ObjectReferenceService objectReferenceService) {

      // Both fields are assigned before registration, so they are already set if the registry
      // calls back into this instance.
      _pbmServiceFactory = pbmServiceFactory;
      _objectReferenceService = objectReferenceService;

      registry.registerDataAdapter(this, getProvidedTypeInfos());
   }

   private TypeInfo[] getProvidedTypeInfos() {
      // A single TypeInfo is enough because only VirtualMachine objects, matched by the class's
      // simple name, carry these properties.
      TypeInfo ti = new TypeInfo();
      ti.type = VirtualMachine.class.getSimpleName();
      ti.properties = SUPPORTED_PROPERTIES;

      return new TypeInfo[] { ti };
   }

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {

      Validate.notNull(propertyRequest);

      Object[] objects = propertyRequest.objects;
      PropertySpec[] properties = propertyRequest.properties;

      Map<String, Object> propertiesToRetrieve = getPropertiesToRetrieve(properties);
      // Only the assignments property needs profiles fetched and assignment data filled in. All
      // the other properties are computed from the rollup compliance results alone.
      boolean retrieveAssignments = propertiesToRetrieve
            .containsKey(VM_STORAGE_PROFILE_ASSIGNMENTS);

      ResultSet resultSet = new ResultSet();

      // none of the supported properties was requested - return an empty result
      if (propertiesToRetrieve.isEmpty()) {
         resultSet.items = new ResultItem[0];
         return resultSet;
      }

      ArrayList<VmSpbmProperties> vmSpbmProperties = null;
      try {
         // Any exception from the lookup, including the method faults converted in
         // getVmSpbmProperties, becomes an error-only ResultSet with no items.
         vmSpbmProperties = getVmSpbmProperties(objects, retrieveAssignments);
      } catch (Exception e) {
         return createErrorResult(e);
      }

      // Items follow the order built by getVmSpbmProperties, one vCenter group after another. That
      // is not necessarily the order of propertyRequest.objects.
      resultSet.items = new ResultItem[vmSpbmProperties.size()];
      for (int i = 0; i < vmSpbmProperties.size(); i++) {
         resultSet.items[i] = newResultItem(vmSpbmProperties.get(i), propertiesToRetrieve);
      }

      return resultSet;
   }

   /**
    * Builds one item for one VM, appending a PropertyValue only for each requested property,
    * always in the same fixed order.
    */
   private ResultItem newResultItem(VmSpbmProperties vmSpbmProperties,
         Map<String, Object> propertiesToRetrieve) {
      ResultItem resultItem = new ResultItem();
      resultItem.resourceObject = vmSpbmProperties.vm;
      List<PropertyValue> propertyValues = new ArrayList<PropertyValue>();
      if (propertiesToRetrieve.containsKey(VM_STORAGE_PROFILE_ASSIGNMENTS)) {
         propertyValues.add(createPropValue(VM_STORAGE_PROFILE_ASSIGNMENTS,
               vmSpbmProperties.assignments, vmSpbmProperties.vm));
      }
      if (propertiesToRetrieve.containsKey(VM_SPBM_PROFILE_MISMATCH)) {
         // Defaults to false when PBM returned no rollup result for the VM. Otherwise it is true
         // only when profileMismatch is set and the results are not storage-profile restricted.
         // For example, a mismatch on a restricted profile still reports false.
         PropertyValue propertyValue = createPropValue(VM_SPBM_PROFILE_MISMATCH, false,
               vmSpbmProperties.vm);
         if (vmSpbmProperties.rollupComplianceResult != null) {
            propertyValue.value = vmSpbmProperties.rollupComplianceResult.profileMismatch
                  && !PbmUtil.isStorageProfileRestricted(vmSpbmProperties.rollupComplianceResult
                        .getResult());
         }
         propertyValues.add(propertyValue);

      }
      if (propertiesToRetrieve.containsKey(VM_COMPL_STATUS_EX)) {
         // Null when the VM has no rollup compliance result.
         propertyValues.add(createPropValue(VM_COMPL_STATUS_EX, vmSpbmProperties
               .getCopmlianceStatusEx(), vmSpbmProperties.vm));
      }
      if (propertiesToRetrieve.containsKey(VM_COMPL_STATUS_LABEL)) {
         propertyValues.add(createPropValue(VM_COMPL_STATUS_LABEL, vmSpbmProperties
               .getLocalizedComplianceStatusLabel(), vmSpbmProperties.vm));
      }
      // PBM compliance for profile
      if (propertiesToRetrieve.containsKey(VM_COMPL_STATUS_EX_FOR_PROFILE)) {
         // The map value is the ProfileId produced by getPropertyParameterValue. When no usable
         // parameter was sent, the lookup below returns an empty string.
         propertyValues.add(createPropValue(VM_COMPL_STATUS_EX_FOR_PROFILE,
               getComplianceStatusLabelForProfile(vmSpbmProperties,
                     propertiesToRetrieve.get(VM_COMPL_STATUS_EX_FOR_PROFILE)), vmSpbmProperties.vm));
      }
      if (propertiesToRetrieve.containsKey(VM_LAST_CHECKED_DATE_FOR_PROFILE)) {
         propertyValues.add(createPropValue(VM_LAST_CHECKED_DATE_FOR_PROFILE,
               getLastCheckedDateForProfile(vmSpbmProperties, propertiesToRetrieve
                     .get(VM_LAST_CHECKED_DATE_FOR_PROFILE)), vmSpbmProperties.vm));
      }
      resultItem.properties = propertyValues.toArray(new PropertyValue[propertyValues.size()]);

      return resultItem;
   }

   /**
    * Returns the unlocalized status string, not a localized label. It returns "" when the
    * parameter is not a ProfileId or no results exist, and null when results exist but none
    * matches the profile.
    */
   private String getComplianceStatusLabelForProfile(VmSpbmProperties vmSpbmProperties,
         Object profileId) {
      // Multiple compliance results may be reported for the same profile. When that happens
      // pick an overall compliance result that will represent the state of the profile. For that
      // purpose the most pessimistic compliance result is selected based on the compliance priority
      if (profileId instanceof ProfileId && vmSpbmProperties.rollupComplianceResult != null
            && vmSpbmProperties.rollupComplianceResult.result != null) {
         String vmComplianceStatus = null;
         ProfileId profileIdParam = (ProfileId) profileId;
         for (ComplianceResult complianceResult : vmSpbmProperties.rollupComplianceResult.result) {
            if (PbmUtil.areProfileIdsEqual(profileIdParam, complianceResult.profile)) {
               // A mismatch overrides the reported status. For example, a result that is compliant
               // but mismatched counts as outOfDate.
               String complianceStatus = (complianceResult.mismatch ? OUT_OF_DATE_STATUS
                     : complianceResult.complianceStatus);
               if (vmComplianceStatus == null) {
                  vmComplianceStatus = complianceStatus;
               } else { // evaluate the priority
                  // Only a strictly higher priority replaces the current pick, so ties keep the
                  // first one. For example, compliant(200) then nonCompliant(400) then
                  // outOfDate(500) ends as outOfDate. An unrecognised status (0) is kept only if
                  // it comes first and nothing ranked follows it.
                  if (getComplianceStatusPriority(complianceStatus) > getComplianceStatusPriority(vmComplianceStatus)) {
                     vmComplianceStatus = complianceStatus;
                  }
               }
            }
         }
         return vmComplianceStatus;
      }
      return "";
   }

   /**
    * Returns the formatted check time across the results for the given profile. It returns "" when
    * the parameter is not a ProfileId, nothing matches, or no time is set.
    */
   private String getLastCheckedDateForProfile(VmSpbmProperties vmSpbmProperties, Object profileId) {
      if ((profileId instanceof ProfileId) && vmSpbmProperties.rollupComplianceResult != null
            && vmSpbmProperties.rollupComplianceResult.result != null) {
         ProfileId profileIdParam = (ProfileId) profileId;
         Calendar oldestCheckTime = null;
         for (ComplianceResult complianceResult : vmSpbmProperties.rollupComplianceResult.result) {
            if (PbmUtil.areProfileIdsEqual(profileIdParam, complianceResult.profile)) {
               if (oldestCheckTime == null) {
                  oldestCheckTime = complianceResult.checkTime;
               } else {
                  // Replaces the kept time when it is earlier than the candidate, so the later
                  // time wins. For example, 10:00 then 12:00 keeps 12:00. A null time taken first
                  // is replaced by the next match, and later null times are skipped.
                  if (complianceResult.checkTime != null
                        && oldestCheckTime.compareTo(complianceResult.checkTime) < 0) {
                     oldestCheckTime = complianceResult.checkTime;
                  }
               }
            }
         }
         if (oldestCheckTime != null) {
            return FormatUtil.getDateTimeFormatted(oldestCheckTime);
         }
      }
      return "";
   }

   /**
    * Associates property name to the ParameterSpec.parameter if one is provided
    */
   private Map<String, Object> getPropertiesToRetrieve(PropertySpec[] propertySpecArray) {
      // Keys are only supported property names. The value is that property's parameter, or null
      // when none was given.
      Map<String, Object> result = new HashMap<String, Object>();
      // A null array yields an empty map, which makes getProperties return zero items.
      if (propertySpecArray == null) {
         return result;
      }
      for (PropertySpec propertySpec : propertySpecArray) {
         // list of parameters to match against the property names; the parameter might be
         // null; so just ignore it
         Map<String, Object> parameters = new HashMap<String, Object>();
         if (propertySpec.parameters != null) {
            for (ParameterSpec paramSpec : propertySpec.parameters) {
               if (paramSpec.propertyName != null) {
                  parameters.put(paramSpec.propertyName, getPropertyParameterValue(paramSpec));
               }
            }
         }
         // get only property names that are supported
         for (String property : propertySpec.propertyNames) {
            if (ArrayUtils.contains(SUPPORTED_PROPERTIES, property)) {
               // If the same property appears in several specs, the later spec's parameter
               // overwrites the earlier one.
               result.put(property, parameters.get(property));
            }
         }
      }
      return result;
   }

   /**
    * Extracts the value of the property parameter. The values that contain profile identifier are
    * converted to {@link ProfileId}. If the property parameter is not a profile identifier than it
    * is returned unmodified.
    */
   private Object getPropertyParameterValue(ParameterSpec parameterSpec) {
      if (VM_COMPL_STATUS_EX_FOR_PROFILE.equals(parameterSpec.propertyName)
            || VM_LAST_CHECKED_DATE_FOR_PROFILE.equals(parameterSpec.propertyName)) {
         // the profile identifier is passed either as a reference string or as a URI
         if (parameterSpec.parameter instanceof String) {
            // The reference string is resolved through ObjectReferenceService and cast to URI
            // before conversion to a ProfileId.
            URI profileUri = (URI) _objectReferenceService.getReference(
                  (String) parameterSpec.parameter, true);
            return ManagedUtil.uriToProfileId(profileUri);
         } else if (parameterSpec.parameter instanceof URI) {
            return ManagedUtil.uriToProfileId((URI) parameterSpec.parameter);
         }
      }
      // Parameters of other types, and parameters for any other property, are passed through
      // unchanged. For the per-profile properties, such values later yield "".
      return parameterSpec.parameter;
   }

   private ArrayList<VmSpbmProperties> getVmSpbmProperties(Object[] vms,
         boolean populateProfileAssignments) throws Exception {

      try {

         ArrayList<VmSpbmProperties> result = new ArrayList<VmSpbmProperties>();

         // Each group gets its own PBM service, and that service is queried once for all the VMs
         // in the group.
         Map<String, ArrayList<ManagedObjectReference>> vmsByGuid = ManagedUtil
               .groupMoRefsByVcGuid(vms);
         // No VMs means an empty list, so the caller returns a ResultSet with zero items.
         if (vmsByGuid.size() == 0) { // no vms
            return result;
         }
         for (String vcGuid : vmsByGuid.keySet()) {

            PbmService service = PbmSessionUtil.getService(vcGuid, _pbmServiceFactory);

            ManagedObjectReference[] vmRefs = vmsByGuid.get(vcGuid).toArray(
                  new ManagedObjectReference[0]);
            addVmSpbmPropertiesToResults(service, vmRefs, result, populateProfileAssignments);
         }

         return result;
      }
      // connection and execution failures are converted to method faults
      catch (PbmServiceUnableToConnectException ex) {
         _logger.error("Failed to retrieve VmStorageRollupComplianceResult: ", ex); //$NON-NLS-1$
         // Other exception types are not caught here and propagate unchanged to getProperties.
         throw PbmUtil.getMethodFault(ex);
      } catch (ExecutionException ex) {
         _logger.error("Failed to retrieve VmStorageRollupComplianceResult: ", ex); //$NON-NLS-1$
         throw PbmUtil.getMethodFault(ex);
      }
   }

   // Might throw exceptions.
   private void addVmSpbmPropertiesToResults(PbmService service, ManagedObjectReference[] vmRefs,
         ArrayList<VmSpbmProperties> result, boolean populateProfileAssignments) throws Exception {
      // One bulk rollup compliance query covers every VM reference of this vCenter.
      RollupComplianceResult[] complResults = PbmUtil.getRollupComplianceResult(service, vmRefs);

      Hashtable<String, RollupComplianceResult> complResultsMap = new Hashtable<String, RollupComplianceResult>();
      if (complResults != null) {
         for (RollupComplianceResult complResult : complResults) {
            if (complResult.entity != null) {
               // Results are indexed by the entity key and later looked up by vm.getValue(), so
               // the two must match. Results without an entity are dropped.
               complResultsMap.put(complResult.entity.getKey(), complResult);
            }
         }
      }

      Map<String, Profile> profilesMap = null;
      if (populateProfileAssignments) {
         // Get all used profiles from PBM
         profilesMap = PbmUtil.getProfilesFromRollupComplianceResult(service, complResults);
      }

      for (ManagedObjectReference vm : vmRefs) {
         VmStorageProfileAssignmentsData vmAssignmentsData = new VmStorageProfileAssignmentsData();
         vmAssignmentsData.vm = vm;
         RollupComplianceResult rollupComplianceResult = complResultsMap.get(vm.getValue());
         if (populateProfileAssignments) {
            populateVmStorageProfileAssignments(profilesMap, rollupComplianceResult,
                  vmAssignmentsData);
         }
         // One holder is added per input reference, even when PBM returned no result for that VM.
         // In that case the rollup result is null and the properties fall back to their defaults.
         result.add(new VmSpbmProperties(vm, vmAssignmentsData, rollupComplianceResult));
      }

   }

   // Might throw exceptions.
   private void populateVmStorageProfileAssignments(Map<String, Profile> profilesMap,
         RollupComplianceResult rollupComplianceResult,
         VmStorageProfileAssignmentsData profileAssignmentsData) throws Exception {

      // Missing results still set diskAssignments, to an empty array rather than leaving it null.
      if (rollupComplianceResult != null && rollupComplianceResult.result != null) {

         ArrayList<VirtualDiskStorageProfileAssignmentData> diskAssignments = new ArrayList<VirtualDiskStorageProfileAssignmentData>();

         for (ComplianceResult complianceResult : rollupComplianceResult.result) {
            boolean isStorageProfileRestricted = PbmUtil
                  .isStorageProfileRestricted(complianceResult);

            // Create assignment data if a profile is assigned or a profile is restricted to see.
            if (complianceResult.profile != null || isStorageProfileRestricted) {
               if (ManagedUtil.isVirtualDisk(complianceResult.entity)) {
                  VirtualDiskStorageProfileAssignmentData diskAssignment = new VirtualDiskStorageProfileAssignmentData();
                  diskAssignment.diskId = complianceResult.entity.key;
                  diskAssignment.isStorageProfileRestricted = isStorageProfileRestricted;
                  diskAssignment.complianceResult = complianceResult;
                  // Restricted results get no profile lookup, because their profile reference may
                  // be null. Profiles are looked up by uniqueId.
                  if (!isStorageProfileRestricted) {
                     diskAssignment.profile = profilesMap.get(complianceResult.profile.uniqueId);
                  }
                  diskAssignments.add(diskAssignment);
               } else if (ManagedUtil.isVmHome(complianceResult.entity)) {
                  // If several VM-home results exist, the last one processed wins.
                  profileAssignmentsData.isHomeStorageProfileRestricted = isStorageProfileRestricted;
                  profileAssignmentsData.homeComplianceResult = complianceResult;
                  if (!isStorageProfileRestricted) {
                     profileAssignmentsData.homeStorageProfile = profilesMap
                           .get(complianceResult.profile.uniqueId);
                  }
               } else {
                  // Entities that are neither disks nor VM home are logged and skipped without
                  // failing the request.
                  _logger.error("Unsupported ObjectType in RollupComplianceResult: " //$NON-NLS-1$
                        + complianceResult.entity.objectType);
               }
            }
         }

         profileAssignmentsData.diskAssignments = diskAssignments
               .toArray(new VirtualDiskStorageProfileAssignmentData[0]);
      } else {
         profileAssignmentsData.diskAssignments = new VirtualDiskStorageProfileAssignmentData[0];
      }
   }

   private ResultSet createErrorResult(Exception fault) {
      ResultSet resultSet = new ResultSet();
      // Only the error is set; items stay unset.
      resultSet.error = fault;
      return resultSet;
   }

   private PropertyValue createPropValue(String name, Object value, Object provider) {
      PropertyValue propValue = new PropertyValue();
      // The provider passed by every caller is the VM reference, so each value is tied to its VM.
      propValue.propertyName = name;
      propValue.value = value;
      propValue.resourceObject = provider;
      return propValue;
   }

   /**
    * Utility method to retrieve a comparable priority of the compliance status options. E.g.
    * a non-compliant status is more pessimistic, so, has higher priority than a compliant status.
    */
   private static int getComplianceStatusPriority(String compliance) {
      // The local marker and the PBM enum value both rank 500. The order is outOfDate 500,
      // nonCompliant 400, unknown 300, compliant 200, notApplicable 100. Any other string,
      // including null, ranks 0.
      if (OUT_OF_DATE_STATUS.equals(compliance)
            || ComplianceStatus.outOfDate.toString().equals(compliance)) {
         return 500;
      } else if (ComplianceStatus.nonCompliant.toString().equals(compliance)) {
         return 400;
      } else if (ComplianceStatus.unknown.toString().equals(compliance)) {
         return 300;
      } else if (ComplianceStatus.compliant.toString().equals(compliance)) {
         return 200;
      } else if (ComplianceStatus.notApplicable.toString().equals(compliance)) {
         return 100;
      }
      return 0;
   }

   /**
    * Holds per-VM data for building one result item. rollupComplianceResult may be null.
    * assignments is always set, but it is filled only when assignments were requested.
    */
   private class VmSpbmProperties {
      public VmStorageProfileAssignmentsData assignments;
      public RollupComplianceResult rollupComplianceResult;
      public ManagedObjectReference vm;

      public VmSpbmProperties(ManagedObjectReference vm,
            VmStorageProfileAssignmentsData vmAssignment,
            RollupComplianceResult rollupComplianceResult) {
         this.vm = vm;
         this.rollupComplianceResult = rollupComplianceResult;
         this.assignments = vmAssignment;
      }

      /**
       * Gets the not localized compliance status of the virtual machine. It returns out of date if
       * in rollupComplianceResult it is set that profile mismatch is populated, the rollupCompliance
       * overallComplianceStatus otherwise.
       */
      public String getCopmlianceStatusEx() {
         if (rollupComplianceResult == null) {
            // Null here leads getLocalizedComplianceStatusEx to fall back to the "none" key.
            return null;
         }
         if (rollupComplianceResult.profileMismatch) {
            return OUT_OF_DATE_STATUS;
         }
         return rollupComplianceResult.overallComplianceStatus;
      }

      /**
       * Gets the localized string representation of the compliance status of the virtual machine.
       */
      public String getLocalizedComplianceStatusEx() {
         // The raw status is appended to the key prefix. For example, outOfDate looks up
         // "complianceStatus.outOfDate".
         String complStatusEx = getCopmlianceStatusEx();
         if (complStatusEx == null || complStatusEx.isEmpty()) {
            return PbmUtil.getLocalizedString("complianceStatus.none"); //$NON-NLS-1$
         }
         return PbmUtil.getLocalizedString("complianceStatus." + complStatusEx); //$NON-NLS-1$
      }

      /**
       * Returns localized string representation of the compliance status including the last check
       * time if it is set.
       */
      public String getLocalizedComplianceStatusLabel() {
         String localizedComplStatus = getLocalizedComplianceStatusEx();
         // The date is added only when it formats to a non-empty string. Otherwise the plain
         // localized status is returned.
         if (rollupComplianceResult != null && rollupComplianceResult.oldestCheckTime != null) {
            String formattedDate = FormatUtil
                  .getDateTimeFormatted(rollupComplianceResult.oldestCheckTime);
            if (formattedDate != null && !formattedDate.isEmpty()) {
               localizedComplStatus = PbmUtil.getLocalizedString(
                     "complianceStatusAndLastChecked.format", localizedComplStatus, formattedDate); //$NON-NLS-1$
            }
         }
         return localizedComplStatus;
      }
   }
}
