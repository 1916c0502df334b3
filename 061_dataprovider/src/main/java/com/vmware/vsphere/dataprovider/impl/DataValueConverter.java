package com.vmware.vsphere.dataprovider.impl;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.type.EnumType;
import com.vmware.vapi.data.BooleanValue;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.DoubleValue;
import com.vmware.vapi.data.IntegerValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.internal.util.DateTimeConverter;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

/**
 * This class is used to convert between the Java data values and DataValue objects.
 */
public class DataValueConverter {

   /**
    * One mapper is shared by every static conversion call.
    */
   private static JsonMapper mapper = new JsonMapper();

   /**
    * This method converts one Java data object to the corresponding DataValue object. It takes an
    * annotation for the target property in the hibernate model with details such as
    * {hibernateName=op_key, vmodlType=java.lang.String, hibernateType=SIMPLE,
    * fromClientConverter={}, toClientConverter={}}
    *
    * @param obj
    *           java data object
    * @param propertyDetails
    *           details from Annotation in Hibernate object.
    * @return DataValue
    */
   @SuppressWarnings({
      "unchecked", "rawtypes"
   })
   public static DataValue toDataValue(Object obj, Properties propertyDetails) {
      // Null input gives null output before the property details are looked at.
      if (obj == null) {
         return null;
      }
      // check if the field has an vmodl type, else return the simple type
      String vmodlType = propertyDetails == null ? null : propertyDetails
               .getProperty(Constants.VMODL_TYPE);
      // When vmodlType names neither an enumeration nor a structure, conversion falls through to
      // the plain Java type checks below.
      if (vmodlType != null) {
         String hibernateType = propertyDetails.getProperty(Constants.HIBERNATE_TYPE);
         // Its complex type convert to structure
         Class<?> vmodlClass = DataserviceUtil.getClass(vmodlType); // vmodl class
         if (ApiEnumeration.class.isAssignableFrom(vmodlClass)) {
            Class<?> hibernateClass = DataserviceUtil.getClass(hibernateType);
            // The enum type is built from the hibernateType class, so hibernateType must hold a
            // loadable class name for enum properties.
            EnumType enumType = new EnumType(hibernateType, (Class) hibernateClass); // use hibernate class,
                                                                                     // fallback
            ApiEnumerationEnumConverter enumConverter = new ApiEnumerationEnumConverter();
            return enumConverter.toValue(obj, enumType);
         } else if (Structure.class.isAssignableFrom(vmodlClass)) {
            // This is JSON type, unmarshall
            if (hibernateType != null && Constants.JSON.equals(hibernateType)) {
               // For JSON-typed properties the stored value must be a String holding the JSON
               // text.
               String stringProperty = (String) obj;
               // the string is a valid json, transform to data value and then to structure and then
               // get the data structure from it
               return ((Structure) mapper.fromJson(vmodlClass, stringProperty))
                        ._getDataValue();
            } else {
               // This is simple type, no need for json conversion
               return ((Structure) obj)._getDataValue();
            }
         }
      }
      if (obj instanceof Boolean) {
         return BooleanValue.getInstance((Boolean) obj);
      } else if (obj instanceof Integer) {
         return new IntegerValue((Integer) obj);
      } else if (obj instanceof String) {
         return new StringValue((String) obj);
      } else if (obj instanceof URI) {
         return new StringValue(obj.toString());
      } else if (obj instanceof Long) {
         // A Long is sent as text when the property's vmodlType is java.lang.String, compared
         // case-insensitively, so 42L becomes "42".
         if (propertyDetails != null
                  && Constants.STRING_TYPE.equalsIgnoreCase(propertyDetails
                           .getProperty(Constants.VMODL_TYPE))) {
            Long longValue = (Long) obj;
            return new StringValue(longValue.toString());
         } else {
            return new IntegerValue((Long) obj);
         }
      } else if (obj instanceof Double) {
         return new DoubleValue((Double) obj);
      } else if (obj instanceof Calendar) {
         // Calendars are sent as vAPI date-time strings.
         return new StringValue(new DateTimeConverter().toStringValue((Calendar) obj));
      } else if (obj instanceof char[]) {
         return new StringValue(new String((char[]) obj));
      } else if (obj instanceof List<?>) {
         // Every list element is treated as a Structure; any other element type fails with
         // ClassCastException.
         List<Structure> listObj = (List<Structure>) obj;
         final ListValue listValue = new ListValue();
         for (Structure struct : listObj) {
            listValue.add(struct._getDataValue());
         }
         return listValue;
      }
      // Unrecognized Java types produce null, the same as null input.
      return null;
   }

