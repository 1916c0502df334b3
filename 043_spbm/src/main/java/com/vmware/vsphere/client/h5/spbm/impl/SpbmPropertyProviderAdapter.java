package com.vmware.vsphere.client.h5.spbm.impl;

import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.DerivedPropertyData;
import com.vmware.vise.data.query.DerivedPropertyInfo;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.derivedproperty.DerivedPropertyProviderAdapter;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vsphere.client.commonservice.util.QueryServiceUtil;
import com.vmware.vsphere.client.spbm.PbmServiceFactory;
import com.vmware.vsphere.client.spbm.util.PbmUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Custom adapter class used to provide visibility to the
 * Manage VM Storage Profile and Reapply actions on VM Objects based on
 * storage profile privileges.
 */
public class SpbmPropertyProviderAdapter implements DerivedPropertyProviderAdapter {
   private static final String VC_GRANTED_PRIVILEGES = "vcGrantedPrivileges";
   private static final String PROFILE_MISMATCH = "vmSpbmProfileMismatch";
   private static final String IS_SPBM_POLICY_PERMISSION_SUPPORTED = "isSpbmPolicyPermissionSupported";
   private final static String MANAGE_VM_PROFILE = "isManageVmStorageProfilesActionAvailable";
   private final static String REAPPLY_VM_PROFILE = "isReapplyActionAvailable";

   private static final String VIEW_PRIVILEGE = "StorageProfile.View";
   private static final String UPDATE_PRIVILEGE = "StorageProfile.Update";
   private static final String APPLY_PRIVILEGE = "StorageProfile.Apply";

   private final QueryService _queryService;
   private final PbmServiceFactory _pbmServiceFactory;
   private static final Log _logger = LogFactory.getLog(SpbmPropertyProviderAdapter.class);

   /**
    * Constructor registers the adapter in the property provider "registry" using the
    * "type info" that the adapter provides.
    * @param registry - data service extension registry
    * @param queryServiceFactory - query service factory
    */
   public SpbmPropertyProviderAdapter(DataServiceExtensionRegistry registry,
         QueryServiceFactory queryServiceFactory, PbmServiceFactory pbmServiceFactory) {
      _queryService = queryServiceFactory.getQueryService();
      _pbmServiceFactory = pbmServiceFactory;
      registry.registerDataAdapter(this, getProvidedTypeInfos());
   }

   /**
    * Returns metadata about the derived properties that this adapter computes.
    */
   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo ti = new TypeInfo();

      // Properties of the VM type provided by this adapter.
      ti.type = VirtualMachine.class.getSimpleName();
      // These names must match the derived property names below, or the data service will not
      // route requests for them to this adapter.
      ti.properties = new String[] {
            MANAGE_VM_PROFILE,
            REAPPLY_VM_PROFILE
      };

      /*
       * Specify all derived properties that this adapter will be responsible for computing. The
       * DataService will not directly allow user queries for properties (either directly or
       * indirectly) requested to be computed by custom adapters. The DataService will redirect the
       * request to the responsible custom adapter.
       */
      ti.derivedProperties = new DerivedPropertyInfo[] {
            newDerivedPropertyInfo(MANAGE_VM_PROFILE,
                  new String[] {VC_GRANTED_PRIVILEGES, IS_SPBM_POLICY_PERMISSION_SUPPORTED}),
            newDerivedPropertyInfo(REAPPLY_VM_PROFILE,
                  new String[] {VC_GRANTED_PRIVILEGES, IS_SPBM_POLICY_PERMISSION_SUPPORTED})
      };

