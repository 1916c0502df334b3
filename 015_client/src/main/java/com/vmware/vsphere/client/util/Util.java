package com.vmware.vsphere.client.util;

import com.vmware.vim.binding.vim.NumericRange;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.security.AuthorizationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Util {
   public static final String NETWORK_SERVICE_STRINGS = "networkservice";

   private static Log _logger = LogFactory.getLog(Util.class);

   /**
    * Utility method for checking received returns. Performs check for the null value. Checks the returned
    * type.
    *
    * @param propertyValue
    *           the returned property value
    * @param propertyName
    *           the property name as requested
    * @param expectedType
    *           the expected type of the object
    * @return true if the value is non-null and of the expected type
    */
   public static <T> boolean checkPropertyValueNameType(PropertyValue propertyValue, String propertyName,
      Class<T> expectedType) {
      // A name mismatch or a null argument returns false without logging. A null value is logged
      // at info level and a wrong type at error level.
      if (propertyValue != null && expectedType != null && propertyName != null
         && propertyValue.propertyName.equals(propertyName)) {
         Object value = propertyValue.value;
         if (value == null) {
            _logger.info("Null return value for property name " + propertyValue.propertyName
               + " with expected type " + expectedType.getName());
            return false;
         }
         if (expectedType.isInstance(value)) {
            return true;
         } else {
            _logger.error("Unexpected value type for property " + propertyValue.propertyName
               + ", Expected " + expectedType.getName() + ", type was " + value.getClass().getName());
         }
      }
      return false;
   }

   /**
    * Gets the property value.
    *
    * @param <T>
    *           the generic type
    * @param resultItem
    *           the result item
    * @param propertyName
    *           the property name
    * @return the property value
    */
   @SuppressWarnings("unchecked")
   public static <T> T getPropertyValue(ResultItem resultItem, String propertyName) {
      PropertyValue propertyValue = ResultUtil.getPropertyValue(resultItem, propertyName);
      if (propertyValue != null && propertyValue.value != null) {
         // The cast is unchecked, so a type mismatch only fails as a ClassCastException where the
         // caller assigns the result.
         return (T) propertyValue.value;
      }
      return null;
   }

   /**
    * Get the integer property value of a result item. Returns 0 if the property is null.
    *
    * @param resultItem
    *           the result item.
    * @param propertyName
    *           the property name.
    * @return the value of the property.
    */
   public static int getIntPropertyValue(ResultItem resultItem, String propertyName) {
      // A missing or null property gives 0, the same as a stored 0. A non-Integer value throws
      // ClassCastException here.
      Integer value = getPropertyValue(resultItem, propertyName);
      if (value != null)
         return value.intValue();
      else
         return 0;
   }

   /**
    * Converts array of property values to map organized by the reference of the each resource object.
    * Each entry has a map of the key-value paris of the properties of this object.
    *
    * @param propertyValues
    *           the received property values
    * @return the map converted
    */
   public static Map<Object, Map<String, Object>> propertyValuesToMap(PropertyValue[] propertyValues) {
      if (propertyValues == null) {
         return null;
      }

      Map<Object, Map<String, Object>> objectMap = new HashMap<Object, Map<String, Object>>();

      // Array elements must be non-null. A later entry for the same object and property name
      // overwrites the earlier one.
      for (PropertyValue value : propertyValues) {
         if (!objectMap.containsKey(value.resourceObject)) {
            objectMap.put(value.resourceObject, new HashMap<String, Object>());
         }
         objectMap.get(value.resourceObject).put(value.propertyName, value.value);
      }

      return objectMap;
   }

   /**
    * Converts array of property values to map organized by the reference of the each resource object.
    * Each entry has a map of the key-value paris of the properties of this object.
    *
    * @param resultSet
    *           the received property values
    * @return the map converted
    */
   public static Map<Object, Map<String, Object>> resultSetToMap(ResultSet resultSet) {
      if (resultSet == null) {
         return null;
      }

      Map<Object, Map<String, Object>> objectMap = new HashMap<Object, Map<String, Object>>();

      // items and every item's properties must be non-null. An item with no properties still gets
      // an empty map.
      for (ResultItem resultItem : resultSet.items) {
         if (!objectMap.containsKey(resultItem.resourceObject)) {
            objectMap.put(resultItem.resourceObject, new HashMap<String, Object>());
         }
         for (PropertyValue value : resultItem.properties) {
            objectMap.get(resultItem.resourceObject).put(value.propertyName, value.value);
         }
      }

      return objectMap;
   }

   /**
    * Checks if there are entities with missing privileges. Uses resourceObjects as MORs and property values
    * as names, for the entities with missing privileges.
    *
    * @param propertyValues
    *           the received property values
    * @param privilegeMoRefs
    *           the privilege mo refs to check for
    * @param authorizationService
    *           the authorization service
    * @return the list with names fo he entity with missing privileges
    * @throws Exception
    */
   public static List<String> checkEntitiesWithMissingPrivileges(PropertyValue[] propertyValues,
      String[] privilegeMoRefs, AuthorizationService authorizationService) throws Exception {
      List<String> resultList = new ArrayList<String>();

      // A null array yields an empty list, never null. Each object is checked with its own
      // checkPrivileges call.
      if (propertyValues != null) {
         for (PropertyValue value : propertyValues) {
            // Each resourceObject must be a ManagedObjectReference and each value a String, or a
            // ClassCastException is thrown.
            ManagedObjectReference mor = (ManagedObjectReference) value.resourceObject;
            if (!authorizationService.checkPrivileges(new ManagedObjectReference[] { mor },
               privilegeMoRefs)) {
               resultList.add((String) value.value);
            }
         }
      }

      return resultList;
   }

   /**
    * @param type the port group type
    * @param elastic is the elastic port either true or false
    *
    * @return the string value depending on the port group type.
    */
   public static String formatPortGroupType(String type, Boolean elastic) {
      if (StringUtil.isNullOrEmpty(type)) {
         return getLocalizedString("noData");
      }
      // valueOf needs the exact, case-sensitive constant name. Any other string throws
      // IllegalArgumentException.
      DistributedVirtualPortgroup.PortgroupType portgroupType =
         DistributedVirtualPortgroup.PortgroupType.valueOf(type);

      // Determine the string to be displayed in the table based on
      // portgroup type and elastic.
      String displayValue = null;
      switch (portgroupType) {
         case earlyBinding:
            // Elastic only matters for earlyBinding, and null counts as false.
            if (elastic != null && elastic == true) {
               displayValue = getLocalizedString("dvPortGroup.portBinding.staticElastic");
            } else {
               displayValue = getLocalizedString("dvPortGroup.portBinding.static");
            }
            break;
         case lateBinding:
            displayValue = getLocalizedString("dvPortGroup.portBinding.dynamic");
            break;
         case ephemeral:
            displayValue = getLocalizedString("dvPortGroup.portBinding.ephemeral");
            break;
         default:
            displayValue = getLocalizedString("noData");
            break;
         }

      return displayValue;
   }

   /**
    * Formats the vlan trunk range numeric arrays as string. Can be one numeric range or multiple. List of
    * numeric ranges may contain null values, they are logged and skipped.
    *
    * @param vlanArray
    * @return
    */
   public static String formatVlanTrunkRange(NumericRange[] vlanArray) {
      StringBuilder result = new StringBuilder();
      // A null or empty array gives "".
      if (ArrayUtil.isNullOrEmpty(vlanArray)) {
         return result.toString();
      }

      for (int i =0; i < vlanArray.length; i++) {
         // this prevents a null pointer exception
         NumericRange nr = vlanArray[i];
         if (nr != null) {
            // For example, ranges {1,1} and {10,20} give "1, 10-20".
            if (nr.start == nr.end) {
               result.append(nr.start);
            } else {
               result.append(nr.start);
               result.append("-");
               result.append(nr.end);
            }
         } else {
            _logger.error("Null NumericRange detected!");
         }
         // The separator goes between slots, never after the last one.
         if (i < vlanArray.length - 1) {
            result.append(", ");
         }
      }

      return result.toString();
   }

   /**
    * Formats the promiscuous, community and isolated pvlan enties
    *
    * @param pvlanEntry
    * @return
    */
   public static String formatPvlanEntry(VmwareDistributedVirtualSwitch.PvlanMapEntry pvlanEntry,
      String formatString) {
      // A null entry or an empty format gives the localized "noData" text.
      if (pvlanEntry == null || StringUtil.isNullOrEmpty(formatString)) {
         return getLocalizedString("noData");
      }

      String formattedValue = null;
      // pvlanType must match a PvlanPortType constant name exactly, or valueOf throws
      // IllegalArgumentException.
      VmwareDistributedVirtualSwitch.PvlanPortType pvlanPortType =
         VmwareDistributedVirtualSwitch.PvlanPortType.valueOf(pvlanEntry.pvlanType);
      switch (pvlanPortType) {
         case isolated:
            // formatString receives three positional arguments in this order: the localized type
            // label, the primary VLAN id, then the secondary VLAN id.
            formattedValue = String.format(formatString,
               getLocalizedString("dvPortGroup.pvlan.isolated"),
               pvlanEntry.primaryVlanId, pvlanEntry.secondaryVlanId);
            break;
         case community:
            formattedValue = String.format(formatString,
               getLocalizedString("dvPortGroup.pvlan.community"),
               pvlanEntry.primaryVlanId, pvlanEntry.secondaryVlanId);
            break;
         case promiscuous:
            formattedValue = String.format(formatString,
               getLocalizedString("dvPortGroup.pvlan.promiscuous"),
               pvlanEntry.primaryVlanId, pvlanEntry.secondaryVlanId);
            break;
         default:
            formattedValue = getLocalizedString("noData");
            break;
      }
      
      return formattedValue;
   }
   
   /**
    * Looks up a plain string with no argument substitution, from the same bundle name I18nUtil
    * uses.
    */
   public static String getLocalizedString(String resourceKey) {
      return ResourceUtil.getString(Util.NETWORK_SERVICE_STRINGS, resourceKey, Util.class.getClassLoader());
   }
}
