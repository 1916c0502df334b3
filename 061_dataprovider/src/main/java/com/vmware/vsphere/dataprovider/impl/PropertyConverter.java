package com.vmware.vsphere.dataprovider.impl;

import com.vmware.cis.data.provider.ResourceModelTypes.PropertyPredicate.ComparisonOperator;
import com.vmware.vapi.bindings.type.EnumType;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.MessageKeys;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class is a utility class to convert the given data value.
 *
 * It converts between the data value in API and data value in Hibernate,
 * e.g. between a Boolean value in the API and an Enum value in Hibernate.
 * Converters are looked up by name through reflection.
 */
public class PropertyConverter {

   /*
    * The logger
    */
   private final static Logger logger = LoggerHelper.getLogger(PropertyConverter.class);

   /**
    * Converts hibernate property value to client-side property value.
    */
   public static Object toClientValue(Object hibernateValue, Properties propertyDetails) {
      // A null value is returned unconverted, so converters never receive null from this path.
      if (propertyDetails != null && hibernateValue != null) {
         String converterName = propertyDetails.getProperty("toClientConverter");
         if (converterName == null) {
            //There is not client value converter.
            return hibernateValue;
         }

         try {
            // Converters are found by name from the "toClientConverter" property, so that value
            // must match a static method here taking (Object, Properties). Renaming a converter
            // breaks every mapping that names it.
            Method converter = DataserviceUtil.getMethod(PropertyConverter.class, converterName,
                    Object.class, Properties.class);
            // A static converter is invoked with a null receiver. Any exception it throws arrives
            // wrapped in InvocationTargetException and is reported as InternalServerError by the
            // second catch.
            return converter.invoke(null,
                    new Object[] {hibernateValue, propertyDetails});
         } catch (NoSuchMethodException ex) {
            logger.error(ex, "Custom method {0} is not found!", converterName);
            throw new InternalServerError();
         } catch (Exception ex) {
            logger.error(ex, "Custom method {0} invocation failed!", converterName);
            throw new InternalServerError();
         }
      } else {
         return hibernateValue;
      }
   }

   /**
    * Converts client-side property value to hibernate property value.
    */
   public static Object fromClientValue(Object clientValue, Properties propertyDetails,
            AtomicReference<ComparisonOperator> opReference) {
      if (propertyDetails == null) {
         return clientValue;
      }

      String converterName = propertyDetails.getProperty("fromClientConverter");
      if (converterName == null) {
         return clientValue;
      }

      try {
         // This lookup uses the three-argument signature (Object, Properties, AtomicReference), so
         // only converters with that overload can serve as "fromClientConverter".
         Method converter = DataserviceUtil.getMethod(PropertyConverter.class,
                 converterName, Object.class, Properties.class, AtomicReference.class);
         // The converter may change the operator held in opReference, as booleanToEnum does, so
         // the caller must read it back after this returns.
         return converter.invoke(null,
                 new Object[] {clientValue, propertyDetails, opReference});
      } catch (NoSuchMethodException ex) {
         logger.error(ex, "Custom method {0} is not found!", converterName);
         throw new InternalServerError();
      } catch (Exception ex) {
         if (ex instanceof InvocationTargetException && ex.getCause() instanceof InvalidArgument) {
            throw (InvalidArgument) ex.getCause();
         }
         logger.error(ex, "Custom method {0} invocation failed!", converterName);
         throw new InternalServerError();
      }
   }

   /**
    * Converts client-side property values to hibernate property values.
    */
   public static Object[] fromClientValues(Object[] clientValues, Properties propertyDetails) {
      ArrayList<Object> ret = new ArrayList<Object>(clientValues.length);
      for (Object value : clientValues) {
         // A converter cannot adjust the comparison for a value inside a list, so a changed
         // operator is rejected below. An empty input gives an empty array.
         AtomicReference<ComparisonOperator> opReference =
                 new AtomicReference<ComparisonOperator>(ComparisonOperator.EQUAL);
         Object obj = fromClientValue(value, propertyDetails, opReference);
         // This also catches the String[] returned by splitByPattern, since String[] is an
         // Object[].
         if (obj instanceof Object[] || opReference.get() != ComparisonOperator.EQUAL) {
            // A value that converts to several values, or that needs a changed operator, cannot
            // be used in a list of values
            throw (InvalidArgument) VapiErrorBuilder.build(
                  InvalidArgument.class, MessageKeys.invalid_argument,
                  "QuerySpec.Filter.Criteria.ComparisonOpertor is invalid for " + value);
         } else {
            ret.add(obj);
         }
      }
      return ret.toArray();
   }

