/*
 * Serves a computed LACP version label for distributed virtual switches through the data service.
 * getProperties sorts the requested objects into VMware and generic switch references and gathers
 * the requested property names. If the label is among them, it queries the LACP API version and
 * LACP capability for the VMware switches only. It then turns each result into one label property
 * and gives every other switch a localized "noData" label. The adapter registers itself in the
 * constructor and keeps the data service for these queries.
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
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.util.ArrayUtil;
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
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Data service adapter for DVS List
 */
public class DvsListPropertyProviderAdapter implements PropertyProviderAdapter {

   /**
    * Name of the derived property this adapter serves; it is built from the two query paths below
    * rather than read directly.
    */
   private static final String LACP_VERSION_LABEL = 
         "lacpVersionColumnLabel";
   
   /**
    * Typed property paths that are fetched only for VMware switches, as the inputs that
    * getRequestedQueryProps adds for the label.
    */
   private static final String LACP_API_VERSION = 
         "config[@type='VMwareDVSConfigInfo'].lacpApiVersion";

   private static final String LACP_CAPABILITY = 
         "capability.featuresSupported[@type='VMwareDVSFeatureCapability']"
         + ".lacpCapability.lacpSupported";
   
   /**
    * Simple class names serve as the registered type names, as the arguments to isOfType and as
    * the keys of the map built by getSwitchesByType.
    */
   private static final String VMWARE_DVS_TYPE = 
         VmwareDistributedVirtualSwitch.class.getSimpleName();
   
   private static final String DVS_TYPE = 
         DistributedVirtualSwitch.class.getSimpleName();
   
   private static Log _logger = 
         LogFactory.getLog(DvsListPropertyProviderAdapter.class);

   private final DataService _dataService;

   public DvsListPropertyProviderAdapter(
         DataServiceExtensionRegistry registry,
         DataService dataService) {
      registry.registerDataAdapter(this, getProvidedTypeInfos());
      _dataService = dataService;
   }

   /**
    * Both switch types declare the label, so a request for it on either type reaches
    * getProperties.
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

      // With nothing to look up, null is returned rather than an empty ResultSet.
      if (ArrayUtil.isNullOrEmpty(objects) || 
         ArrayUtil.isNullOrEmpty(properties)) {
         return null;
      }

      // The map always holds both keys, possibly with empty arrays, so the lookup and length check
      // below need no null guard.
      Map<String, ManagedObjectReference[]> switchesByType = 
            getSwitchesByType(objects);

      // Names from every spec are merged into one set, so duplicates collapse, and specs with null
      // name arrays add nothing.
      Set<String> reqPropSet = new HashSet<String>();
      for (PropertySpec propSpec : properties) {
         if (propSpec.propertyNames == null) {
            continue;
         }

         for (String propName : propSpec.propertyNames) {
            reqPropSet.add(propName);
         }
      }

      // An empty array here means the label was not requested, so no query runs and null is
      // returned.
      String[] queryProps = getRequestedQueryProps(reqPropSet);

      ResultSet resultSet = null;
      if (!ArrayUtil.isNullOrEmpty(queryProps)) {
         try {
            ResultSet dvsPropValues = null;

            ManagedObjectReference[] vmwSwitches = 
                  switchesByType.get(VMWARE_DVS_TYPE);

            // With no VMware switches, dvsPropValues stays null and the result holds only the
            // "noData" items for generic switches.
            if (vmwSwitches.length > 0) {
               QuerySpec query = 
                     QueryUtil.buildQuerySpec(vmwSwitches, queryProps);

               dvsPropValues = QueryUtil.getData(_dataService, query);
            }

            resultSet = createResultSet(
                  reqPropSet, dvsPropValues, switchesByType.get(DVS_TYPE));
         } catch (Exception e) {
            resultSet = new ResultSet();
            resultSet.error = e;
         }
      }

      return resultSet;
   }

   private String[] getRequestedQueryProps(Set<String> reqProps) {
      Set<String> queryProps = new HashSet<String>();
      if (reqProps.contains(LACP_VERSION_LABEL)) {
         queryProps.add(LACP_API_VERSION);
         queryProps.add(LACP_CAPABILITY);
      }

      return queryProps.toArray(new String[queryProps.size()]);
   }

   /**
    * Items from the VMware query come first, followed by the generic switches, in input order.
    */
   private ResultSet createResultSet(Set<String> reqPropSet,
         ResultSet propValues, ManagedObjectReference[] nonVmwSwitches) {

      ResultSet resultSet = new ResultSet();
      List<ResultItem> items = new LinkedList<ResultItem>();

      if (propValues != null && 
          !ArrayUtil.isNullOrEmpty(propValues.items)) {
         // Each queried item gets one output item with the same resourceObject, and the raw query
         // properties are replaced by the derived ones.
         for (int index = 0; index < propValues.items.length; index++) {

            ResultItem ri = propValues.items[index];

            ResultItem processedRes = new ResultItem();
            processedRes.resourceObject = ri.resourceObject;
            processedRes.properties = processResultSet(reqPropSet, ri);

            items.add(processedRes);
         }
      }

      if (!ArrayUtil.isNullOrEmpty(nonVmwSwitches)) {
         for (int index = 0; index < nonVmwSwitches.length; index++) {
            ResultItem ri = new ResultItem();
            ri.resourceObject = nonVmwSwitches[index];
            // Generic switches have no LACP data to query, so their single property is the
            // localized placeholder.
            ri.properties = new PropertyValue[1];

            ri.properties[0] = ResultUtil.newProperty(LACP_VERSION_LABEL,
                  Util.getLocalizedString("noData"), ri.resourceObject);

            items.add(ri);
         }
      }

      resultSet.items = items.toArray(new ResultItem[items.size()]);
      return resultSet;
   }

