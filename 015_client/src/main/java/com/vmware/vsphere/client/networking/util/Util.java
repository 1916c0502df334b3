package com.vmware.vsphere.client.networking.util;

import com.vmware.vim.binding.vim.NumericRange;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.security.LegacyAuthorizationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Util {

   public static final String NETWORK_SERVICE_STRINGS = "networkservice";
   
	private static Log _logger = LogFactory.getLog(Util.class);

	/**
    * Simple utility method to verify correct types and also the correct property name is passed up from the UI
    */
   public static <T> boolean checkPropertyValueNameType(PropertyValue pv,
         String propertyName, Class<T> type) {

      // A name mismatch returns false without logging. Only a null value or a value of the wrong
      // type gets logged.
      if (pv == null || type == null || propertyName == null) {
         return false;
      }
      // check the correct property has been returned
      else if (pv.propertyName.equals(propertyName)) {
         Object value = pv.value;

         if (value == null) {
            _logger.info("Null return value for property name "
                  + pv.propertyName + " with expected type " + type.getName());
            return false;
         }

         // check that the returned type is correct
         if (type.isInstance(value)) {
            return true;
         } else {
            _logger.error("Unexpected value type for property "
                  + pv.propertyName + ", Expected " + type.getName()
                  + ", type was " + value.getClass().getName());
         }
      }
      return false;
   }

   /**
    * Method to get the value for the property specified in propName out of the
    * resItem
    * 
    * @param resItem
    * @param propName
    * @return the property value or null
    */
   public static <T> T getPropertyValue(final ResultItem resItem,
         final String propName) {
      // The cast is unchecked. A value of the wrong type only fails as a ClassCastException where
      // the caller assigns the result.
      PropertyValue propValue = ResultUtil.getPropertyValue(resItem, propName);

      if (propValue != null && propValue.value != null) {
         return (T) propValue.value;
      }
      return null;
   }

   public static int getIntPropertyValue(ResultItem resItem, final String propName) {
	   Integer value = getPropertyValue(resItem, propName);
	   
	   // A missing or null property yields 0, the same as a real value of 0.
	   if (value != null) {
		   return value.intValue();
	   }
	   return 0;
   }
   
   public static Map<Object, Map<String, Object>> propertyValuesToMap(PropertyValue[] values) {
      // Null input gives null, not an empty map.
      if (values == null) {
         return null;
      }

      Map<Object, Map<String, Object>> rs = new HashMap<Object, Map<String, Object>>();
      appendPropertyValuesToMap(rs, values);
      
      return rs;
   }
   
   public static void appendPropertyValuesToMap(
         Map<Object, Map<String, Object>> resultMap,
         PropertyValue[] values) {
      // This returns before the null check on resultMap, so a null map is accepted when values is
      // null. Later values for the same object and property overwrite earlier ones.
      if (values == null) {
         return;
      }
      
      Validate.notNull(resultMap, "The resultMap argument cannot be null.");

      for (PropertyValue pv : values) {

         if (!resultMap.containsKey(pv.resourceObject)) {
            resultMap.put(pv.resourceObject, new HashMap<String, Object>());
         }
         
         Map<String, Object> map = resultMap.get(pv.resourceObject);
         map.put(pv.propertyName, pv.value);
      }      
   }

   public static Map<Object, Map<String, Object>> resultSetToMap(ResultSet resultSet) {
      if (resultSet == null) {
         return null;
      }

      Map<Object, Map<String, Object>> rs = new HashMap<Object, Map<String, Object>>();

      // Every item gets an entry, even one with no properties. A repeated property name keeps the
      // last value.
      for (ResultItem ri : resultSet.items) {
         if (!rs.containsKey(ri.resourceObject)) {
            rs.put(ri.resourceObject, new HashMap<String, Object>());
         }
            for (PropertyValue pv : ri.properties) {
               Map<String, Object> map = rs.get(ri.resourceObject);
               map.put(pv.propertyName, pv.value);
         }
      }

      return rs;
   }

   /**
   * Checks the result set for a query with specified id for errors.
   * If there is no result set or error - throws an exception.
   *
   * @param queryId specifies a query id
   * @param rs the result set to check
   * @return the result set for the specified query id
   * @throws RuntimeException
   */
   public static ResultSet validateResultSet(String queryId, ResultSet rs) {
      // queryId is checked before the result set. An empty id throws IllegalArgumentException even
      // when rs is valid.
      Validate.notEmpty(queryId, "The queryId argument cannot be null or empty.");
      if (rs == null) {
         _logger.error("Result set for query " + queryId + " is null");
         throw new RuntimeException("Could not retrieve data for query " + queryId);
      } else if (rs.error != null) {
         _logger.error("Error retrieving data for query " + queryId, rs.error);
         throw new RuntimeException(rs.error);
      }

      return rs;
   }

   /**
    * Finds the result set with the given query name in the response.
    */
   public static ResultSet findResultSetByName(final String name, final Response response) {
      Validate.notNull(name, "The name argument cannot be null.");
      Validate.notNull(response, "The response argument cannot be null.");

      if (response.resultSet == null) {
         return null;
      }

      // Returns the first result set whose queryName matches. A null queryName never matches.
      for (ResultSet resultSet : response.resultSet) {
         if (name.equals(resultSet.queryName)) {
            return resultSet;
         }
      }

      return null;
   }

   /**
   * Checks if the specified condition is false and logs a warning for missing required field.
   *    
   * @param condition the state of checking
   * @param object the object to report
   * @param fieldName the name of the missing field
   * @return true if the specified condition is true
   */
   public static boolean isFieldInitialized(
      boolean condition, DataObject object, String fieldName) {
      if (!condition) {
         // object is only dereferenced on this path, when the condition is false and warnings are
         // logged.
         if (_logger.isWarnEnabled()) {
            _logger.warn(String.format(
               "Required field is not initialized: %s.%s",
               object.getClass().getSimpleName(), fieldName));
         }
         return false;
      }

      return true;      
   }

   /**
   * Checks if the specified condition is false and logs a warning for missing required field.
   *
   * @param condition the state of checking
   * @param objectClass the class of the object to report
   * @param fieldName the name of the missing field
   * @return true if the specified condition is true
   */
   public static boolean isFieldInitialized(
      boolean condition, Class<?> objectClass, String fieldName) {
      if (!condition) {
         if (_logger.isWarnEnabled()) {
            _logger.warn(String.format(
               "Required field is not initialized: %s.%s",
               objectClass.getSimpleName(), fieldName));
         }
         return false;
      }

      return true;
   }

   /**
    * Returns the list of names of entities in entityNames which 
    * do not have the given privileges.
    * @param entityNames names of all entities to check, along with their moRefs.
    * @param privileges names of privileges to check against.
    * @param authorizationService authorization service client.
    * @return names of entities without required privileges
    * @throws Exception
    */
   public static List<String> checkEntitiesWithMissingPrivileges(PropertyValue[] entityNames,
		   			  String[] privileges, LegacyAuthorizationService authorizationService) throws Exception {
		   	  // Issues one authorization call per entity. Each resourceObject must be a
		   	  // ManagedObjectReference and each value a String name.
		   	  final List<String> noPrivList = new ArrayList<String>();
		   	  if (entityNames != null) {
		   	     for (PropertyValue pv: entityNames) {
		   		     ManagedObjectReference ref = (ManagedObjectReference) pv.resourceObject;
		   		     boolean privilegeGranted = authorizationService.checkPrivileges(new ManagedObjectReference[]{ref}, privileges);
		   		     if (!privilegeGranted) {
		   			     noPrivList.add((String)pv.value);
		   		     }
		   	     }
		   	  }
		   	  return noPrivList;
	   }

   /**
    * Special routine to returned the localized calculated 'port binding' string.
    * This routine is needed for the properties where we have the presence of one
    * additional bit of information which needs to be appended to the formatted
    * value string (i.e. elasticity on Static port bindings).
    */
   public static String formatPortGroupType(final String portBinding, final Boolean isElastic) {
      String portBindingLabel = null;

      if (StringUtil.isNullOrEmpty(portBinding)) {
         return Util.getLocalizedString("noData");
      }

      // A string that names no PortgroupType constant throws IllegalArgumentException from valueOf
      // rather than reaching default.
      switch (DistributedVirtualPortgroup.PortgroupType.valueOf(portBinding)) {
         case earlyBinding:
            // A null isElastic counts as false, giving the plain static label.
            if (isElastic != null && isElastic) {
               portBindingLabel = Util.getLocalizedString("dvPortGroup.portBinding.staticElastic");
            } else {
               portBindingLabel = Util.getLocalizedString("dvPortGroup.portBinding.static");
            }
            break;
         case ephemeral:
            portBindingLabel = Util.getLocalizedString("dvPortGroup.portBinding.ephemeral");
            break;
         case lateBinding:
            portBindingLabel = Util.getLocalizedString("dvPortGroup.portBinding.dynamic");
            break;
         default:
            portBindingLabel = Util.getLocalizedString("noData");
            break;
      }
      return portBindingLabel;
   }

   /**
    * Transforms vlanTrunkRange array ranges to comma-separated ranges string like:
    *  x-y, a-b, c-d
    */
   public static String formatVlanTrunkRange(NumericRange[] vlanTrunkRange) {
      StringBuilder vlanId = new StringBuilder();

      if (!ArrayUtil.isNullOrEmpty(vlanTrunkRange)) {
         // Example: [1-1, 10-20] gives "1, 10-20". Equal start and end print one number.
         for (int i = 0; i < vlanTrunkRange.length; i++) {
            NumericRange nr = vlanTrunkRange[i];
            if (nr != null) {
               if (nr.start == nr.end ) {
                  vlanId.append(nr.start);
               }
               else {
                  vlanId.append(nr.start);
                  vlanId.append("-");
                  vlanId.append(nr.end);
               }
            } else {
               _logger.error("Null NumericRange detected!");
            }
            // The separator is still added after a null entry, so [1-1, null, 10-20] gives "1, ,
            // 10-20".
            if (i < vlanTrunkRange.length - 1) {
               vlanId.append(", ");
            }
         }
      }
      return vlanId.toString();
   }

   /**
    * Returns the current pvlan primary and secondary id in this format
    */
   public static String formatPvlanEntry(
         VmwareDistributedVirtualSwitch.PvlanMapEntry pvlanEntry, final String formatString) {

      if (pvlanEntry == null || StringUtil.isNullOrEmpty(formatString)) {
         return Util.getLocalizedString("noData");
      }

      String pvlanLabel = null;
      // formatString gets three arguments in order: the localized type label, the primary id and
      // the secondary id. An unknown pvlanType throws from valueOf.
      switch (VmwareDistributedVirtualSwitch.PvlanPortType.valueOf(pvlanEntry.pvlanType)) {
         case promiscuous:
            pvlanLabel = String.format(
                  formatString, 
                  Util.getLocalizedString("dvPortGroup.pvlan.promiscuous"),
                  pvlanEntry.primaryVlanId,
                  pvlanEntry.secondaryVlanId);
            break;
         case isolated:
            pvlanLabel = String.format(
                  formatString, 
                  Util.getLocalizedString("dvPortGroup.pvlan.isolated"),
                  pvlanEntry.primaryVlanId,
                  pvlanEntry.secondaryVlanId);
            break;
         case community:
            pvlanLabel = String.format(
                  formatString,
                  Util.getLocalizedString("dvPortGroup.pvlan.community"),
                  pvlanEntry.primaryVlanId,
                  pvlanEntry.secondaryVlanId);
            break;
         default:
            pvlanLabel = Util.getLocalizedString("noData");
            break;
      }
      return pvlanLabel;
   }

   public static String formatLacpVersion(final String lacpApiVersion, final Boolean lacpCapability) {
      if (StringUtil.isNullOrEmpty(lacpApiVersion)) {
         return Util.getLocalizedString("noData");
      }
      String lacpVersionLabel = "";
      // lacpCapability must be non-null whenever lacpApiVersion is non-empty, since it is unboxed
      // here.
      if (!lacpCapability) {
         lacpVersionLabel = Util.getLocalizedString("noData");
      }
      else {
         switch (VmwareDistributedVirtualSwitch.LacpApiVersion.valueOf(lacpApiVersion)) {
            case singleLag:
               lacpVersionLabel = Util.getLocalizedString("lacp.version.singleLag");
               break;
            case multipleLag:
               lacpVersionLabel = Util.getLocalizedString("lacp.version.multipleLag");
               break;
            default:
               lacpVersionLabel = Util.getLocalizedString("noData");
               break;
         }
      }
      return lacpVersionLabel;
   }
   
   public static String getLocalizedString(final String key){
	   // Reads the same "networkservice" bundle as I18nUtil, without substitution variables.
	   return ResourceUtil.getString(NETWORK_SERVICE_STRINGS, key, Util.class.getClassLoader());
   }
}
