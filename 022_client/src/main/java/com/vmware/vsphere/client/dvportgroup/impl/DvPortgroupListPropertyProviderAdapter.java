/*
 * Publishes three computed list labels for DistributedVirtualPortgroup objects by querying the
 * port groups' underlying properties and formatting them. getProperties collects the requested
 * label names, maps them to the property paths they depend on, and runs one query over the port
 * groups. A preprocessing pass then finds the switches of port groups that use a PvlanSpec,
 * queries those switches' PVLAN configuration, and stores it in a fresh DvPortgroupListCommonData.
 * The per-item formatting reads that shared map, so preprocessing must finish before any result
 * item is built. Each label is computed only when requested.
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
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vsphere.client.networking.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides the computed list labels (VLAN, VM count, port binding) for
 * distributed port groups.
 */
public class DvPortgroupListPropertyProviderAdapter implements
      PropertyProviderAdapter {

   /**
    * These three names are the only properties this adapter registers; each one is expanded into
    * underlying query paths by getRequestedQueryProps.
    */
   private static final String DVPG_VLAN_LABEL       = "portgroupVlanLabel";
   private static final String DVPG_VM_LENGTH_LABEL  = "vmLengthLabel";
   private static final String DVPG_PORT_BINDING_LABEL = "portBindingLabel";

   private static final String DVPG_AUTO_EXPAND = "config.autoExpand";
   private static final String DVPG_TYPE = "config.type";

   /**
    * Read as the port group's VlanSpec, which processVLAN tests against VlanIdSpec, TrunkVlanSpec
    * and PvlanSpec in that order.
    */
   private static final String DVPG_VLAN      =
         "config.defaultPortConfig[@type='VMwareDVSPortSetting'].vlan";
   private static final String DVPG_DVS         =
         "config.distributedVirtualSwitch";
   /**
    * Passed through unformatted as the value of the VM count label.
    */
   private static final String DVPG_VM_LENGTH =
         "vm._length";
   /**
    * Queried on switches rather than port groups; it yields the PvlanMapEntry array that
    * buildPvlanMap indexes.
    */
   private static final String DVS_PVLAN_CONFIG       =
         "config[@type='VMwareDVSConfigInfo'].pvlanConfig";

   private static Log _logger =
      LogFactory.getLog(DvPortgroupListPropertyProviderAdapter.class);

   private final DataService _dataService;

   public DvPortgroupListPropertyProviderAdapter(
         DataServiceExtensionRegistry registry,
         DataService dataService) {
      // Registration happens during construction, so creating an instance is enough to make the
      // adapter serve these labels.
      registry.registerDataAdapter(this, getProvidedTypeInfos());
      _dataService = dataService;
   }

   /**
    * Register as provider for the specified type/method.
    */
   private TypeInfo[] getProvidedTypeInfos() {
      // A single TypeInfo is registered, keyed by the simple class name of
      // DistributedVirtualPortgroup.
      TypeInfo typeInfos = new TypeInfo();
      typeInfos.type = DistributedVirtualPortgroup.class.getSimpleName();
      typeInfos.properties =
         new String[] { DVPG_VLAN_LABEL, DVPG_VM_LENGTH_LABEL, DVPG_PORT_BINDING_LABEL };
      return new TypeInfo[] { typeInfos };
   }

   /**
    * Computes the requested labels for the given port groups.
    * Returns null if no objects or properties are requested; query failures
    * are reported through {@link ResultSet#error}.
    */
   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      Validate.notNull(propertyRequest);

      Object[] objects = propertyRequest.objects;

      PropertySpec[] properties = propertyRequest.properties;
      // Empty or null objects or properties give null, not an empty ResultSet.
      if (ArrayUtils.isEmpty(objects) || ArrayUtils.isEmpty(properties)) {
         return null;
      }

      // Collect all of the names from the property spec
      Set<String> reqPropSet = new HashSet<String>();
      for (PropertySpec propSpec : properties) {
         if (propSpec.propertyNames == null) {
            continue;
         }
         for (String propName : propSpec.propertyNames) {
            reqPropSet.add(propName);
         }
      }

      // If no requested name is one of the three labels, queryProps is empty, no query runs, and
      // null is returned as well.
      String[] queryProps = getRequestedQueryProps(reqPropSet);
      ResultSet resultSet = null;
      if (!ArrayUtils.isEmpty(queryProps)) {
         try {
            // Build the query spec and get the properties from the UFDM
            QuerySpec query = QueryUtil.buildQuerySpec(objects, queryProps);
            ResultSet pgPropValues =
                  QueryUtil.getData(_dataService, query);
            // A new holder is created on every call, so PVLAN data is never shared across
            // requests.
            DvPortgroupListCommonData commonData = new DvPortgroupListCommonData();
            // This must run before getResultSet, because processVLAN reads the PVLAN map that this
            // step fills.
            preprocessPropValues(reqPropSet, pgPropValues, commonData);
            resultSet = getResultSet(reqPropSet, pgPropValues, commonData);
         } catch (Exception e) {
            resultSet = new ResultSet();
            resultSet.error = e;
         }
      }
      return resultSet;
   }

   private ResultSet getResultSet(Set<String> reqProps, ResultSet propValues,
                                  DvPortgroupListCommonData commonData) {
      ResultSet resultSet = new ResultSet();
      if (propValues == null) {
         return resultSet;
      }
      // The error from the underlying query is copied through, so a query that reports an error
      // alongside items still surfaces that error.
      resultSet.error = propValues.error;
      if (ArrayUtils.isEmpty(propValues.items)) {
         return resultSet;
      }

      // One output item is built per queried item, in the same order and with the same
      // resourceObject. Only the label values differ.
      ResultItem[] items = new ResultItem[propValues.items.length];
      for (int i = 0; i < propValues.items.length; i++) {
         ResultItem ri = propValues.items[i];
         ResultItem resItem = new ResultItem();
         resItem.resourceObject = ri.resourceObject;
         resItem.properties = processResultSet(reqProps, ri, commonData);
         items[i] = resItem;
      }

      resultSet.items = items;
      return resultSet;
   }

   private void preprocessPropValues(Set<String> reqProps, ResultSet propValues,
                                     DvPortgroupListCommonData commonData) {
      // Any null input leaves commonData empty, and VLAN labels then fall back to the no-data text
      // for PVLAN port groups.
      if (propValues == null || propValues.items == null || reqProps == null
            || commonData == null) {
         return;
      }
      Set<ManagedObjectReference> dvsSet = new HashSet<ManagedObjectReference>();
      for (int i = 0; i < propValues.items.length; i++) {
         ResultItem ri = propValues.items[i];
         // Only the VLAN label needs PVLAN data, so switches are collected only when it is
         // requested.
         if (reqProps.contains(DVPG_VLAN_LABEL)) {
            VlanSpec vlanSpec = Util.getPropertyValue(ri, DVPG_VLAN);
            // Only PVLAN port groups need a switch lookup. The set removes repeats, so ten PVLAN
            // port groups on one switch lead to that switch being queried once.
            if (vlanSpec instanceof PvlanSpec) {
               ManagedObjectReference dvsRef =
                     Util.getPropertyValue(ri, DVPG_DVS);
               if (dvsRef != null) {
                  dvsSet.add(dvsRef);
               }
            }
         }
      }

      // The second query is skipped entirely when no requested port group uses a PvlanSpec.
      if (dvsSet.size() > 0) {
         QuerySpec query;
         try {
            query = QueryUtil.buildQuerySpec(dvsSet.toArray(),
                  new String[] {DVS_PVLAN_CONFIG});
            ResultSet dvsPropValues =
                  QueryUtil.getData(_dataService, query);
            buildPvlanMap(dvsPropValues, commonData);
         } catch (Exception e) {
            _logger.error("Failed retrieving PVLAN data: " + e.getLocalizedMessage());
         }
      }
   }

   private void buildPvlanMap(ResultSet dvsPropValues,
                              DvPortgroupListCommonData commonData) {
      if (dvsPropValues == null || dvsPropValues.items == null
            || commonData == null) {
         return;
      }

      for (int i = 0; i < dvsPropValues.items.length; i++) {
         ResultItem ri = dvsPropValues.items[i];
         PvlanMapEntry[] pvlanMapEntries = Util.getPropertyValue(ri, DVS_PVLAN_CONFIG);
         // Switches without PVLAN entries, or whose resource object is not a
         // ManagedObjectReference, are left out of the map.
         if (ArrayUtils.isEmpty(pvlanMapEntries) || !(ri.resourceObject
               instanceof ManagedObjectReference)) {
            continue;
         }

         ManagedObjectReference dvsRef = (ManagedObjectReference)ri.resourceObject;
         // Get-or-create, so a switch that appears in more than one result item has its entries
         // merged into one map.
         Map<Integer, PvlanMapEntry> pvlanMap = commonData.dvsPvlanMap.get(dvsRef);
         if (pvlanMap == null) {
            pvlanMap = new HashMap<Integer, PvlanMapEntry>();
            commonData.dvsPvlanMap.put(dvsRef, pvlanMap);
         }

         for (PvlanMapEntry pvlanEntry : pvlanMapEntries) {
            // Entries are keyed by secondaryVlanId, and a later entry with the same secondary id
            // overwrites an earlier one. processVLAN looks up a port group's pvlanId against this
            // key.
            pvlanMap.put(pvlanEntry.secondaryVlanId, pvlanEntry);
         }
      }
   }

   private String[] getRequestedQueryProps(Set<String> reqProps) {
      Set<String> queryProps = new HashSet<String>();

      // The VLAN label also needs the switch reference, because the PVLAN lookup is keyed by
      // switch.
      if (reqProps.contains(DVPG_VLAN_LABEL)) {
         queryProps.add(DVPG_VLAN);
         queryProps.add(DVPG_DVS);
      }

      if (reqProps.contains(DVPG_VM_LENGTH_LABEL)) {
         queryProps.add(DVPG_VM_LENGTH);
      }

      // The port binding text is derived from both the binding type and the auto-expand flag.
      if (reqProps.contains(DVPG_PORT_BINDING_LABEL)) {
         queryProps.add(DVPG_TYPE);
         queryProps.add(DVPG_AUTO_EXPAND);
      }
      // Using a set means shared paths are queried once. The array order is unspecified, which
      // does not matter because values are read by path name.
      return queryProps.toArray(new String[queryProps.size()]);
   }

   /**
    * Processes the UFDM's query result item into property values and returns them.
    * @param reqProps The requested property names
    * @param ri The UFDM Result Item
    * @param commonData Data shared across all result items
    * @return Returns the processed property values
    */
   private PropertyValue[] processResultSet(Set<String> reqProps, ResultItem ri,
                                            DvPortgroupListCommonData commonData) {
      ArrayList<PropertyValue> results = new ArrayList<PropertyValue>();

      // Labels are always appended in the order port binding, VLAN, VM count, whatever order they
      // were requested in.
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
    * Formats the port binding label
    * @param ri The UFDM Result Item
    * @param propValues The collection of results. The output reference.
    */
   private void processPortBinding(ResultItem ri,
                                   ArrayList<PropertyValue> propValues) {
      // Both values are handed to formatPortGroupType as read, including when the query returned
      // nothing for them.
      String portBinding = Util.getPropertyValue(ri, DVPG_TYPE);
      Boolean autoExpand = Util.getPropertyValue(ri, DVPG_AUTO_EXPAND);
      String portBindingText =
            Util.formatPortGroupType(portBinding, autoExpand);
      propValues.add(ResultUtil.newProperty(DVPG_PORT_BINDING_LABEL,
            portBindingText, ri.resourceObject));
   }

   /**
    * Parse VLAN spec
    * @param ri The UFDM Result Item
    * @param propValues The collection of results. The output reference.
    */
   private void processVLAN(ResultItem ri, ArrayList<PropertyValue> propValues,
                            DvPortgroupListCommonData commonData) {
      VlanSpec vlanSpec = Util.getPropertyValue(ri, DVPG_VLAN);
      ManagedObjectReference dvsRef = Util.getPropertyValue(ri, DVPG_DVS);

      // The no-data text remains when the spec is absent or of another type, when commonData is
      // null, or when the switch has no PVLAN map.
      String vlanSpecText = Util.getLocalizedString("noData");
      if (vlanSpec instanceof VlanIdSpec) {
         VlanIdSpec vlanIdSpec = (VlanIdSpec) vlanSpec;
         // An access VLAN shows its single id through the access format string.
         vlanSpecText = String.format(
               Util.getLocalizedString("dvPortGroup.list.vlan.access"),
               vlanIdSpec.vlanId);
      } else if (vlanSpec instanceof TrunkVlanSpec) {
         TrunkVlanSpec vlanTrunkSpec = (TrunkVlanSpec) vlanSpec;
         // A trunk shows its list of VLAN id ranges, formatted by formatVlanTrunkRange, inside the
         // trunk format string.
         vlanSpecText = String.format(
               Util.getLocalizedString("dvPortGroup.list.vlan.trunk"),
               Util.formatVlanTrunkRange(vlanTrunkSpec.vlanId));
      } else if (vlanSpec instanceof PvlanSpec && commonData != null) {
         // The switch reference read from this same item selects the map filled during
         // preprocessing.
         Map<Integer, PvlanMapEntry> pvlanMap = commonData.dvsPvlanMap.get(dvsRef);
         if (pvlanMap != null) {
            PvlanSpec pvlanSpec = (PvlanSpec) vlanSpec;
            // The port group's pvlanId is looked up among the switch's secondary VLAN ids, and the
            // matching entry is formatted with the PVLAN format string.
            PvlanMapEntry pvlanEntry = pvlanMap.get(pvlanSpec.pvlanId);
            vlanSpecText = Util.formatPvlanEntry(pvlanEntry,
                  Util.getLocalizedString("dvPortGroup.list.pvlan.format"));
         }
      }
      propValues.add(ResultUtil.newProperty(DVPG_VLAN_LABEL, vlanSpecText,
            ri.resourceObject));
   }

   /**
    * Parses the VM Length property.
    * @param ri The UFDM Result Item
    * @param propValues The collection of results. The output reference.
    */
   private void processVMLength(ResultItem ri,
                                ArrayList<PropertyValue> propValues) {
      // Unlike the other labels, no text formatting is applied, so the value type is whatever the
      // query returned for vm._length.
      propValues.add(ResultUtil.newProperty(DVPG_VM_LENGTH_LABEL,
            Util.getPropertyValue(ri, DVPG_VM_LENGTH),
            ri.resourceObject));
   }
}
