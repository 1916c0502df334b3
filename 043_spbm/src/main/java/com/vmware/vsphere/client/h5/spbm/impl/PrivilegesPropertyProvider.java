/*
 * Serves two virtual machine properties, the privileges granted on each VM's vCenter and whether
 * that vCenter supports SPBM policy permissions, with one batched query per property for a whole
 * page of VMs. The constructor registers the adapter for these properties. getProperties collects
 * the requested names, runs only the lookups it needs and builds one result item per input object.
 * Each lookup maps every VM to a per-server object, queries the distinct set of those objects once
 * and returns a list aligned by index with the input array.
 */
package com.vmware.vsphere.client.h5.spbm.impl;

import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.ServiceInstance;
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
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.commonservice.util.QueryServiceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Validate;

/**
 * Optimizes the performance of privileges query by batching it for all vms on
 * the page
 */
public class PrivilegesPropertyProvider implements PropertyProviderAdapter {

   /**
    * Property read from each vCenter root folder; its value is cast to a String array.
    */
   private static final String GRANTED_PRIVILEGES = "grantedPrivileges";

   private static final String SPBM_POLICY_PERMISSION_CAPABILITY = "capability.spbmPolicyPermissionSupported";

   private static final String VC_PRIVILEGES_PROPERTY =
         "vcGrantedPrivileges";

   private static final String IS_SPBM_POLICY_PERMISSION_SUPPORTED_PROPERTY =
         "isSpbmPolicyPermissionSupported";

   private final QueryService _queryService;

   public PrivilegesPropertyProvider(QueryServiceFactory queryServiceFactory,
         DataServiceExtensionRegistry registry) {

      // Assigned before registration, so the adapter already holds its query service when it is
      // handed to the registry.
      _queryService = queryServiceFactory.getQueryService();

      registry.registerDataAdapter(this, getProvidedTypeInfos());
   }

