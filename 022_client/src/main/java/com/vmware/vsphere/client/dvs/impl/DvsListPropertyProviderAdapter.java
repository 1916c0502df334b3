/*
 * Supplies a computed LACP version column for distributed virtual switches to the data service.
 * The constructor registers the adapter for both switch types. getProperties splits the incoming
 * references by type and expands the requested column name into two underlying property paths. It
 * then queries only the VMware-type switches and merges those results with a localized no-data
 * value for the other switches. Failures during the query or merge are returned inside the result
 * set rather than thrown.
 */
package com.vmware.vsphere.client.dvs.impl;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.networking.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dvs List Property Provider Adapter that provides LACP version data
 * for distributed virtual switches.
 */
public class DvsListPropertyProviderAdapter implements
      PropertyProviderAdapter {

   /**
    * Synthetic property name that clients request; it is never queried itself but expanded by
    * getRequestedQueryProps into the two paths below.
    */
   private static final String LACP_VERSION_LABEL = "lacpVersionColumnLabel";
   private static final String LACP_API_VERSION =
         "config[@type='VMwareDVSConfigInfo'].lacpApiVersion";
   private static final String LACP_CAPABILITY =
         "capability.featuresSupported[@type='VMwareDVSFeatureCapability']"
         + ".lacpCapability.lacpSupported";

   /**
    * Simple class names serve both as the registered type names and as the keys of the map built
    * by getSwitchesByType.
    */
   private static final String VMWARE_DVS_TYPE =
         VmwareDistributedVirtualSwitch.class.getSimpleName();
   private static final String DVS_TYPE =
         DistributedVirtualSwitch.class.getSimpleName();

   private static Log _logger = LogFactory
         .getLog(DvsListPropertyProviderAdapter.class);

   private final DataService _dataService;

   /**
    * Registers this instance for the types described by getProvidedTypeInfos, then keeps the data
    * service used for the LACP queries.
    */
   public DvsListPropertyProviderAdapter(
         DataServiceExtensionRegistry registry,
         DataService dataService) {
      registry.registerDataAdapter(this, getProvidedTypeInfos());
      this._dataService = dataService;
   }

   /**
    * Both types advertise only LACP_VERSION_LABEL, so requests for that property on either switch
    * type are routed to this adapter.
    */
   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo dvsTypeInfo = new TypeInfo();
      dvsTypeInfo.type = DVS_TYPE;

      dvsTypeInfo.properties = new String[] {
            LACP_VERSION_LABEL
      };

      TypeInfo vmwDvsTypeInfo = new TypeInfo();
      vmwDvsTypeInfo.type = VMWARE_DVS_TYPE;
      vmwDvsTypeInfo.properties = new String[] {
            LACP_VERSION_LABEL
      };
      return new TypeInfo[] {
            dvsTypeInfo, vmwDvsTypeInfo
      };
   }

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      Validate.notNull(propertyRequest);
      Object[] objects = propertyRequest.objects;
      PropertySpec[] properties = propertyRequest.properties;

      // An empty object list or property list yields null, not an empty result set.
      if (ArrayUtils.isEmpty(objects) || ArrayUtils.isEmpty(properties)) {
         return null;
      }

      /* Filter the provided objects into Distributed Virtual Switches
       * and Vmware Distributed Virtual Switches */
      Map<String, ManagedObjectReference[]> switchesByType =
            getSwitchesByType(objects);

      /* Get the requested properties */
      Set<String> reqPropSet = new HashSet<String>();
      // Gathers property names from every spec into one set, so a name repeated across specs
      // counts once; specs with null name arrays are skipped.
      for (PropertySpec propSpec : properties) {
         if (propSpec.propertyNames != null) {
            for (String propName : propSpec.propertyNames) {
               reqPropSet.add(propName);
            }
         }
      }

      String[] queryProps = getRequestedQueryProps(reqPropSet);
      ResultSet resultSet = null;
      // When LACP_VERSION_LABEL was not requested, queryProps is empty, no query runs and null is
      // returned.
      if (!ArrayUtils.isEmpty(queryProps)) {
         try {
            ResultSet dvsPropValues = null;

            ManagedObjectReference[] vmwSwitches = switchesByType
                  .get(VMWARE_DVS_TYPE);
            // getSwitchesByType always stores an array under both keys, so this lookup is
            // non-null. An empty array skips the query and leaves dvsPropValues null, so
            // createResultSet then emits only the no-data items.
            if (vmwSwitches.length > 0) {
               // Obtain the LACP version data
               QuerySpec query =
                     QueryUtil.buildQuerySpec(vmwSwitches, queryProps);
               dvsPropValues = QueryUtil.getData(_dataService, query);
            }

            resultSet = createResultSet(reqPropSet, dvsPropValues,
                  switchesByType.get(DVS_TYPE));
         } catch (Exception e) {
            // Any exception, including one from the data service query, is reported through the
            // result set's error field instead of propagating to the caller.
            resultSet = new ResultSet();
            resultSet.error = e;
         }
      }

      return resultSet;
   }

   /**
    * For example, {lacpVersionColumnLabel, name} maps to the API-version and capability paths,
    * while {name} alone maps to an empty array.
    */
   private String[] getRequestedQueryProps(Set<String> reqProps) {
      Set<String> queryProps = new HashSet<>();
      if (reqProps.contains(LACP_VERSION_LABEL)) {
         queryProps.add(LACP_API_VERSION);
         queryProps.add(LACP_CAPABILITY);
      }

      return queryProps.toArray(new String[queryProps.size()]);
   }

   private ResultSet createResultSet(
         Set<String> reqPropSet,
         ResultSet propValues,
         ManagedObjectReference[] nonVmwSwitches) {

      ResultSet resultSet = new ResultSet();
      List<ResultItem> items = new LinkedList<ResultItem>();

      // Each queried item keeps its resource object, but its raw property values are replaced by
      // the single computed label value.
      if (propValues != null && !ArrayUtils.isEmpty(propValues.items)) {
         for (int i = 0; i < propValues.items.length; i++) {
            ResultItem ri = propValues.items[i];
            ResultItem processedRes = new ResultItem();
            processedRes.resourceObject = ri.resourceObject;
            processedRes.properties = processResultSet(reqPropSet, ri);
            items.add(processedRes);
         }
      }

      // Non-VMware switches were never queried; each gets one fixed localized "noData" value under
      // the label.
      if (!ArrayUtils.isEmpty(nonVmwSwitches)) {
         for (int i = 0; i < nonVmwSwitches.length; i++) {
            ResultItem ri = new ResultItem();
            ri.resourceObject = nonVmwSwitches[i];
            ri.properties = new PropertyValue[1];
            ri.properties[0] = ResultUtil.newProperty(LACP_VERSION_LABEL,
                  Util.getLocalizedString("noData"), ri.resourceObject);

            items.add(ri);
         }
      }

      // Queried items come first, followed by the non-VMware switches in their input order.
      resultSet.items = items.toArray(new ResultItem[items.size()]);
      return resultSet;
   }

   private PropertyValue[] processResultSet(Set<String> reqProps,
         ResultItem ri) {
      ArrayList<PropertyValue> results = new ArrayList<>();

      // This method is reached only after the label was found among the requested names, so each
      // queried item ends up with exactly one property.
      if (reqProps.contains(LACP_VERSION_LABEL)) {
         processLacpVersion(ri, results);
      }

      return results.toArray(new PropertyValue[results.size()]);
   }

   private void processLacpVersion(ResultItem ri,
         ArrayList<PropertyValue> propValues) {

      // The casts expect the query to return a String for the API version and a Boolean for the
      // capability flag; Util.formatLacpVersion turns the pair into the displayed text.
      String lacpApiVersion = (String) Util.getPropertyValue(ri, LACP_API_VERSION);
      Boolean lacpCapability = (Boolean) Util.getPropertyValue(ri, LACP_CAPABILITY);
      propValues.add(ResultUtil.newProperty(LACP_VERSION_LABEL,
            Util.formatLacpVersion(lacpApiVersion, lacpCapability),
            ri.resourceObject));
   }

   private Map<String, ManagedObjectReference[]> getSwitchesByType(Object[] switches) {
      Validate.notNull(switches);
      Map<String, ManagedObjectReference[]> switchesByType = new HashMap<>();
      List<ManagedObjectReference> vmwDvsList = new LinkedList<>();
      List<ManagedObjectReference> nonVmwDvsList = new LinkedList<>();

      // Objects that are not references, and references of neither type, are dropped. The VMware
      // check runs first, so a matching reference is never also placed in the non-VMware list.
      for (int i = 0; i < switches.length; i++) {
         if (switches[i] instanceof ManagedObjectReference) {
            ManagedObjectReference dvsRef =
                  (ManagedObjectReference) switches[i];
            if (ManagedObjectUtil.isOfType(dvsRef, VMWARE_DVS_TYPE)) {
               vmwDvsList.add(dvsRef);
            } else if (ManagedObjectUtil.isOfType(dvsRef, DVS_TYPE)) {
               nonVmwDvsList.add(dvsRef);
            }
         }
      }

      // Both keys are always present, possibly with empty arrays, which the length check in
      // getProperties relies on.
      switchesByType.put(VMWARE_DVS_TYPE, vmwDvsList
            .toArray(new ManagedObjectReference[vmwDvsList.size()]));
      switchesByType.put(DVS_TYPE, nonVmwDvsList
            .toArray(new ManagedObjectReference[nonVmwDvsList.size()]));
      return switchesByType;
   }

}
