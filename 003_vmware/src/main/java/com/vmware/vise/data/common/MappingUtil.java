package com.vmware.vise.data.common;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

/**
 * Matches requested types and properties against the templates of a getter's mapping
 * ({@link PathTemplate}) and builds the getter's arguments.
 */
public final class MappingUtil {

   private MappingUtil() {
   }

   /**
    * @param discoveredArgsByName receives the values of the templates' variables, may be null
    * @return whether the type and property match the templates
    */
   public static boolean matchesMapping(String typeTemplate, String propertyTemplate,
         String type, String property, Map<String, Object> discoveredArgsByName) {
      return PathTemplate.match(typeTemplate, type == null ? "" : type, discoveredArgsByName)
            && PathTemplate.match(propertyTemplate, property, discoveredArgsByName);
   }

   /**
    * Builds the arguments of a getter: a parameter annotated with {@link PathParam} gets the
    * variable of that name, the others get the given arguments in order (the object, then the
    * property's parameter), as the parameter's type takes them (see {@link #asType}).
    */
   public static Object[] resolveArgs(Method method, Object[] args,
         Map<String, Object> discoveredArgsByName) {
      Annotation[][] parameterAnnotations = method.getParameterAnnotations();
      Object[] methodArgs = new Object[parameterAnnotations.length];
      int nextArg = 0;
      for (int i = 0; i < methodArgs.length; i++) {
         PathParam pathParam = null;
         for (Annotation annotation : parameterAnnotations[i]) {
            if (annotation instanceof PathParam) {
               pathParam = (PathParam) annotation;
            }
         }
         if (pathParam != null) {
            methodArgs[i] = (discoveredArgsByName == null) ? null
                  : discoveredArgsByName.get(pathParam.value());
         } else if (nextArg < args.length) {
            methodArgs[i] = asType(args[nextArg++], method.getParameterTypes()[i]);
         }
      }
      return methodArgs;
   }

   /**
    * A value given as plain JSON (an array as Object[], bytes as base64 text) as the type takes
    * it: an Object[] as a list or as an array of the type's elements, base64 text as bytes; any
    * other value as it is.
    */
   static Object asType(Object value, Class<?> type) {
      if (type == byte[].class && value instanceof String) {
         return Base64.getDecoder().decode((String) value);
      }
      if (!(value instanceof Object[]) || type.isInstance(value)) {
         return value;
      }
      Object[] values = (Object[]) value;
      if (type.isAssignableFrom(ArrayList.class)) {
         return new ArrayList<Object>(Arrays.asList(values));
      }
      if (!type.isArray() || type.getComponentType().isPrimitive()) {
         return value;
      }
      Object array = Array.newInstance(type.getComponentType(), values.length);
      for (int i = 0; i < values.length; i++) {
         Object element = asType(values[i], type.getComponentType());
         if (element != null && !type.getComponentType().isInstance(element)) {
            return value;
         }
         Array.set(array, i, element);
      }
      return array;
   }
}