   /**
    * Only derived properties are produced, so if the label was not requested the array is empty.
    */
   private PropertyValue[] processResultSet(Set<String> reqProps, ResultItem ri) {
      ArrayList<PropertyValue> results = new ArrayList<PropertyValue>();
      if (reqProps.contains(LACP_VERSION_LABEL)) {
         processLacpVersion(ri, results);
      }

      return results.toArray(new PropertyValue[results.size()]);
   }

   private void processLacpVersion(ResultItem ri,
         ArrayList<PropertyValue> propValues) {
      // Both raw values are cast to their expected types and passed to Util.formatLacpVersion,
      // which builds the label text.
      String lacpApiVersion = 
            (String) Util.getPropertyValue(ri, LACP_API_VERSION);
      Boolean lacpCapability = 
            (Boolean) Util.getPropertyValue(ri, LACP_CAPABILITY);

      propValues.add(ResultUtil.newProperty(LACP_VERSION_LABEL, 
            Util.formatLacpVersion(lacpApiVersion, lacpCapability),
            ri.resourceObject));
   }

   private Map<String, ManagedObjectReference[]> getSwitchesByType(
         Object[] switches) {
      // Throws IllegalArgumentException on null; getProperties has already checked the array is
      // not empty.
      Validate.notNull(switches);

      Map<String, ManagedObjectReference[]> switchesByType = 
            new HashMap<String, ManagedObjectReference[]>();

      List<ManagedObjectReference> vmwDvsList = 
            new LinkedList<ManagedObjectReference>();

      List<ManagedObjectReference> nonVmwDvsList = 
            new LinkedList<ManagedObjectReference>();

      for (int index = 0; index < switches.length; index++) {
         // Entries that are not managed object references are skipped, so they get no result item.
         if (!(switches[index] instanceof ManagedObjectReference)) {
            continue;
         }

         ManagedObjectReference dvsRef = 
               (ManagedObjectReference) switches[index];

         // The VMware type is tested first, so a reference matching it lands only in the VMware
         // list. References that match neither type are dropped.
         if (ManagedObjectUtil.isOfType(dvsRef, VMWARE_DVS_TYPE)) {
            vmwDvsList.add(dvsRef);
         } else if (ManagedObjectUtil.isOfType(dvsRef, DVS_TYPE)) {
            nonVmwDvsList.add(dvsRef);
         }
      }

      // For example, the input [vmw1, dvs1, "x"] yields a VMware entry of [vmw1] and a generic
      // entry of [dvs1].
      switchesByType.put(VMWARE_DVS_TYPE, vmwDvsList.toArray(
            new ManagedObjectReference[vmwDvsList.size()]));

      switchesByType.put(DVS_TYPE, nonVmwDvsList.toArray(
            new ManagedObjectReference[nonVmwDvsList.size()]));

      return switchesByType;
   }
}
