/*
 * Derived-property adapter that computes three display labels for distributed portgroup lists: a
 * VLAN label, the VM count as text, and a port binding label. The constructor registers the
 * adapter with type info that names each derived property and the source properties it needs. At
 * query time getProperties reads the source values per object from the request's derived property
 * data. It computes only the labels that were asked for and returns one result item for each
 * object that has source values. Labels come from localized strings, with the "na" string when the
 * data is missing or the case is not handled.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.impl;

import com.vmware.vim.binding.vim.NumericRange;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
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
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Derived properties support for dv portgroups.
 */
public class DvPortgroupListDerivedPropertyProviderAdapter implements DerivedPropertyProviderAdapter {

   /**
    * Derived property names that callers request; each must also appear in the type info built
    * below.
    */
   private final static String DVPG_VLAN_LABEL = "portgroupVlanLabelDerived";
   private final static String DVPG_VM_LENGTH_LABEL = "vmLengthLabelDerived";
   private final static String DVPG_PORT_BINDING_LABEL = "portBindingLabelDerived";

   /**
    * Source property paths resolved by the data service before getProperties runs; values arrive
    * keyed by these exact strings.
    */
   private final static String DVPG_AUTO_EXPAND = "config.autoExpand";
   private final static String DVPG_TYPE = "config.type";
   private final static String DVPG_VM_LENGTH = "vm._length";

   /**
    * The type filter selects the VLAN spec only from defaultPortConfig values of type
    * VMwareDVSPortSetting.
    */
   private final static String DVPG_VLAN = "config.defaultPortConfig[@type='VMwareDVSPortSetting'].vlan";

   /**
    * PVLAN details are also listed as sources of the VLAN label; only type, primary ID and
    * secondary ID are read when formatting it.
    */
   private final static String DVPG_IS_PVLAN_PRESENT = "dvpgIsPvlanPresent";
   private final static String DVPG_PVLAN_TYPE = "dvpgPvlanType";
   private final static String DVPG_PVLAN_PRIMARY_ID = "dvpgPvlanPrimaryId";
   private final static String DVPG_PVLAN_SECONDARY_ID = "dvpgPvlanSecondaryId";

   private static Log _logger = LogFactory.getLog(DvPortgroupListDerivedPropertyProviderAdapter.class);

   /**
    * Registration happens in the constructor, so the adapter is active as soon as it is built.
    */
   public DvPortgroupListDerivedPropertyProviderAdapter(DataServiceExtensionRegistry registry) {
      registry.registerDataAdapter(this, getProvidedTypeInfos());
   }

   /**
    * Declares one type, DistributedVirtualPortgroup, and maps each derived label to its source
    * properties; for example, the VLAN label depends on the VLAN spec plus the PVLAN type and IDs.
    */
   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo typeInfo = new TypeInfo();
      typeInfo.type = DistributedVirtualPortgroup.class.getSimpleName();
      typeInfo.properties = new String[] { DVPG_VLAN_LABEL, DVPG_VM_LENGTH_LABEL, DVPG_PORT_BINDING_LABEL };

      DerivedPropertyInfo vlanDerivedPropertyInfo = new DerivedPropertyInfo();
      vlanDerivedPropertyInfo.propertyName = DVPG_VLAN_LABEL;
      vlanDerivedPropertyInfo.sourcePropertyNames = new String[] { DVPG_VLAN, DVPG_IS_PVLAN_PRESENT, DVPG_PVLAN_TYPE,
            DVPG_PVLAN_PRIMARY_ID, DVPG_PVLAN_SECONDARY_ID };

      DerivedPropertyInfo vmLengthPropertyInfo = new DerivedPropertyInfo();
      vmLengthPropertyInfo.propertyName = DVPG_VM_LENGTH_LABEL;
      vmLengthPropertyInfo.sourcePropertyNames = new String[] { DVPG_VM_LENGTH };

