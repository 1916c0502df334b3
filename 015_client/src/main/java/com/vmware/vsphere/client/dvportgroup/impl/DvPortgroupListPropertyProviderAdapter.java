/*
 * Supplies three computed display properties for distributed portgroups to the data service: a
 * VLAN label, a VM count and a port binding label. A request is first mapped to the underlying
 * portgroup properties it needs, and those are fetched for all objects in one query. A
 * preprocessing pass collects the switches of portgroups that use private VLANs and loads their
 * PVLAN maps into shared per-request data. Each result item is then rebuilt to hold only the
 * requested computed properties, in a fixed order. An exception from the main query or processing
 * becomes the error of the returned result set.
 */
package com.vmware.vsphere.client.dvportgroup.impl;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanMapEntry;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.TrunkVlanSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VlanIdSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VlanSpec;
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
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vsphere.client.networking.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DvPortgroupListPropertyProviderAdapter implements PropertyProviderAdapter {

   /**
    * Names of the computed properties clients request; they are registered in the type info and
    * used as the names of the returned values.
    */
   private static final String DVPG_VLAN_LABEL = "portgroupVlanLabel";
   private static final String DVPG_VM_LENGTH_LABEL = "vmLengthLabel";
   private static final String DVPG_PORT_BINDING_LABEL = "portBindingLabel";

   /**
    * Paths of the portgroup properties fetched to compute the labels; the VLAN path is filtered to
    * the VMwareDVSPortSetting type of the default port config.
    */
   private static final String DVPG_AUTO_EXPAND = "config.autoExpand";
   private static final String DVPG_TYPE = "config.type";
   private static final String DVPG_VLAN = "config.defaultPortConfig[@type='VMwareDVSPortSetting'].vlan";
   private static final String DVPG_DVS = "config.distributedVirtualSwitch";
   private static final String DVPG_VM_LENGTH = "vm._length";

   /**
    * Queried on switches rather than portgroups, to read their PVLAN map entries.
    */
   private static final String DVS_PVLAN_CONFIG = "config[@type='VMwareDVSConfigInfo'].pvlanConfig";

   private static Log _logger = LogFactory.getLog(DvPortgroupListPropertyProviderAdapter.class);

   /**
    * Registers this adapter with the registry for the portgroup type and its three computed
    * properties.
    */
   public DvPortgroupListPropertyProviderAdapter(DataServiceExtensionRegistry registry,
         DataService dataService) {
      registry.registerDataAdapter(this, getProvidedTypeInfos());
      _dataService = dataService;
   }

   private final DataService _dataService;

   /**
    * Declares a single type, the simple class name of DistributedVirtualPortgroup, with the three
    * label properties.
    */
   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo ti = new TypeInfo();
      ti.type = DistributedVirtualPortgroup.class.getSimpleName();
      ti.properties = new String[] { DVPG_VLAN_LABEL, DVPG_VM_LENGTH_LABEL, DVPG_PORT_BINDING_LABEL };
      TypeInfo[] tis = new TypeInfo[] { ti };
      return tis;
   }

   /**
    * Returns null when there are no objects or no property specs, or when none of the requested
    * names is one of the three labels; unknown names are ignored. Names from all property specs
    * are merged into one set, so a name requested twice is handled once.
    */
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      ValidationUtil.paramsNotNull(propertyRequest);

      Object[] objects = propertyRequest.objects;
      PropertySpec[] properties = propertyRequest.properties;

      if (ArrayUtil.isNullOrEmpty(objects) || ArrayUtil.isNullOrEmpty(properties)) {
         return null;
      }

      Set<String> reqPropSet = new HashSet<String>();
      for (PropertySpec propSpec : properties) {
         if (propSpec.propertyNames != null) {
            for (String propName : propSpec.propertyNames) {
               reqPropSet.add(propName);
            }
         }
      }

      ResultSet resultSet = null;
      String[] queryProps = getRequestedQueryProps(reqPropSet);
      if (ArrayUtil.isNullOrEmpty(queryProps)) {
         // Client does not request any query specific props.
         return resultSet;
      }
      try {
         // One query fetches every needed portgroup property for all objects; for example, asking
         // only for vmLengthLabel fetches vm._length alone.
         QuerySpec query = QueryUtil.buildQuerySpec(objects, queryProps);
         ResultSet pgPropValues = QueryUtil.getData(_dataService, query);

         // Lives only for this request and carries the switch PVLAN maps from preprocessing to the
         // per-item VLAN formatting.
         DvPortgroupListCommonData commonData = new DvPortgroupListCommonData();
         // execute preprocessing logic to get all the metadata from the result set
         preprocessPropValues(reqPropSet, pgPropValues, commonData);

         // post process the result set transform into desired result set
         resultSet = getResultSet(reqPropSet, pgPropValues, commonData);

      } catch (Exception e) {
         // Exceptions from the main query or the processing are returned as the result set's error
         // rather than thrown; a failed PVLAN lookup is handled separately inside preprocessing
         // and only logged.
         resultSet = new ResultSet();
         resultSet.error = e;
      }

      return resultSet;
   }

   /**
    * Copies the query error through and builds one output item per input item, in the same order
    * and with the same resource object, whose properties are replaced by the computed labels. A
    * null input gives an empty result set; an input without items gives one carrying only the
    * error.
    */
   private ResultSet getResultSet(Set<String> reqProps, ResultSet propValues,
         DvPortgroupListCommonData commonData) {
      ResultSet resultSet = new ResultSet();
      if (propValues == null) {
         return resultSet;
      }

      resultSet.error = propValues.error;

      if (ArrayUtil.isNullOrEmpty(propValues.items)) {
         return resultSet;
      }

      ResultItem ri;
      ResultItem resItem;

      ResultItem[] items = new ResultItem[propValues.items.length];
      for (int i = 0; i < propValues.items.length; i++) {
         ri = propValues.items[i];

         resItem = new ResultItem();
         resItem.resourceObject = ri.resourceObject;
         resItem.properties = processResultSet(reqProps, ri, commonData);

         items[i] = resItem;
      }

      resultSet.items = items;

      return resultSet;
   }

   // creates composite results used while processing the result item
   private void preprocessPropValues(Set<String> reqProps, ResultSet propValues,
         DvPortgroupListCommonData commonData) {
      if ((propValues == null) || (propValues.items == null) || (reqProps == null)
            || (commonData == null)) {
         return;
      }

      Set<ManagedObjectReference> dvsSet = new HashSet<ManagedObjectReference>();
      for (int i = 0; i < propValues.items.length; i++) {
         ResultItem ri = propValues.items[i];

         if (reqProps.contains(DVPG_VLAN_LABEL)) {
            VlanSpec vlanSpec = (VlanSpec) Util.getPropertyValue(ri, DVPG_VLAN);
            if (vlanSpec instanceof PvlanSpec) {
               ManagedObjectReference dvsRef = (ManagedObjectReference) Util.getPropertyValue(ri,
                     DVPG_DVS);
               if (dvsRef != null) {
                  dvsSet.add(dvsRef);
               }
            }
         }
      }

      // Skipped when no portgroup uses a PVLAN. A failed switch query is logged and leaves the map
      // empty, so those portgroups keep the no-data label.
      if (dvsSet.size() > 0) {
         try {
            QuerySpec query = QueryUtil
                  .buildQuerySpec(dvsSet.toArray(), new String[] { DVS_PVLAN_CONFIG });
            ResultSet dvsPropValues = QueryUtil.getData(_dataService, query);

            buildPvlanMap(dvsPropValues, commonData);
         } catch (Exception e) {
            _logger.error("Failed retrieving PVLAN data: " + e.getLocalizedMessage());
         }
      }
   }

   /**
    * Indexes each switch's PVLAN entries by secondary VLAN ID under the switch reference; a later
    * entry with the same secondary ID replaces an earlier one. Items without entries, or whose
    * resource object is not a reference, are skipped.
    */
   private void buildPvlanMap(ResultSet dvsPropValues,
         DvPortgroupListCommonData commonData) {
      if ((dvsPropValues == null) || (dvsPropValues.items == null) || (commonData == null)) {
         return;
      }

      for (int i = 0; i < dvsPropValues.items.length; i++) {
         ResultItem ri = dvsPropValues.items[i];

         PvlanMapEntry[] pvlanMapEntries = (PvlanMapEntry[]) Util.getPropertyValue(ri,
               DVS_PVLAN_CONFIG);

         if (!ArrayUtil.isNullOrEmpty(pvlanMapEntries)
               && ri.resourceObject instanceof ManagedObjectReference) {
            ManagedObjectReference dvsRef = (ManagedObjectReference) ri.resourceObject;

            Map<Integer, PvlanMapEntry> pvlanMap = commonData.dvsPvlanMap.get(dvsRef);
            if (pvlanMap == null) {
               pvlanMap = new HashMap<Integer, PvlanMapEntry>();
               commonData.dvsPvlanMap.put(dvsRef, pvlanMap);
            }

            for (PvlanMapEntry pvlanEntry : pvlanMapEntries) {
               pvlanMap.put(pvlanEntry.secondaryVlanId, pvlanEntry);
            }
         }
      }
   }

   /**
    * Maps each requested label to the portgroup properties it is computed from: the VLAN label
    * needs the VLAN spec and the switch, the binding label needs type and autoExpand. The set
    * avoids duplicate paths, and labels not requested add nothing.
    */
   private String[] getRequestedQueryProps(Set<String> reqProps) {
      Set<String> queryProps = new HashSet<String>();

      if (reqProps.contains(DVPG_VLAN_LABEL)) {
         queryProps.add(DVPG_VLAN);
         queryProps.add(DVPG_DVS);
      }

      if (reqProps.contains(DVPG_VM_LENGTH_LABEL)) {
         queryProps.add(DVPG_VM_LENGTH);
      }

      if (reqProps.contains(DVPG_PORT_BINDING_LABEL)) {
         queryProps.add(DVPG_TYPE);
         queryProps.add(DVPG_AUTO_EXPAND);
      }

      return queryProps.toArray(new String[queryProps.size()]);
   }

   /**
    * Appends port binding, then VLAN, then VM count, each only if requested, so the output order
    * is fixed whatever the request order.
    */
   private PropertyValue[] processResultSet(Set<String> reqProps, ResultItem ri,
         DvPortgroupListCommonData commonData) {
      ArrayList<PropertyValue> results = new ArrayList<PropertyValue>();

      if (reqProps.contains(DVPG_PORT_BINDING_LABEL)) {
         processPortBinding(ri, results);
      }

      if (reqProps.contains(DVPG_VLAN_LABEL)) {
         processVLAN(ri, results, commonData);
      }

      if (reqProps.contains(DVPG_VM_LENGTH_LABEL)) {
         processVMLength(ri, results);
      }

      return results.toArray(new PropertyValue[results.size()]);
   }

   /**
    * Combines the type and autoExpand values into one label through the shared formatter.
    */
   private void processPortBinding(ResultItem ri, ArrayList<PropertyValue> propValues) {
      String portBinding = (String) Util.getPropertyValue(ri, DVPG_TYPE);
      Boolean autoExpand = (Boolean) Util.getPropertyValue(ri, DVPG_AUTO_EXPAND);
      propValues.add(ResultUtil.newProperty(DVPG_PORT_BINDING_LABEL,
            Util.formatPortGroupType(portBinding, autoExpand), ri.resourceObject));

   }

   /**
    * Starts from the localized no-data text, which stays when the VLAN spec is missing or of
    * another type, or when its switch has no PVLAN map. Access specs show their single ID and
    * trunk specs a formatted range list.
    */
   private void processVLAN(ResultItem ri, ArrayList<PropertyValue> propValues,
         DvPortgroupListCommonData commonData) {
      VlanSpec vlanSpec = (VlanSpec) Util.getPropertyValue(ri, DVPG_VLAN);
      ManagedObjectReference dvsRef = (ManagedObjectReference) Util.getPropertyValue(ri, DVPG_DVS);

      String vlanLabel = Util.getLocalizedString("noData");
      if (vlanSpec instanceof VlanIdSpec) {
         VlanIdSpec vlanIdSpec = (VlanIdSpec) vlanSpec;
         vlanLabel = String.format(Util.getLocalizedString("dvPortGroup.list.vlan.access"),
               vlanIdSpec.vlanId);
      }
      else if (vlanSpec instanceof TrunkVlanSpec) {
         TrunkVlanSpec vlanTrunkSpec = (TrunkVlanSpec) vlanSpec;
         vlanLabel = String.format(Util.getLocalizedString("dvPortGroup.list.vlan.trunk"),
               Util.formatVlanTrunkRange(vlanTrunkSpec.vlanId));
      }
      else if (vlanSpec instanceof PvlanSpec && commonData != null) {
         Map<Integer, PvlanMapEntry> pvlanMap = commonData.dvsPvlanMap.get(dvsRef);
         if (pvlanMap != null) {
            PvlanSpec pvlanSpec = (PvlanSpec) vlanSpec;
            // The map is keyed by secondary VLAN ID, so the portgroup's pvlanId is matched against
            // those keys.
            PvlanMapEntry pvlanEntry = pvlanMap.get(pvlanSpec.pvlanId);
            vlanLabel = Util.formatPvlanEntry(pvlanEntry,
                  Util.getLocalizedString("dvPortGroup.list.pvlan.format"));
         }
      }

      propValues.add(ResultUtil.newProperty(DVPG_VLAN_LABEL, vlanLabel, ri.resourceObject));
   }

   /**
    * Passes the raw vm._length value through unchanged under the label name.
    */
   private void processVMLength(ResultItem ri, ArrayList<PropertyValue> propValues) {
      propValues.add(ResultUtil.newProperty(DVPG_VM_LENGTH_LABEL,
            Util.getPropertyValue(ri, DVPG_VM_LENGTH), ri.resourceObject));
   }
}
