/*
 * Reflection and string-conversion helpers for mapping values. A class lookup failure is logged
 * and becomes InternalServerError. Each of the three string converters logs the bad input and
 * throws InvalidArgument carrying the raw string, so callers get vAPI errors instead of the
 * library exceptions. A single static DateTimeConverter is reused for every calendar parse.
 */
package com.vmware.vsphere.dataprovider.impl;

import com.vmware.vapi.data.ConstraintValidationException;
import com.vmware.vapi.internal.util.DateTimeConverter;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vsphere.dataprovider.util.MessageKeys;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.lang.reflect.Method;
import java.util.Calendar;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements method for util functionalities, e.g. Instantiate Class
 *
 */
public class DataserviceUtil {

   private static final Logger logger = LoggerHelper.getLogger(DataserviceUtil.class);
   
   private static final DateTimeConverter dateTimeConverter = new DateTimeConverter();

   /**
    * Resolves a fully qualified name with Class.forName; an unknown name is logged and reported as
    * a server error, not an argument error.
    */
   public static Class<?> getClass(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         logger.error(e, "The class {0} could not be located.", new Object[] { className });
         throw new InternalServerError();
      }
   }
   
   /**
    * When methodName holds a dot, the part before the last dot names the class and replaces clazz:
    * "a.b.C.convert" looks up class a.b.C and method convert. getDeclaredMethod finds only methods
    * declared on that class itself, not inherited ones, and the parameter types must match.
    */
   public static Method getMethod(
      Class<?> clazz, String methodName, Class<?>... parameterTypes) throws NoSuchMethodException,
         SecurityException {

      int lastIndexOfDot = methodName.lastIndexOf(".");
      if (lastIndexOfDot != -1) {
         clazz = DataserviceUtil.getClass(methodName.substring(0, lastIndexOfDot));
         methodName = methodName.substring(lastIndexOfDot + 1);
      }

      return clazz.getDeclaredMethod(methodName, parameterTypes);
   }

   public static Boolean convertToBoolean(String stringValue) throws InvalidArgument {
      try {
         // Matching is exact and case-sensitive: "true" gives true, "false" gives false, and
         // anything else, such as "TRUE", "yes" or null, raises IllegalArgumentException.
         return BooleanUtils.toBoolean(stringValue,
            Constants.TRUE_STR,
            Constants.FALSE_STR);
      } catch (IllegalArgumentException e) {
         logger.error(e, "Received illegal string {0} which could not be converted to boolean value.",
            new Object[] {
               stringValue
            });
         throw VapiErrorBuilder.build(InvalidArgument.class,
            MessageKeys.invalid_argument, new Object[] {
               stringValue
            });
      }
   }

   public static Long convertToLong(String stringValue) throws InvalidArgument {
      try {
         // strip trims surrounding whitespace, so " 42 " parses to 42; null stays null, and
         // parseLong then throws NumberFormatException, so null also ends as InvalidArgument.
         return Long.parseLong(StringUtils.strip(stringValue));
      } catch (NumberFormatException e) {
         logger.error(e, "Received illegal string {0} which could not be converted to long value.",
            new Object[] {
               stringValue
            });
         throw VapiErrorBuilder.build(InvalidArgument.class,
            MessageKeys.invalid_argument, new Object[] {
               stringValue
            });
      }
   }

   public static Calendar convertToCalendar(String stringValue) {
      try {
         // Input the converter rejects surfaces as ConstraintValidationException and is rethrown
         // as InvalidArgument.
         return dateTimeConverter.fromStringValue(stringValue);
      } catch (ConstraintValidationException ex) {
         logger.error(ex, "Received illegal string {0} which could not be converted to Calendar value.",
            new Object[] {
               stringValue
            });
         throw VapiErrorBuilder.build(InvalidArgument.class,
            MessageKeys.invalid_argument, new Object[] {
               stringValue
            });
      }

   }

}
