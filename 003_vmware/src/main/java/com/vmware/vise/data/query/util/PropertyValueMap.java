package com.vmware.vise.data.query.util;

import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Entries are keyed by entity uid and property name joined with "|". Putting the same pair again
 * replaces the earlier value.
 */
public class PropertyValueMap {
   public Map<String, PropertyValue> data = new HashMap<String, PropertyValue>();

   public PropertyValueMap() {
   }

   /**
    * Initializes map with given properties
    */
   public PropertyValueMap(String[] uids, PropertyValue[] pvs) {
      this.putProperties(uids, pvs);
   }

   /**
    * Adds a property value to a map.
    */
   public void putProperty(String uid, PropertyValue value) {
      // value must not be null. Uid "vm-1" and property "name" give the key "vm-1|name".
      String key = uid + "|" + value.propertyName;
      data.put(key, value);
   }

   /**
    * Adds a group of properties to a map. The <code>uids</code> and <code>values</code> parameters must be of equal length.
    */
   public void putProperties(String[] uids, PropertyValue[] values) {
      // Null, empty or unequal-length arrays throw before anything is added.
      if (ArrayUtil.isNullOrEmpty(uids) || ArrayUtil.isNullOrEmpty(values) || values.length != uids.length) {
         throw new IllegalArgumentException("Invalid arguments to register property value.");
      }
      for (int i =0; i < values.length; i ++) {
         this.putProperty(uids[i], values[i]);
      }
   }

   /**
    * Retrieves a specific property value.
    */
   public PropertyValue getProperty(String entityUid, String propertyName) {
      // Null or empty arguments return null without a lookup.
      if (StringUtil.isNullOrEmpty(entityUid) || StringUtil.isNullOrEmpty(propertyName)) {
         return null;
      }
      String key = entityUid + "|" + propertyName;
      PropertyValue result = data.get(key);
      return result;
   }

}