   /**
    * Declares one type info for VirtualMachine that lists both served properties, so the registry
    * routes only those two names to this adapter.
    */
   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo ti = new TypeInfo();
      ti.type = VirtualMachine.class.getSimpleName();
      ti.properties =
            new String[] { VC_PRIVILEGES_PROPERTY,
                           IS_SPBM_POLICY_PERMISSION_SUPPORTED_PROPERTY };
      return new TypeInfo[] { ti };
   }

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      Validate.notNull(propertyRequest);

      // The batch lookups cast each object to ManagedObjectReference; an object of any other type
      // fails with a ClassCastException.
      Object[] objects = propertyRequest.objects;

      Set<String> requestedProperties = getDistinctRequestedProperties(propertyRequest);

      ResultSet resultSet = new ResultSet();
      ResultItem[] resultItems = new ResultItem[objects.length];

      // Stays empty when the property is not requested; the loop below reads it only under the
      // same condition, so get(i) never runs on the empty list.
      List<String[]> vcPrivileges = new ArrayList<String[]>();

      if (requestedProperties.contains(VC_PRIVILEGES_PROPERTY)) {
         vcPrivileges = getPrivileges(objects);
      }

      List<Boolean> isSpbmPolicyPermissionSupported = new ArrayList<Boolean>();

      if (requestedProperties.contains(IS_SPBM_POLICY_PERMISSION_SUPPORTED_PROPERTY)) {
         isSpbmPolicyPermissionSupported =
               checkIsSpbmPolicyPermissionSupported(objects);
      }

      // Relies on both lookup lists holding one entry per object in input order, so index i pairs
      // each VM with its own values. An item carries only the properties that were requested,
      // which may be none.
      for (int i = 0; i < objects.length; i++) {
         ResultItem resultItem = new ResultItem();
         resultItem.resourceObject = objects[i];
         List<PropertyValue> propertyValues = new ArrayList<PropertyValue>();

         if (requestedProperties.contains(VC_PRIVILEGES_PROPERTY)) {
            propertyValues.add(createPropValue(VC_PRIVILEGES_PROPERTY,
                  vcPrivileges.get(i), resultItem.resourceObject));
         }

         if (requestedProperties.contains(IS_SPBM_POLICY_PERMISSION_SUPPORTED_PROPERTY)) {
            propertyValues.add(createPropValue(
                  IS_SPBM_POLICY_PERMISSION_SUPPORTED_PROPERTY,
                  isSpbmPolicyPermissionSupported.get(i),
                  resultItem.resourceObject));
         }

         resultItem.properties =
               propertyValues.toArray(new PropertyValue[] {});

         resultItems[i] = resultItem;
      }

      resultSet.items = resultItems;
      return resultSet;
   }

   /**
    * Merges the property names from every spec into a set, so a name requested twice, or in two
    * specs, is looked up once.
    */
   private Set<String> getDistinctRequestedProperties(
         PropertyRequestSpec propertyRequest) {
      Set<String> requestedProperties = new HashSet<String>();
      for (PropertySpec propSpec : propertyRequest.properties) {
         requestedProperties.addAll(Arrays.asList(propSpec.propertyNames));
      }
      return requestedProperties;
   }

   private PropertyValue createPropValue(String name, Object value,
         Object provider) {
      PropertyValue propValue = new PropertyValue();
      propValue.propertyName = name;
      propValue.value = value;
      propValue.resourceObject = provider;
      return propValue;
   }

   /**
    * Returns one privilege array per VM, in input order. For three VMs where two share server A
    * and one is on server B, vcRefs holds two root folders and one query fetches both. The result
    * has three entries, and the first two are the same array for A.
    */
   private List<String[]> getPrivileges(Object[] vms) {
      List<String[]> result = new ArrayList<String[]>(vms.length);

      Map<ManagedObjectReference, ManagedObjectReference> vmVcs =
            new HashMap<>();
      Set<ManagedObjectReference> vcRefs = new HashSet<>();

      for (Object vm : vms) {
         ManagedObjectReference vmRef = (ManagedObjectReference) vm;
         ManagedObjectReference vcRef =
               ManagedObjectUtil.getRootFolder(vmRef.getServerGuid());
         vmVcs.put(vmRef, vcRef);
         vcRefs.add(vcRef);
      }

      Map<ManagedObjectReference, Map<String, Object>> vcsPrivileges =
            QueryServiceUtil.queryPropertiesForMultipleObjects(_queryService,
                  vcRefs, new String[] { GRANTED_PRIVILEGES });

      // The second pass walks vms again rather than the map, which keeps the result order equal to
      // the input order.
      for (Object vm : vms) {
         ManagedObjectReference vcRef =
               vmVcs.get((ManagedObjectReference) vm);
         String[] vmVcPrivileges =
               (String[]) vcsPrivileges.get(vcRef).get(GRANTED_PRIVILEGES);
         result.add(vmVcPrivileges);
      }

      return result;
   }

   /**
    * Uses the same two-pass batching as getPrivileges, keyed by a ServiceInstance reference for
    * each server GUID. Yields one Boolean per VM, in input order.
    */
   private List<Boolean> checkIsSpbmPolicyPermissionSupported(Object[] vms) {

      List<Boolean> result = new ArrayList<Boolean>(vms.length);

      Map<ManagedObjectReference, ManagedObjectReference> vmServiceInstances =
            new HashMap<>();
      Set<ManagedObjectReference> serviceInstances = new HashSet<>();

      for (Object vm : vms) {
         ManagedObjectReference vmRef = (ManagedObjectReference) vm;
         // Type and value are both the ServiceInstance simple name; only the server GUID differs
         // between VMs on different servers.
         ManagedObjectReference serviceInstanceRef =
               new ManagedObjectReference(
                     ServiceInstance.class.getSimpleName(),
                     ServiceInstance.class.getSimpleName(),
                     ((ManagedObjectReference) vm).getServerGuid());
         vmServiceInstances.put(vmRef, serviceInstanceRef);
         serviceInstances.add(serviceInstanceRef);
      }

      Map<ManagedObjectReference, Map<String, Object>> capabilities =
            QueryServiceUtil.queryPropertiesForMultipleObjects(
                  _queryService,
                  serviceInstances,
                  new String[] { SPBM_POLICY_PERMISSION_CAPABILITY });

      for (Object vm : vms) {
         ManagedObjectReference serviceInstanceRef =
               vmServiceInstances.get((ManagedObjectReference) vm);
         Boolean isSpbmPolicyPermissionSupported =
               (Boolean) capabilities.get(serviceInstanceRef).get(
                     SPBM_POLICY_PERMISSION_CAPABILITY);

         result.add(isSpbmPolicyPermissionSupported);
      }

      return result;
   }
}
