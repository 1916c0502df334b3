/*
 * Computes three derived display labels for distributed port groups: a VLAN description, the
 * connected VM count as text, and a port binding label. The constructor registers the adapter for
 * DistributedVirtualPortgroup together with the source properties each label depends on. The data
 * service then calls getProperties with those values prefetched per object. getProperties builds
 * one result item per object that has source values and adds only the requested labels, each
 * produced by a small getter that reads the source map and delegates to a static formatter.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup;

import com.vmware.vim.binding.vim.NumericRange;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.DerivedPropertyData;
import com.vmware.vise.data.query.DerivedPropertyInfo;
import com.vmware.vise.data.query.DerivedPropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides derived properties on DistributedVirtualPortgroups.
 */
public class DvPortgroupListDerivedPropertyProviderAdapter implements DerivedPropertyProviderAdapter {
   
   /**
    * Names of the derived properties this adapter provides; the constants after them are source
    * property names fetched by the data service.
    */
   private static final String DVPG_VLAN_LABEL = "portgroupVlanLabelDerived";
   private static final String DVPG_VM_LENGTH_LABEL = "vmLengthLabelDerived";
   private static final String DVPG_PORT_BINDING_LABEL = "portBindingLabelDerived";
   
   // Source property names
   private static final String DVPG_AUTO_EXPAND = "config.autoExpand";
   private static final String DVPG_TYPE = "config.type";
   private static final String DVPG_VM_LENGTH = "vm._length";
   /**
    * Path expression reading the vlan setting from the default port config when that config is of
    * type VMwareDVSPortSetting; its value is a VlanSpec subtype that getVlanLabel switches on.
    */
   private static final String DVPG_VLAN = "config.defaultPortConfig[@type='VMwareDVSPortSetting'].vlan";
   /**
    * These pvlan source values arrive separately rather than being read from the VlanSpec, and
    * getVlanLabel uses them only when the spec is a PvlanSpec.
    */
   private static final String DVPG_IS_PVLAN_PRESENT = "dvpgIsPvlanPresent";
   private static final String DVPG_PVLAN_TYPE = "dvpgPvlanType";
   private static final String DVPG_PVLAN_PRIMARY_ID = "dvpgPvlanPrimaryId";
   private static final String DVPG_PVLAN_SECONDARY_ID = "dvpgPvlanSecondaryId";
      
   /**
    * Shared logger, used only to warn about null entries in a trunk range array.
    */
   private static Log _logger = LogFactory.getLog(DvPortgroupListDerivedPropertyProviderAdapter.class);   
   
   public DvPortgroupListDerivedPropertyProviderAdapter(DataServiceExtensionRegistry _dsExtensionRegistry) {
      _dsExtensionRegistry.registerDataAdapter(this, getProvidedTypeInfos());
   }
   
   /**
    * Registers one TypeInfo listing all three labels; each DerivedPropertyInfo ties a label to the
    * source properties the service must fetch before calling getProperties.
    */
   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo typeInfo = new TypeInfo();
      typeInfo.type = DistributedVirtualPortgroup.class.getSimpleName();
      typeInfo.properties = new String[] { DVPG_VLAN_LABEL, DVPG_VM_LENGTH_LABEL, DVPG_PORT_BINDING_LABEL };
      
      DerivedPropertyInfo vlanDerivedPropertyInfo = new DerivedPropertyInfo();
      vlanDerivedPropertyInfo.propertyName = DVPG_VLAN_LABEL;
      vlanDerivedPropertyInfo.sourcePropertyNames = new String[] { DVPG_VLAN, DVPG_IS_PVLAN_PRESENT,
            DVPG_PVLAN_TYPE, DVPG_PVLAN_PRIMARY_ID, DVPG_PVLAN_SECONDARY_ID };
      
      DerivedPropertyInfo vmLengthPropertyInfo = new DerivedPropertyInfo();
      vmLengthPropertyInfo.propertyName = DVPG_VM_LENGTH_LABEL;
      vmLengthPropertyInfo.sourcePropertyNames = new String[] { DVPG_VM_LENGTH };
      
