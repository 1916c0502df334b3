package com.vmware.vise.data.common;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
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
    * property's parameter).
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
            methodArgs[i] = args[nextArg++];
         }
      }
      return methodArgs;
   }
}