   @SuppressWarnings("unused")
   private static String appendByPattern(Object clientValue, Properties propertyDetails) {
      String hibernateValue = null;
      if (clientValue instanceof String == false) {
         logger.error(
                 "Custom method appendByPattern expects argument {0} to be of type String "
                         + "instead of {1}.", clientValue, clientValue.getClass());
         throw new InternalServerError();
      } else {
         hibernateValue = (String) clientValue;
      }

      String pattern = propertyDetails.getProperty("arguments");
      String NamePattern = propertyDetails.getProperty("hibernateName");

      String clientValueTobeMapped = null;
      // The regex argument is always null here, so extractProperty returns hibernateValue
      // unchanged.
      String result = extractProperty(clientValueTobeMapped, hibernateValue, NamePattern);
      if ((pattern != null) && (NamePattern != null) && (result != null)) {
         // Substitute the value into the pattern in place of the hibernate name
         return pattern.replace(NamePattern, result);
      } else {
         return result;
      }
   }

   @SuppressWarnings("unused")
   private static Object splitByPattern(Object value, Properties propertyDetails,
            AtomicReference<ComparisonOperator> opReference) {

      String clientValue = null;
      if (value instanceof String == false) {
         throw (InvalidArgument) VapiErrorBuilder.build(
               InvalidArgument.class, MessageKeys.invalid_argument,
               "QuerySpec.Filter.Criteria.ComparableValue " + value);
      } else {
         clientValue = (String) value;
      }

      String pattern = propertyDetails.getProperty("arguments");
      // "arguments" is used as a regex. A result with several elements is rejected by
      // fromClientValues.
      String matches[] = clientValue.split(pattern);

      return matches;

   }

   /**
    * Converts client-side property value to hibernate property value
    *  by extracting its value per the pattern.
    */
   @SuppressWarnings("unused")
   private static String extractByPattern(Object value, Properties propertyDetails,
            AtomicReference<ComparisonOperator> opReference) {

      String clientValue = null;
      if (value instanceof String == false) {
         throw (InvalidArgument) VapiErrorBuilder.build(
               InvalidArgument.class, MessageKeys.invalid_argument,
               "QuerySpec.Filter.Criteria.ComparableValue " + value);
      } else {
         clientValue = (String) value;
      }

      String rm = propertyDetails.getProperty("arguments");
      String actualValuePattern = propertyDetails.getProperty("hibernateName");

      // With arguments "vm-NAME-x", hibernateName "NAME" and value "vm-42-x", the result is "42".
      return extractProperty(rm, clientValue, actualValuePattern);
   }

   /**
    * Extracts the actual value out of {@code propertyVal}. The {@code regex} is split
    * around the actual property name and each resulting part is removed from the value.
    *
    * @param regex regex string
    * @param propertyVal Value string
    * @param actualPropName Actual property name string
    *
    * @return the extracted string, or {@code propertyVal} if any argument is null
    */
   private static String extractProperty(String regex, String propertyVal, String actualPropName) {
      if (regex == null || actualPropName == null || propertyVal == null) {
         return propertyVal;
      }
      String result = propertyVal;
      // The parts are regexes, so metacharacters in them match patterns rather than literal text.
      // String.split drops trailing empty parts, so a name at the end of the regex leaves only the
      // prefix to remove.
      String array[] = regex.split(actualPropName);
      for (int i = 0; i < array.length; i++) {
         // Remove the first match of each part; what remains is the required string
         result = result.replaceFirst(array[i], "");
      }
      return result;
   }

   /**
    * Converts a Boolean value to client-side String value.
    */
   private static String booleanToString(Object hibernateValue, Properties propertyDetails) {
      boolean booleanValue;
      if (hibernateValue instanceof Boolean) {
         booleanValue = ((Boolean) hibernateValue).booleanValue();
      }
      //Programmatic invocation.
      else if (hibernateValue instanceof String) {
         booleanValue = DataserviceUtil.convertToBoolean((String) hibernateValue);
      } else {
         logger.error(
                 "Custom method booleanToString expects argument {0} to be of type Boolean "
                         + "instead of {1}.", hibernateValue, hibernateValue.getClass());
         throw new InternalServerError();
      }

      String valueString = propertyDetails.getProperty("arguments");
      // Asserts run only when assertions are enabled. Without "arguments", split fails instead.
      assert (valueString != null);

      String[] values = valueString.split(",");
      assert (values.length > 1);//Only two boolean values.

      // With arguments "Yes,No", true gives "Yes" and false gives "No". Entries after the second
      // are ignored.
      return booleanValue ? values[0] : values[1];
   }

