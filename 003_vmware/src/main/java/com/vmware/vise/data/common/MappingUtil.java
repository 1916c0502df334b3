package com.vmware.vise.data.common;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Matches requested types and properties against the templates of a getter's mapping
 * ({@link PathTemplate}) and builds the getter's arguments.
 */
public final class MappingUtil {
   private static final Log _logger = LogFactory.getLog(MappingUtil.class);

   /**
    * Reads a map as an object of a class by its public fields and setters; the values in the map
    * that are objects already (references, values whose class was named) are taken as they are.
    */
   private static final ObjectMapper CONVERTER = JsonMapper.builder()
         .visibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.PUBLIC_ONLY)
         .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
         .addModule(new SimpleModule("as-they-are").setSerializerModifier(new BeanSerializerModifier() {
            @Override
            public JsonSerializer<?> modifySerializer(SerializationConfig config,
                  BeanDescription description, JsonSerializer<?> serializer) {
               return !(serializer instanceof BeanSerializerBase) ? serializer
                     : new StdSerializer<Object>(Object.class) {
                        @Override
                        public void serialize(Object value, JsonGenerator gen,
                              SerializerProvider provider) throws IOException {
                           gen.writeEmbeddedObject(value);
                        }
                     };
            }
         }))
         .build();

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
    * A value given as plain JSON (an array as Object[], bytes as base64 text, an object as a map)
    * as the type takes it: an Object[] as a list or as an array of the type's elements, base64
    * text as bytes, a map as an object of the type (its members by name); any other value, or
    * one the type cannot take, as it is.
    */
   static Object asType(Object value, Class<?> type) {
      if (type == byte[].class && value instanceof String) {
         return Base64.getDecoder().decode((String) value);
      }
      if (value instanceof Map && !type.isInstance(value)) {
         try {
            return CONVERTER.convertValue(value, type);
         } catch (IllegalArgumentException e) {
            _logger.warn("The value " + value + " is not a " + type.getName() + ": " + e.getMessage());
            return value;
         }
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
