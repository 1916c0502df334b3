package com.vmware.vsphere.client.attribute.impl;

import com.vmware.vim.binding.vim.CustomFieldsManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.attribute.CustomAttributeData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Serves the customAttributeFields property for every object type and returns the custom field
 * definitions that apply to each requested object.
 */
public class CustomAttributesFieldPropertyProviderAdapter implements PropertyProviderAdapter {

   private Log _logger = LogFactory.getLog(CustomAttributesFieldPropertyProviderAdapter.class);

   private static final String CUSTOM_ATTRIBUTES_FIELDS_PROPERTY = "customAttributeFields";

   // Object type parameter that matches the custom fields of any object type
   private static final String ANY_OBJECT_TYPE_PARAMETER = "anyObjectType";

   /**
    * Registration happens at construction, so creating an instance is enough to publish the
    * property.
    */
   public CustomAttributesFieldPropertyProviderAdapter(DataServiceExtensionRegistry extensionRegistry) {
      extensionRegistry.registerDataAdapter(this, getProvidedTypeInfos());
   }

   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo typeInfo = new TypeInfo();

      // all types
      typeInfo.type = "*";

      typeInfo.properties = new String[] {
         CUSTOM_ATTRIBUTES_FIELDS_PROPERTY
      };

      TypeInfo[] typeInfos = new TypeInfo[] {
         typeInfo
      };
      return typeInfos;
   }

   public ResultSet getProperties(PropertyRequestSpec propertyRequestSpec) {
      // An empty request is rejected with an exception rather than answered with an empty result
      // set.
      if (propertyRequestSpec == null
         || propertyRequestSpec.properties == null
         || propertyRequestSpec.objects == null
         || propertyRequestSpec.properties.length <= 0
         || propertyRequestSpec.objects.length <= 0) {

         _logger.error("Requested properties is empty");
         throw new IllegalArgumentException("Request properties is empty.");
      }

      String[] objectTypes = null;

      // parameter is the array of object types
      PropertySpec customAttributeFieldsProperty = propertyRequestSpec.properties[0];
      // Only the first parameter of the first requested property is read. Without it objectTypes
      // stays null and every object gets an empty array.
      if (customAttributeFieldsProperty.parameters != null &&
         customAttributeFieldsProperty.parameters.length > 0) {
         objectTypes = getObjectTypesAsStringArray(customAttributeFieldsProperty.parameters[0].parameter);
      }

      // Constructing the result set
      ResultSet resultSet = new ResultSet();
      ArrayList<ResultItem> resultItems = new ArrayList<ResultItem>();

      // Fetching the custom attributes fields
      for (Object resourceObject : propertyRequestSpec.objects) {
         // Non-MoRef objects and requests without object types still get an item with an empty
         // array, so there is one item per requested object, in order.
         CustomAttributeData[] customFieldsProperty = new CustomAttributeData[0];

         if (resourceObject instanceof ManagedObjectReference && objectTypes != null && objectTypes.length > 0) {
            ManagedObjectReference resourceMor = (ManagedObjectReference) resourceObject;

            // The set merges definitions matched by more than one requested type through
            // CustomAttributeData equals and hashCode. Result order is not defined.
            Set<CustomAttributeData> fieldsCollection = new HashSet<CustomAttributeData>();
            // Get all the custom fields for every requested object type
            for (String objectType : objectTypes) {
               fieldsCollection.addAll(getCustomAttributeFields(resourceMor, objectType));
            }

            customFieldsProperty = fieldsCollection.<CustomAttributeData>toArray(new CustomAttributeData[0]);
         }

         // Constructing the result item
         ResultItem item = new ResultItem();
         item.resourceObject = resourceObject;
         PropertyValue propValue = new PropertyValue();
         propValue.resourceObject = resourceObject;
         propValue.propertyName = CUSTOM_ATTRIBUTES_FIELDS_PROPERTY;
         propValue.value = customFieldsProperty;
         item.properties = new PropertyValue[] {
            propValue
         };
         resultItems.add(item);
      }
      resultSet.items = resultItems.toArray(new ResultItem[0]);
      return resultSet;
   }

   /**
    * Get the object type(s) requested for the Custom Attributes.
    *
    * @return the array of object types in String format, or null if the
    *         parameter is not a string or an array of strings
    */
   private String[] getObjectTypesAsStringArray(Object objectTypesObj) {
      String[] objectTypes = null;

      // Accepts a String, a String[] or an Object[] of Strings. One non-String element makes the
      // whole result null, which leads to empty arrays.
      if (objectTypesObj instanceof String[]) {
         objectTypes = (String[]) objectTypesObj;
      } else if (objectTypesObj instanceof Object[]) {
         Object[] tmpObjectTypes = (Object[]) objectTypesObj;
         objectTypes = new String[tmpObjectTypes.length];

         for (int i = 0; i < tmpObjectTypes.length; i++) {
            Object objectType = tmpObjectTypes[i];
            if (objectType instanceof String) {
               objectTypes[i] = (String) objectType;
            } else {
               return null;
            }
         }
      } else if (objectTypesObj instanceof String) {
         String objectType = (String) objectTypesObj;
         objectTypes = new String[1];
         objectTypes[0] = objectType;
      }

      return objectTypes;
   }

   /**
    * Gets the custom fields for the specified object type
    * @param objectRef reference
    * @param objectType type of the object
    * @return The custom fields array of the specified object reference and object type
    */
   private ArrayList<CustomAttributeData> getCustomAttributeFields(ManagedObjectReference objectRef, String objectType) {
      // A null manager yields an empty list rather than an error.
      CustomFieldsManager manager = MixedUtil.getCustomFieldManager(objectRef);
      ArrayList<CustomAttributeData> retVal = new ArrayList<CustomAttributeData>();

      if (manager != null) {
         CustomFieldsManager.FieldDef[] fields = manager.getField();

         // Each definition is tagged with the GUID of the server it came from.
         String serverGuid = manager._getRef().getServerGuid();
         // Matching is a substring test on the type name, so "Host" matches "HostSystem". A null
         // objectType matches only untyped fields.
         for (CustomFieldsManager.FieldDef fieldDef :
               (fields != null ? fields : new CustomFieldsManager.FieldDef[0])) {
            // Fields without an object type apply to any object; otherwise
            // accept the "any" parameter or a matching type name
            if (fieldDef.managedObjectType == null ||
               fieldDef.managedObjectType.getName() == null ||
               (objectType != null &&
                  (objectType.equals(ANY_OBJECT_TYPE_PARAMETER) ||
                  fieldDef.managedObjectType.getName().contains(objectType)))
               ) {
               CustomAttributeData customAttributeData = new CustomAttributeData();
               customAttributeData.fieldDef = fieldDef;
               customAttributeData.serverGuid = serverGuid;
               retVal.add(customAttributeData);
            }
         }
      }
      return retVal;
   }
}
