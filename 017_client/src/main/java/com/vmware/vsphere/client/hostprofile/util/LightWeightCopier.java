package com.vmware.vsphere.client.hostprofile.util;

import com.vmware.vim.binding.vim.profile.Policy;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Makes shallow copies that keep only scalar data and Policy arrays. Fields and the constructor
 * are reached by reflection through public members only.
 */
public class LightWeightCopier {
   private static final Log _logger = LogFactory.getLog(LightWeightCopier.class);

   private LightWeightCopier() {
   }

   /**
    * Shallow copy an object. arrays, raw objects shall be set to null unless arrays
    * are arrays of Policy , in which case we retain the reference. If we encounter
    * a primitive type, or a boxed type, we copy values.
    *
    * @param original
    * @return copy of original with limited amount of fields set, or the original if copying fails.
    */
   public static Object copy(final Object original) {
      if (original == null) {
         return null;
      }
      // Policies come back as the same instance, so changes to the result also change the
      // original.
      if (original instanceof Policy) {
         // Policies are returned as they are, without copying.
         return original;
      }
      try {
         return copyShallow(original);
      } catch (Exception exc) {
         _logger.error("Copying " + original.toString() + " failed", exc);
      }
      // Any failure, such as a missing public no-argument constructor or a field that cannot be
      // set, returns the original itself. Callers cannot tell from the result whether a copy was
      // made.
      return original;
   }

   /**
    * Creates a new instance of the original's class and copies or nullifies its public fields.
    *
    * @param original object to copy
    * @return the shallow copy
    * @throws Exception if the copy cannot be created
    */
   private static Object copyShallow(final Object original) throws Exception {
      if (original == null) {
         return null;
      }

      Object result = construct(original);
      // getFields returns public fields only, inherited ones included; skipField then drops the
      // static ones.
      Field[] fields = original.getClass().getFields();
      for (Field field : fields) {
         if (skipField(field)) {
            continue;
         }
         if (nullifyField(field)) {
            field.set(result, null);
         } else {
            field.set(result, field.get(original));
         }
      }
      return result;
   }

   /**
    * Skip certain fields, as we are not interested in them.
    *
    * @param field to be tested
    * @return true, if field to be skipped
    */
   private static Boolean skipField(final Field field) {
      if (field == null) {
         return true;
      }
      int modifiers = field.getModifiers();
      if (Modifier.isStatic(modifiers) || Modifier.isPrivate(modifiers)) {
         return true;
      }
      return false;
   }

   /**
    * Simple nullification policy for fields. refer to copy method's description.
    *
    * @param field to be nullified
    * @return true if the field should be set to null in the copy
    */
   private static Boolean nullifyField(final Field field) {
      Class<?> clazz = field.getType();
      // Checked before the generic array rule. Policy[] references are shared with the original,
      // not cloned.
      if (isPolicyArrayClass(clazz)) {
         return false;
      }
      if (clazz.isArray()) {
         return true;
      }
      // Primitives, boxed primitives and String are copied by value; every other object field is
      // left null.
      if (clazz.isPrimitive() || isBuiltInType(clazz)) {
         return false;
      }

      // Object.
      return true;
   }

   /**
    * @param clazz class to check
    * @return true if the class is an array of Policy elements
    */
   private static Boolean isPolicyArrayClass(final Class<?> clazz) {
      if (clazz == null) {
         return false;
      }
      if (!clazz.isArray()) {
         return false;
      }
      Class<?> componentClazz = clazz.getComponentType();
      if (!Policy.class.isAssignableFrom(componentClazz)) {
         return false;
      }
      return true;
   }

   /**
    * @param clazz class to check
    * @return true if the class is a boxed primitive type or String
    */
   private static Boolean isBuiltInType(final Class<?> clazz) {
      if (clazz == null) {
         return false;
      }
      return clazz.equals(Boolean.class) || clazz.equals(Character.class) || clazz.equals(Byte.class)
            || clazz.equals(Short.class) || clazz.equals(Integer.class) || clazz.equals(Long.class)
            || clazz.equals(Float.class) || clazz.equals(Double.class) || clazz.equals(String.class);
   }

   /**
    * Creates a new instance of the original's class through its public no-argument constructor.
    *
    * @param original object whose class is instantiated
    * @return the new instance
    * @throws Exception if the instance cannot be created
    */
   private static Object construct(final Object original) throws Exception {
      if (original == null) {
         return null;
      }
      Object copy = null;
      Class<?> clazz = original.getClass();
      // Throws NoSuchMethodException when the class has no public no-argument constructor, and
      // copy then falls back to the original.
      Constructor<?> ctor = clazz.getConstructor();
      copy = ctor.newInstance();
      return copy;
   }
}