   /**
    * Converts a Boolean value to client-side String value.
    * @see #booleanToString(Object, Properties)
    */
   @SuppressWarnings("unused")
   private static String booleanToString(Object hibernateValue, Properties propertyDetails,
            AtomicReference<ComparisonOperator> opReference) {
      return booleanToString(hibernateValue, propertyDetails);
   }

   /**
    * Converts client-side string value to hibernate boolean value.
    */
   @SuppressWarnings("unused")
   private static Boolean stringToBoolean(Object value, Properties propertyDetails) {
      if (value instanceof String == false) {
         throw (InvalidArgument) VapiErrorBuilder.build(
               InvalidArgument.class, MessageKeys.invalid_argument,
               "QuerySpec.Filter.Criteria.ComparableValue " + value);
      }
      String valueString = propertyDetails.getProperty("arguments");
      assert (valueString != null);

      String[] values = valueString.split(",");
      assert (values.length > 1);//Only two parameters.

      // Matching is exact and case-sensitive. Any other string is rejected as an invalid argument.
      if (value.equals(values[0])) {
         return true;
      } else if (value.equals(values[1])) {
         return false;
      } else {
         throw (InvalidArgument) VapiErrorBuilder.build(
               InvalidArgument.class, MessageKeys.invalid_argument,
               "QuerySpec.Filter.Criteria.ComparableValue " + value);
      }

   }

   /**
    * Converts client-side string value to hibernate boolean value.
    * @see #stringToBoolean(Object, Properties)
    */
   @SuppressWarnings("unused")
   private static Boolean stringToBoolean(Object value, Properties propertyDetails,
            AtomicReference<ComparisonOperator> opReference) {
      return stringToBoolean(value, propertyDetails);
   }

   /**
    * Converts hibernate Enum value to client-side boolean value.
    */
   @SuppressWarnings("unused")
   private static Boolean enumToBoolean(Object value, Properties propertyDetails) {
      String hibernateValue;
      if (value instanceof Enum) {
         @SuppressWarnings("rawtypes")
         Enum temp = (Enum) value;
         hibernateValue = temp.name();
      } else if (value instanceof String) {
         //Programmatic invocation.
         hibernateValue = (String) value;
      } else {
         logger.error(
                 "Custom method enumToBoolean expects argument {0} to be of type String "
                         + "instead of {1}.", value, value.getClass());
         throw new InternalServerError();
      }

      String valueString = propertyDetails.getProperty("arguments");
      assert (valueString != null);

      // "arguments" is one enum name, not a list. Only that exact name maps to true, and every
      // other constant maps to false.
      return hibernateValue.equals(valueString) ? true : false;
   }

   /**
    * Converts client-side boolean value to hibernate Enum value.
    */
   @SuppressWarnings({"unused", "unchecked", "rawtypes"})
   private static Object booleanToEnum(Object value, Properties propertyDetails,
            AtomicReference<ComparisonOperator> opReference) {
      if (value instanceof Boolean == false) {
         throw (InvalidArgument) VapiErrorBuilder.build(
               InvalidArgument.class, MessageKeys.invalid_argument,
               "QuerySpec.Filter.Criteria.ComparableValue " + value);
      }
      String valueSet = propertyDetails.getProperty("arguments");
      assert (valueSet != null);
      // A false value is expressed by reversing the comparison operator.
      reverseOperator(opReference, value);
      String hibernateType = propertyDetails.getProperty("hibernateType");
      if (hibernateType != null) {
         // The enum class is resolved from its name in "hibernateType".
         Class<?> clazz = DataserviceUtil.getClass(hibernateType);
         EnumType type = new EnumType(hibernateType, (Class) clazz);
         ApiEnumerationEnumConverter converter = new ApiEnumerationEnumConverter();
         return converter.fromValue(new StringValue(valueSet), type);
      } else {
         // Without a hibernate type the plain string value is used.
         return valueSet;
      }
   }

   /**
    * Convert NOT EQUAL to EQUAL and vice-versa.
    * @param opReference Referenced argument
    * @param value Boolean
    */
   public static void reverseOperator(
           AtomicReference<ComparisonOperator> opReference, Object value) {
      Boolean booleanValue = (Boolean) value;
      // A true value leaves the operator alone. Null or non-Boolean values fail on the unboxing or
      // the cast above.
      if (!booleanValue) {
         //Update to reverse operator.
         boolean reversalDone = opReference.compareAndSet(ComparisonOperator.EQUAL,
                 ComparisonOperator.NOT_EQUAL);
         // The second swap runs only if the first did not happen. Doing both unconditionally would
         // turn NOT_EQUAL back into EQUAL. Operators other than these two are left unchanged.
         if (!reversalDone) {
            opReference.compareAndSet(ComparisonOperator.NOT_EQUAL,
                    ComparisonOperator.EQUAL);
         }
      }
   }
}