      DerivedPropertyInfo portBindingPropertyInfo = new DerivedPropertyInfo();
      portBindingPropertyInfo.propertyName = DVPG_PORT_BINDING_LABEL;
      // Port binding needs both the binding type and autoExpand, since autoExpand separates static
      // elastic binding from plain static binding.
      portBindingPropertyInfo.sourcePropertyNames = new String[] { DVPG_TYPE, DVPG_AUTO_EXPAND };            
      typeInfo.derivedProperties = new DerivedPropertyInfo[] {vlanDerivedPropertyInfo, vmLengthPropertyInfo, portBindingPropertyInfo};
      
      return new TypeInfo[] { typeInfo };
   }
   
   /**
    * Returns null when there are no objects; otherwise objects without source values are omitted,
    * and each returned item carries the requested labels in the fixed order VLAN, VM count, port
    * binding, whatever order they were requested in.
    */
   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      
      ValidationUtil.paramsNotNull(propertyRequest);
      
      Object[] objects = propertyRequest.objects;
      if (ArrayUtil.isNullOrEmpty(objects)) {
         return null;
      }
      
      // Determine the properties required to be returned.
      Set<String> requestedProperties = getRequestedProperties(propertyRequest);
      
      ResultSet resultSet = new ResultSet();
      List<ResultItem> resultItems = new ArrayList<ResultItem>();
      DerivedPropertyData derivedPropertyData = propertyRequest.derivedPropertyData;
      
      Map<Object, Map<String, Object>> sourcePropertyValues = derivedPropertyData
            .getSourcePropertyValuesByObject();
      
      // With no source value map at all, the result set has an empty items array.
      if (sourcePropertyValues != null) {
         for (Object object : objects) {
            Map<String, Object> sourcePropertyValuesMap = sourcePropertyValues.get(object);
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
               
               resultItem.properties = resultProperties
                     .toArray(new PropertyValue[resultProperties.size()]);
               resultItems.add(resultItem);
            }
         }
      }
      // Adding the result to the result set.
      resultSet.items = resultItems.toArray(new ResultItem[resultItems.size()]);

      return resultSet;
   }
   
   /**
    * Chooses the label by the runtime type of the vlan spec. Example: a VlanIdSpec with vlanId 10
    * fills the access pattern with 10; a TrunkVlanSpec fills the trunk pattern with its formatted
    * ranges; a PvlanSpec with pvlan type community fills the pvlan pattern. A missing spec,
    * another spec type, or a PvlanSpec whose pvlan type is null leaves the na label.
    */
   private String getVlanLabel(Map<String, Object> sourcePropertyValuesMap) {
      VmwareDistributedVirtualSwitch.VlanSpec vlanSpec = getPropertyValue(sourcePropertyValuesMap, DVPG_VLAN);
      String pvlanType = getPropertyValue(sourcePropertyValuesMap, DVPG_PVLAN_TYPE);
      Integer primaryPvlanId = getPropertyValue(sourcePropertyValuesMap, DVPG_PVLAN_PRIMARY_ID);
      Integer secondaryPvlanId = getPropertyValue(sourcePropertyValuesMap, DVPG_PVLAN_SECONDARY_ID);
      
      String vlanLabel = NetworkStringUtil.getString("na");
      if (vlanSpec instanceof VmwareDistributedVirtualSwitch.VlanIdSpec) {
         VmwareDistributedVirtualSwitch.VlanIdSpec vlanIdSpec = (VmwareDistributedVirtualSwitch.VlanIdSpec) vlanSpec;
         vlanLabel = String.format(NetworkStringUtil.getString("dvPortGroup.list.vlan.access"), vlanIdSpec.vlanId);
      } else if (vlanSpec instanceof VmwareDistributedVirtualSwitch.TrunkVlanSpec) {
         VmwareDistributedVirtualSwitch.TrunkVlanSpec vlanTrunkSpec = (VmwareDistributedVirtualSwitch.TrunkVlanSpec) vlanSpec;        
         vlanLabel = String.format(NetworkStringUtil.getString("dvPortGroup.list.vlan.trunk"), formatVlanTrunkRange(vlanTrunkSpec.vlanId));
      } else if (vlanSpec instanceof VmwareDistributedVirtualSwitch.PvlanSpec && pvlanType != null) {
         // Null pvlan ids are passed through as they are; String.format prints a null argument as
         // the text null.
         vlanLabel = formatPvlanEntry(pvlanType, primaryPvlanId, secondaryPvlanId, NetworkStringUtil.getString("dvPortGroup.list.pvlan.format"));
      }
      
      return vlanLabel;
   }

   /**
    * Returns the VM count as decimal text, or null when vm._length is absent.
    */
   private String getVmLengthLabel(Map<String, Object> sourcePropertyValuesMap) {
      Integer vmLengthLabel = getPropertyValue(sourcePropertyValuesMap, DVPG_VM_LENGTH);
      return vmLengthLabel != null ? vmLengthLabel.toString() : null;
   }

   /**
    * The binding type arrives as the name of a PortgroupType constant, which formatPortGroupType
    * parses.
    */
   private String getPortBindingLabel(Map<String, Object> sourcePropertyValuesMap) {
      String portBinding = getPropertyValue(sourcePropertyValuesMap, DVPG_TYPE);
      Boolean autoExpand = getPropertyValue(sourcePropertyValuesMap, DVPG_AUTO_EXPAND);
      return formatPortGroupType(portBinding, autoExpand);
   }
   
   /***
    * Formats a vlanTrunkRange.
    * 
    * @param vlanTrunkRange the trunk ranges
    * @return the vlanTrunkRange formatted. The format is a comma-separated list of
    *         ranges delimited by a dash -, i.e 0-100, 110-120
    */
   private static String formatVlanTrunkRange(NumericRange[] vlanTrunkRange) {
      // Example: ranges 0-100 and 110-110 give 0-100, 110; a range whose start equals its end
      // prints only the start.
      StringBuilder vlanId = new StringBuilder();
      if (!ArrayUtil.isNullOrEmpty(vlanTrunkRange)) {
         for (int i = 0; i < vlanTrunkRange.length; i++) {
            NumericRange nr = vlanTrunkRange[i];
            if (nr != null) {
               if (nr.start == nr.end) {
                  vlanId.append(nr.start);
               }
               else {
                  vlanId.append(nr.start);
                  vlanId.append("-");
                  vlanId.append(nr.end);
               }
            } else {
               // A null entry adds no text, but the separator below is still appended, so 0-100,
               // null, 5-5 gives 0-100, , 5.
               _logger.warn("Null NumericRange detected!");
            }
            // The separator follows every entry except the last, judged by index alone.
            if (i < vlanTrunkRange.length - 1) {
               vlanId.append(", ");
            }
         }
      }

      // An empty or null array returns an empty string, not the na label.
      return vlanId.toString();
   }
   
   /**
    * Formats a portgroup type.
    * 
    * @param portBinding the DVPortGroup's type.
    * @param isElastic if the DVPortgroup is static and isElastic is true, we differentiate it from 
    *                  the static binding.
    * @see com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup.PortgroupType
    * @return the formatted port type
    */
   private static String formatPortGroupType(String portBinding, Boolean isElastic) {
      String portBindingLabel;
      
      // A null or empty binding returns na before valueOf, which would otherwise be handed a null
      // or empty name.
      if (StringUtil.isNullOrEmpty(portBinding)) {
         return NetworkStringUtil.getString("na");
      }
      
      // Enum.valueOf needs an exact constant name; an unrecognized string throws
      // IllegalArgumentException, which is not caught here and propagates out of getProperties.
      switch (DistributedVirtualPortgroup.PortgroupType.valueOf(portBinding)) {
      case earlyBinding:
         // A null autoExpand counts as false, so earlyBinding without it is labelled plain static.
         if (isElastic != null && isElastic) {
            portBindingLabel = NetworkStringUtil.getString("dvPortGroup.portBinding.staticElastic");
         } else {
            portBindingLabel = NetworkStringUtil.getString("dvPortGroup.portBinding.static");
         }
         break;
      case lateBinding:
         portBindingLabel = NetworkStringUtil.getString("dvPortGroup.portBinding.dynamic");
         break;
      case ephemeral:
         portBindingLabel = NetworkStringUtil.getString("dvPortGroup.portBinding.ephemeral");
         break;
      // Any constant not handled above gets the noData label, unlike the na used for a missing
      // binding.
      default:
         portBindingLabel = NetworkStringUtil.getString("noData");
         break;
      }
      
      return portBindingLabel;
   }   
   
   /**
    * Formats a private vlan entry
    * 
    * @param pvlanType the private vlan's type.
    * @see com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanPortType
    * @param primaryVlanId The primary vlan
    * @param secondaryVlanId The secondary vlan
    * @param formatString The format to insert all other arguments into
    * @return the formatted pvlan entry
    */
   public static String formatPvlanEntry(String pvlanType, Integer primaryVlanId,
         Integer secondaryVlanId, String formatString) {
      // Each handled type fills the same pattern with three arguments in this order: localized
      // type label, primary id, secondary id. Example: isolated with ids 100 and 101 formats the
      // isolated label, 100 and 101. pvlanType must be a constant name: valueOf throws
      // IllegalArgumentException for an unknown name and NullPointerException for null.
      String pvlanLabel;
      switch (VmwareDistributedVirtualSwitch.PvlanPortType.valueOf(pvlanType)) {
         case promiscuous:
            pvlanLabel = String.format(formatString, NetworkStringUtil.getString("dvPortGroup.pvlan.promiscuous"), primaryVlanId, secondaryVlanId);
            break;
         case community:
            pvlanLabel = String.format(formatString, NetworkStringUtil.getString("dvPortGroup.pvlan.community"), primaryVlanId, secondaryVlanId);
            break;
         case isolated:
            pvlanLabel = String.format(formatString, NetworkStringUtil.getString("dvPortGroup.pvlan.isolated"), primaryVlanId, secondaryVlanId);
            break;
         // Reached only for constants without a case; returns na without using formatString.
         default:
            pvlanLabel = NetworkStringUtil.getString("na");
      }
      
      return pvlanLabel;
   }
      
   /**
    * Wraps one computed label as a PropertyValue tied to its object; the value may be null, as for
    * a missing VM count.
    */
   private PropertyValue createPropertyValue(String propertyName, Object resourceObject, String value) {
      PropertyValue propertyValue = new PropertyValue();
      propertyValue.propertyName = propertyName;
      propertyValue.resourceObject = resourceObject;
      propertyValue.value = value;
      return propertyValue;
   }
   
   /**
    * Union of names from every non-null PropertySpec; a null or empty properties array yields an
    * empty set, so items come back with no labels.
    */
   private Set<String> getRequestedProperties(PropertyRequestSpec propertyRequestSpec) {
      Set<String> requestedProperties = new HashSet<String>();
      if (!ArrayUtil.isNullOrEmpty(propertyRequestSpec.properties)) {
         for (PropertySpec propertySpec : propertyRequestSpec.properties) {
            if (propertySpec != null && !ArrayUtil.isNullOrEmpty(propertySpec.propertyNames)) {
               for (String propertyName : propertySpec.propertyNames) {
                  requestedProperties.add(propertyName);
               }
            }
         }
      }
      return requestedProperties;
   }
   
   /**
    * Extracts the value of the specified property.
    */
   private static <T> T getPropertyValue(Map<String, Object> propertyValuesMap, String propName) {
      // Unchecked cast driven by the caller's declared type; an absent key gives null, and a value
      // of another type fails with ClassCastException where the caller assigns it.
      return (T) propertyValuesMap.get(propName);
   }
}