   /**
    * This method converts a DataValue object to the corresponding Java data object.
    *
    * @param value
    *           The input DataValue object.
    * @param propertyDetails
    *           details from Annotation in Hibernate object
    * @return The read Java value.
    */
   @SuppressWarnings({
      "unchecked", "rawtypes"
   })
   public static Object fromDataValue(DataValue value, Properties propertyDetails) {
      String vmodlType = propertyDetails == null ? null : propertyDetails
               .getProperty(Constants.VMODL_TYPE);
      if (vmodlType != null) {
         // A null value returns early only when vmodlType is set; otherwise no instanceof check
         // matches it and the method still ends in null.
         if (value == null) {
            return null;
         }
         String hibernateType = propertyDetails.getProperty(Constants.HIBERNATE_TYPE);
         Class<?> vmodlClass = DataserviceUtil.getClass(vmodlType);
         if (ApiEnumeration.class.isAssignableFrom(vmodlClass)) {
            Class<?> hibernateClass = DataserviceUtil.getClass(hibernateType);
            EnumType enumType = new EnumType(hibernateType, (Class) hibernateClass); // use hibernate class,
                                                                                     // fallback
            ApiEnumerationEnumConverter enumConverter = new ApiEnumerationEnumConverter();
            // Enumeration values must arrive as a StringValue.
            return enumConverter.fromValue((StringValue) value, enumType);
         }
         // No need to worry about structure
      }
      if (value instanceof BooleanValue) {
         return new Boolean(((BooleanValue) value).getValue());
      } else if (value instanceof StringValue) {
         String stringValue = ((StringValue) value).getValue();
         // The hibernateType decides whether the string is parsed into a URI, Boolean, Long or
         // Calendar; any other type keeps the raw string.
         if (propertyDetails != null) {
            if (Constants.URI_TYPE.equalsIgnoreCase(propertyDetails
                     .getProperty(Constants.HIBERNATE_TYPE))) {
               return URI.create(stringValue);
            } else if (Constants.BOOLEAN_TYPE.equalsIgnoreCase(propertyDetails
                     .getProperty(Constants.HIBERNATE_TYPE))) {
               return DataserviceUtil.convertToBoolean(stringValue);
            } else if (Constants.LONG_TYPE.equalsIgnoreCase(propertyDetails
                     .getProperty(Constants.HIBERNATE_TYPE))) {
               return DataserviceUtil.convertToLong(stringValue);
            } else if (Constants.CALENDAR_TYPE.equalsIgnoreCase(propertyDetails
                     .getProperty(Constants.HIBERNATE_TYPE))) {
               return DataserviceUtil.convertToCalendar(stringValue);
            }
         }
         return stringValue;
      } else if (value instanceof DoubleValue) {
         return new Double(((DoubleValue) value).getValue());
      } else if (value instanceof IntegerValue) {
         // Integers always come back as Long, so an Integer sent through toDataValue is returned
         // as a Long.
         return new Long(((IntegerValue) value).getValue());
      }
      // TODO: Read other types e.g. list and structure/enum types
      return null;
   }

   /**
    * This method converts an array of DataValue objects to an array of corresponding java data
    * objects.
    *
    * @param values
    *           List of DataValue objects.
    * @param propertyDetails
    *           details from Annotation in Hibernate object
    *
    * @return Array of Java data objects.
    */
   public static Object[] fromDataValues(List<DataValue> values, Properties propertyDetails) {
      // Output order follows input order, and every element is converted with the same property
      // details.
      ArrayList<Object> ret = new ArrayList<Object>();
      for (DataValue value : values) {
         ret.add(fromDataValue(value, propertyDetails));
      }
      return ret.toArray();
   }
}