      return new TypeInfo[] {ti};
   }

   /**
    * Interface method that the adapter implements.
    * @see DerivedPropertyProviderAdapter#getProperties(PropertyRequestSpec)
    */
   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      // The request is used without further null checks, including its derivedPropertyData.
      Validate.notNull(propertyRequest);

      Object[] objects = propertyRequest.objects;
      Set<String> requestedProperties = getDistinctRequestedProperties(propertyRequest);
      ResultSet resultSet = new ResultSet();
      List<ResultItem> resultItems = new ArrayList<ResultItem>();

      DerivedPropertyData derivedPropertyData = propertyRequest.derivedPropertyData;
      Map<Object, Map<String, Object>> sourcePropertyValues =
            derivedPropertyData.getSourcePropertyValuesByObject();

      // Calculate once for all VMs.
      boolean areOnDistinctVcs = areOnDistinctVcs(objects);
      // Stays null unless Reapply is requested; canReapply is reached only in that case, so it
      // never sees a null map.
      Map<ManagedObjectReference, Boolean> reapplyActionAvailability = null;
      if (requestedProperties.contains(REAPPLY_VM_PROFILE)) {
         reapplyActionAvailability = computeReapplyActionAvailability(sourcePropertyValues);
      }

      for (Object resourceObject : objects) {
         // Objects the data service supplied no source values for are left out of the result set
         // entirely.
         Map<String, Object> dsPropertyValues = sourcePropertyValues.get(resourceObject);
         if (dsPropertyValues != null) {
            ResultItem resultItem = new ResultItem();
            resultItem.resourceObject = resourceObject;
            resultItem.properties = computePropertyValues(requestedProperties, dsPropertyValues,
                  resourceObject, areOnDistinctVcs, reapplyActionAvailability);
            resultItems.add(resultItem);
         }
      }
      resultSet.items = resultItems.toArray(new ResultItem[0]);

      return resultSet;
   }

   /**
    * Collects the names of all properties requested in the property specs.
    * @param propertyRequest the DE's request to check for properties
    * @return the distinct names of all the server properties that are to be computed
    */
   private Set<String> getDistinctRequestedProperties(PropertyRequestSpec propertyRequest) {
      Set<String> requestedProperties = new HashSet<String>();
      for (PropertySpec propSpec : propertyRequest.properties) {
         // The set folds names repeated across property specs into one entry.
         requestedProperties.addAll(Arrays.asList(propSpec.propertyNames));
      }

      return requestedProperties;
   }

   private PropertyValue[] computePropertyValues(Set<String> requestedProperties,
         Map<String, Object> dsPropertyValues, Object resourceObject,
         boolean areOnDistinctVcs,
         Map<ManagedObjectReference, Boolean> reapplyActionAvailability) {

      ArrayList<PropertyValue> result = new ArrayList<PropertyValue>();
      if (requestedProperties.contains(MANAGE_VM_PROFILE)) {
         result.add(canManage(resourceObject, dsPropertyValues, areOnDistinctVcs));
      }

      if (requestedProperties.contains(REAPPLY_VM_PROFILE)) {
         result.add(canReapply(resourceObject, reapplyActionAvailability));
      }

      return result.toArray(new PropertyValue[0]);
   }

   /**
    * Checks whether the user may view storage profiles, taking into account whether the
    * current VC supports policy permissions. Sets the property value accordingly.
    * @param resourceObject the VM MangedObjectReference which caused the property retrieval.
    * @param dsPropertyValues VM related data acquired by the data service.
    * @param areOnDistinctVcs whether the requested VMs belong to more than one VC.
    * @return property how to be consumed by the data service.
    */
   private PropertyValue canManage(Object resourceObject,
         Map<String, Object> dsPropertyValues,
         boolean areOnDistinctVcs) {
      boolean canManageVmStorageProfiles = false;
      // Check privileges if VM is from single VC
      if (!areOnDistinctVcs) {
         String vcServiceGuid = ((ManagedObjectReference) resourceObject).getServerGuid();
         // A missing support flag counts as false.
         Boolean isSpbmPolicyPermissionSupported =
               BooleanUtils.isTrue((Boolean) dsPropertyValues
                     .get(IS_SPBM_POLICY_PERMISSION_SUPPORTED));
         String[] grantedVcPrivileges = (String[]) dsPropertyValues.get(VC_GRANTED_PRIVILEGES);
         canManageVmStorageProfiles =
               PbmUtil.canViewSpbmStorageProfiles(vcServiceGuid, isSpbmPolicyPermissionSupported,
                     grantedVcPrivileges, _pbmServiceFactory);
      }

      return createPropValue(MANAGE_VM_PROFILE, canManageVmStorageProfiles, resourceObject);
   }

   private PropertyValue canReapply(Object resourceObject,
         Map<ManagedObjectReference, Boolean> reapplyActionAvailability) {
      boolean isActionAvailable =
            Boolean.TRUE.equals(reapplyActionAvailability.get((ManagedObjectReference) resourceObject));
      return createPropValue(REAPPLY_VM_PROFILE, isActionAvailable, resourceObject);
   }

   private Map<ManagedObjectReference, Boolean> computeReapplyActionAvailability(
         Map<Object, Map<String, Object>> sourcePropertyValues) {

      Map<ManagedObjectReference, Boolean> result =
            new HashMap<ManagedObjectReference, Boolean>(sourcePropertyValues.size());

      // One VM lacking privileges turns the action off for the whole request, and the && stops
      // checking the rest after the first failure.
      boolean arePrivilegesGranted = true;
      for (Map.Entry<Object, Map<String, Object>> sourcePropertyValue : sourcePropertyValues.entrySet()) {
         // Action depends on privileges and on spbm mismatch property. Privileges checked in bulk here
         arePrivilegesGranted = arePrivilegesGranted && hasVcLevelReapplyPrivileges(sourcePropertyValue.getValue());
         
         // By default every vm has 'false' but for those who have correct privileges - there will be be 'real' value later on
         // This needs to be done in any case (even when there are no reapply privileges) -
         // because we need to return value for correct property (not sourceProperty)
         result.put((ManagedObjectReference) sourcePropertyValue.getKey(), false);
      }

      if (!arePrivilegesGranted) {
         return result;
      }

      // Only VMs whose privileges passed are queried; the keys come from the source-value map and
      // must be ManagedObjectReference.
      Map<ManagedObjectReference, Map<String, Object>> vmsMismatch =
            retrieveVmsMismatch(result.keySet());

      if (vmsMismatch == null) { // e.g. queryService failed
         return result;
      }
      
      for (Map.Entry<ManagedObjectReference, Map<String, Object>> entry : vmsMismatch.entrySet()) {
         
         // value should be Boolean always; a null value is treated as 'false' by canReapply
         Boolean isOutOfDate = (Boolean) entry.getValue().get(PROFILE_MISMATCH);
         // This overwrites the default false; VMs absent from the query result keep false.
         result.put(entry.getKey(), isOutOfDate);
      }

      return result;
   }
   
   private boolean hasVcLevelReapplyPrivileges(Map<String, Object> sourcePropertyValue) {
      
      Boolean isSpbmPolicyPermissionSupported =
            (Boolean)sourcePropertyValue.get(IS_SPBM_POLICY_PERMISSION_SUPPORTED); 
      String[] grantedVcPrivileges = (String[]) sourcePropertyValue.get(VC_GRANTED_PRIVILEGES);
         
      // With policy permissions supported, either the set {View, Update} or the set {View, Apply}
      // passes. Without them, only {View, Update} does, so a user holding View and Apply can
      // Reapply only when the VC supports policy permissions.
      if (BooleanUtils.isTrue(isSpbmPolicyPermissionSupported)) {
         return AuthorizationUtil.isPrivilegeGranted(new String[]{VIEW_PRIVILEGE, UPDATE_PRIVILEGE},
                     grantedVcPrivileges)
               || AuthorizationUtil.isPrivilegeGranted(new String[] {VIEW_PRIVILEGE, APPLY_PRIVILEGE},
                     grantedVcPrivileges);
      } else {
         return AuthorizationUtil.isPrivilegeGranted(new String[] {VIEW_PRIVILEGE, UPDATE_PRIVILEGE},
               grantedVcPrivileges);
      }
   }
         
   private Map<ManagedObjectReference, Map<String, Object>> retrieveVmsMismatch(
         Set<ManagedObjectReference> vms) {
      
      try {
         return QueryServiceUtil.queryPropertiesForMultipleObjects(_queryService, vms,
               new String[] {PROFILE_MISMATCH});
      } catch (Exception e) {
         _logger.error(String.format("Failed to retrieve \"%s\" property", PROFILE_MISMATCH), e);
         // Null tells the caller the query failed, and it then returns every VM as false.
         return null;
      }
   }
   
   /**
    * Helper method to create Derived Property Info for the property with the specified name and
    * source properties.
    */
   private static DerivedPropertyInfo newDerivedPropertyInfo(String propertyName,
                                                             String[] sourcePropertyNames) {
      DerivedPropertyInfo derivedPropertyInfo = new DerivedPropertyInfo();
      derivedPropertyInfo.propertyName = propertyName;
      derivedPropertyInfo.sourcePropertyNames = sourcePropertyNames;

      return derivedPropertyInfo;
   }

   /**
    * Helper method to create property value.
    */
   private PropertyValue createPropValue(String name, Object value, Object provider) {
      PropertyValue propValue = new PropertyValue();
      propValue.propertyName = name;
      propValue.value = value;
      propValue.resourceObject = provider;

      return propValue;
   }

   /**
    * VMs count as being on distinct VCs when their server GUIDs resolve to more than one root
    * folder. An empty array or a single VC gives false. Every object must be a
    * ManagedObjectReference.
    */
   private boolean areOnDistinctVcs(Object[] vms) {
      Set vmVcs = new HashSet();
      for (Object vm : vms) {
         ManagedObjectReference vmRef = (ManagedObjectReference) vm;
         vmVcs.add(ManagedObjectUtil.getRootFolder(vmRef.getServerGuid()));
      }
      return vmVcs.size() > 1;
   }
}