      DerivedPropertyInfo portBindingPropertyInfo = new DerivedPropertyInfo();
      portBindingPropertyInfo.propertyName = DVPG_PORT_BINDING_LABEL;
      portBindingPropertyInfo.sourcePropertyNames = new String[] { DVPG_TYPE, DVPG_AUTO_EXPAND };

      typeInfo.derivedProperties = new DerivedPropertyInfo[] { vlanDerivedPropertyInfo, vmLengthPropertyInfo,
            portBindingPropertyInfo };

      return new TypeInfo[] { typeInfo };
   }

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {

      // A null request throws at once, per Validate.notNull.
      Validate.notNull(propertyRequest);

      Object[] objects = propertyRequest.objects;
      // With no objects this returns null rather than an empty result set.
      if (ArrayUtils.isEmpty(objects)) {
         return null;
      }

      // Collect the properties that are requested
      Set<String> requestedProperties = getRequestedProperties(propertyRequest);

      ResultSet resultSet = new ResultSet();
      List<ResultItem> resultItems = new ArrayList<ResultItem>();

      DerivedPropertyData derivedPropertyData = propertyRequest.derivedPropertyData;
      Map<Object, Map<String, Object>> sourcePropertyValues = derivedPropertyData.getSourcePropertyValuesByObject();

      // If no source values were supplied, the result set has an empty items array.
      if (sourcePropertyValues != null) {

         for (Object object : objects) {
            Map<String, Object> sourcePropertyValuesMap = sourcePropertyValues.get(object);
            // Objects with no source values get no result item, so items can be fewer than
            // objects.
            if (sourcePropertyValuesMap != null) {
               ResultItem resultItem = new ResultItem();
               resultItem.resourceObject = object;
               List<PropertyValue> resultProperties = new LinkedList<PropertyValue>();

               if (requestedProperties.contains(DVPG_VLAN_LABEL)) {
                  String vlanLabel = getVlanLabel(sourcePropertyValuesMap);
                  resultProperties.add(createPropertyValue(DVPG_VLAN_LABEL, resultItem.resourceObject, vlanLabel));
               }

               if (requestedProperties.contains(DVPG_VM_LENGTH_LABEL)) {
                  String vmLengthLabel = getVmLengthLabel(sourcePropertyValuesMap);
                  resultProperties.add(createPropertyValue(DVPG_VM_LENGTH_LABEL, resultItem.resourceObject,
                        vmLengthLabel));
               }

               if (requestedProperties.contains(DVPG_PORT_BINDING_LABEL)) {
                  String portBindingLabel = getPortBindingLabel(sourcePropertyValuesMap);
                  resultProperties.add(createPropertyValue(DVPG_PORT_BINDING_LABEL, resultItem.resourceObject,
                        portBindingLabel));
               }

               // Properties appear in the fixed order VLAN, VM count, port binding, limited to
               // those requested.
               resultItem.properties = resultProperties.toArray(new PropertyValue[resultProperties.size()]);
               resultItems.add(resultItem);
            }
         }
      }

      resultSet.items = resultItems.toArray(new ResultItem[resultItems.size()]);
      return resultSet;
   }

   /**
    * Picks a format by VLAN spec type. For example, an ID spec with vlanId 100 uses the access
    * format with 100, and trunk ranges 1–10 and 20 give "1-10, 20" in the trunk format. A PVLAN
    * spec is formatted only when a PVLAN type is present; any other case keeps "na".
    */
   private String getVlanLabel(Map<String, Object> sourcePropertyValuesMap) {
      VmwareDistributedVirtualSwitch.VlanSpec vlanSpec = getPropertyValue(sourcePropertyValuesMap, DVPG_VLAN);
      String pvlanType = getPropertyValue(sourcePropertyValuesMap, DVPG_PVLAN_TYPE);
      Integer primaryPvlanId = getPropertyValue(sourcePropertyValuesMap, DVPG_PVLAN_PRIMARY_ID);
      Integer secondaryPvlanId = getPropertyValue(sourcePropertyValuesMap, DVPG_PVLAN_SECONDARY_ID);

      String vlanLabel = NetworkStringUtil.getString("na");

      if (vlanSpec instanceof VmwareDistributedVirtualSwitch.VlanIdSpec) {
         VmwareDistributedVirtualSwitch.VlanIdSpec vlanIdSpec = (VmwareDistributedVirtualSwitch.VlanIdSpec) vlanSpec;
         vlanLabel =
               String.format(NetworkStringUtil.getString("dvPortGroup.list.vlan.access"),
                     Integer.valueOf(vlanIdSpec.vlanId));
      } else if (vlanSpec instanceof VmwareDistributedVirtualSwitch.TrunkVlanSpec) {
         VmwareDistributedVirtualSwitch.TrunkVlanSpec vlanTrunkSpec =
               (VmwareDistributedVirtualSwitch.TrunkVlanSpec) vlanSpec;
         vlanLabel =
               String.format(NetworkStringUtil.getString("dvPortGroup.list.vlan.trunk"),
                     formatVlanTrunkRange(vlanTrunkSpec.vlanId));
      } else if (vlanSpec instanceof VmwareDistributedVirtualSwitch.PvlanSpec && pvlanType != null) {
         vlanLabel =
               formatPvlanEntry(pvlanType, primaryPvlanId, secondaryPvlanId,
                     NetworkStringUtil.getString("dvPortGroup.list.pvlan.format"));
      }

      return vlanLabel;
   }

   private String getVmLengthLabel(Map<String, Object> sourcePropertyValuesMap) {
      Integer vmLengthLabel = getPropertyValue(sourcePropertyValuesMap, DVPG_VM_LENGTH);
      // A missing count yields a null label, not "0".
      return vmLengthLabel != null ? vmLengthLabel.toString() : null;
   }

   private String getPortBindingLabel(Map<String, Object> sourcePropertyValuesMap) {
      String portBinding = getPropertyValue(sourcePropertyValuesMap, DVPG_TYPE);
      Boolean autoExpand = getPropertyValue(sourcePropertyValuesMap, DVPG_AUTO_EXPAND);
      return formatPortGroupType(portBinding, autoExpand);
   }

   /**
    * Joins ranges with ", ", writing a single value when start equals end; a null or empty array
    * gives "". A null element writes nothing but still gets its separator, so ranges 1–10, null
    * and 20 give "1-10, , 20".
    */
   private static String formatVlanTrunkRange(NumericRange[] vlanTrunkRange) {
      StringBuilder vlanId = new StringBuilder();

      if (!ArrayUtils.isEmpty(vlanTrunkRange)) {
         int rangeArrayLength = vlanTrunkRange.length;
         for (int i = 0; i < rangeArrayLength; i++) {
            NumericRange nr = vlanTrunkRange[i];

            // NumericRange should not be null, but it can happen
            if (nr != null) {
               if (nr.start == nr.end) {
                  vlanId.append(nr.start);
               } else {
                  vlanId.append(nr.start);
                  vlanId.append("-");
                  vlanId.append(nr.end);
               }
            } else {
               _logger.warn("Null NumericRange detected!");
            }

            if (i < rangeArrayLength - 1) {
               // No separator after the last range
               vlanId.append(", ");
            }
         }
      }

      return vlanId.toString();
   }

   private static String formatPortGroupType(String portBinding, Boolean isElastic) {
      String portBindingLabel = null;

      // A null or empty binding type shows "na" before the enum lookup is tried.
      if (StringUtils.isEmpty(portBinding)) {
         return NetworkStringUtil.getString("na");
      }

      // Enum lookup by name throws IllegalArgumentException for a string that is not a
      // PortgroupType constant.
      switch (DistributedVirtualPortgroup.PortgroupType.valueOf(portBinding)) {
      case earlyBinding:
         // Early binding with autoExpand true is shown as static elastic; false or null shows
         // plain static.
         if (isElastic != null && isElastic) {
            portBindingLabel = NetworkStringUtil.getString("dvPortGroup.portBinding.staticElastic");
         } else {
            portBindingLabel = NetworkStringUtil.getString("dvPortGroup.portBinding.static");
         }
         break;
      case ephemeral:
         portBindingLabel = NetworkStringUtil.getString("dvPortGroup.portBinding.ephemeral");
         break;
      case lateBinding:
         portBindingLabel = NetworkStringUtil.getString("dvPortGroup.portBinding.dynamic");
         break;
      default:
         // Any other enum constant is shown with the "noData" string.
         portBindingLabel = NetworkStringUtil.getString("noData");
         break;
      }

      return portBindingLabel;
   }

   /**
    * Parameterized method for formating the PVLAN entries
    * 
    * @param pvlanType
    * @param primaryVlanId
    * @param secondaryVlanId
    * @param formatString
    *           - format receiving the type label, the primary and the secondary id
    * @return the formatted PVLAN label
    */
   public static String formatPvlanEntry(String pvlanType, Integer primaryVlanId, Integer secondaryVlanId,
         String formatString) {
      String pvlanLabel = null;

      // Throws IllegalArgumentException if pvlanType is not a PvlanPortType name; each handled
      // type passes its localized label, then the primary and secondary IDs, to formatString.
      switch (VmwareDistributedVirtualSwitch.PvlanPortType.valueOf(pvlanType)) {
      case promiscuous:
         pvlanLabel =
               String.format(formatString,
                     NetworkStringUtil.getString("dvPortGroup.pvlan.promiscuous"),
                     primaryVlanId, secondaryVlanId);
         break;
      case isolated:
         pvlanLabel =
               String.format(formatString,
                     NetworkStringUtil.getString("dvPortGroup.pvlan.isolated"), primaryVlanId,
                     secondaryVlanId);
         break;
      case community:
         pvlanLabel =
               String.format(formatString,
                     NetworkStringUtil.getString("dvPortGroup.pvlan.community"), primaryVlanId,
                     secondaryVlanId);
         break;
      default:
         // Any other PVLAN port type is shown as "na".
         pvlanLabel = NetworkStringUtil.getString("na");
         break;
      }

      return pvlanLabel;
   }

   /**
    * Skips null specs and empty name arrays; duplicate names collapse in the set.
    */
   private Set<String> getRequestedProperties(PropertyRequestSpec propertyRequestSpec) {
      Set<String> requestedProperties = new HashSet<String>();

      if (!ArrayUtils.isEmpty(propertyRequestSpec.properties)) {
         for (PropertySpec propertySpec : propertyRequestSpec.properties) {
            if (propertySpec != null) {
               if (!ArrayUtils.isEmpty(propertySpec.propertyNames)) {
                  for (String propertyName : propertySpec.propertyNames) {
                     requestedProperties.add(propertyName);
                  }
               }
            }
         }
      }

      return requestedProperties;
   }

   private PropertyValue createPropertyValue(String propertyName, Object resourceObject, String value) {
      PropertyValue propertyValue = new PropertyValue();
      propertyValue.propertyName = propertyName;
      propertyValue.resourceObject = resourceObject;
      propertyValue.value = value;

      return propertyValue;
   }

   /**
    * Get the value of a source property
    *
    * @param propertyValuesMap
    *           source property values by name
    * @param propName
    *           name of the property
    *
    * @return value for property
    */
   @SuppressWarnings("unchecked")
   private static <T> T getPropertyValue(Map<String, Object> propertyValuesMap, String propName) {

      // A missing key yields null; a value of another type than the caller expects fails with
      // ClassCastException at the caller's assignment, not here.
      return (T) propertyValuesMap.get(propName);
   }
}
