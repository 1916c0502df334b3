package com.vmware.vise.data.query.impl;

import com.vmware.vise.core.model.CompositeException;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.common.MappingUtil;
import com.vmware.vise.data.common.PathTemplate;
import com.vmware.vise.data.common.UnsupportedPropertyException;
import com.vmware.vise.data.query.DataException;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.Config;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Property provider wrapper which parses the get properties methods and
 * provides ability to dispatch properties requests
 */
public class ServicePropertyProviderAdapter implements PropertyProviderAdapter {

   private PropertyProviderBean _providerInstance;
   // type to properties, for getProvidedTypeInfos()
   private Map<String, ArrayList<String>> _propertyByType;
   // property name to method, for getProperties()
   private Map<String, Method> _methodByGeneratedPropertyName;
   // type/property to method, for getProperties()
   // Note: type and property may contain patterns ({N}, *) which are resolved
   // when getProperties is invoked
   private Map<Pair<String, String>, Method> _methodByTypePropertyPair;

   private static final Log _logger = LogFactory.getLog(
         ServicePropertyProviderAdapter.class);

   public ServicePropertyProviderAdapter(PropertyProviderBean provider) {
      _providerInstance = provider;
      _propertyByType = new HashMap<String, ArrayList<String>>();
      _methodByGeneratedPropertyName = new HashMap<String, Method>();
      _methodByTypePropertyPair = new HashMap<Pair<String, String>, Method>();

      processProvider();
   }

   public TypeInfo[] getProvidedTypeInfos() {
      // Null, not an empty array, when no type was registered.
      if (_propertyByType.size() == 0) {
         return null;
      }

      ArrayList<TypeInfo> types = new ArrayList<TypeInfo>();
      for (Map.Entry<String, ArrayList<String>> entry : _propertyByType.entrySet()) {
         TypeInfo ti = new TypeInfo();
         ti.type = entry.getKey();
         ti.properties = entry.getValue().toArray(new String[0]);
         types.add(ti);
      }

      return types.toArray(new TypeInfo[0]);
   }

   @Override
   public ResultSet getProperties (PropertyRequestSpec propertyRequest) {
      ValidationUtil.paramsNotNull(propertyRequest);

      Object[] objects = propertyRequest.objects;
      PropertySpec[] properties = propertyRequest.properties;

      // Both an empty object list and an empty property list give null, not an empty ResultSet, so
      // callers must check for null.
      if (objects == null || objects.length == 0 || properties == null || properties.length == 0) {
         return null;
      }

      ResultSet result = new ResultSet();

      List<DataException> faults = new ArrayList<DataException>();

      ArrayList<ResultItem> items = new ArrayList<ResultItem>();

      // One ResultItem is added per (PropertySpec, object) pair, so an object repeats once per
      // spec: 2 specs and 3 objects give 6 items.
      for (PropertySpec propSpec : properties) {
         // Parameters are keyed by property name; if a spec lists the same name twice, the later
         // ParameterSpec wins.
         HashMap<String, ParameterSpec> parameterByPropMap = new HashMap<String, ParameterSpec>();
         if (propSpec.parameters != null) {
         for (ParameterSpec paramSpec : propSpec.parameters) {
            parameterByPropMap.put(paramSpec.propertyName, paramSpec);
         }
         }
         for (Object ref : objects) {
            ResultItem ri = new ResultItem();
            ri.resourceObject = ref;
            items.add(ri);
            ArrayList<PropertyValue> propertyValues = new ArrayList<PropertyValue>();
            for (String property : propSpec.propertyNames) {
               Map<String, Object> discoveredArgsByName = null;
               // First check if the property is defined in a get method
               // annotated with @type
               Method method = _methodByGeneratedPropertyName.get(property);
               // Otherwise look for get methods mapped through @ModelMetadata
               if (method == null) {
                  discoveredArgsByName = new HashMap<String, Object>();
                  method = getPropertyAccessor(ref, property, discoveredArgsByName);
               }

               // A property with no matching method is skipped without any fault.
               if (method != null) {
                  try {
                     PropertyValue pv = invokeMethod(
                           method, property, ref, parameterByPropMap.get(property),
                           discoveredArgsByName);
                     propertyValues.add(pv);
                  } catch (Exception ex) {
                     // A failure whose cause is an UnsupportedPropertyException is dropped
                     // silently. The property gets no value and no fault.
                     if (!(ex.getCause() instanceof UnsupportedPropertyException)) {
                        Throwable t = ex;
                        // Reflection wraps whatever the provider throws in
                        // InvocationTargetException. Unwrapping it makes the logged and reported
                        // fault carry the provider's own exception.
                        if (ex instanceof InvocationTargetException) {
                           t = ((InvocationTargetException) ex).getCause();
                        }
                        String errorMessage = String.format(
                              "Error when fetching property {%1s} from property provider {%2s}",
                              property, _providerInstance.getClass().toString());
                        _logger.error(errorMessage, t);
                        // A fault is recorded, and the loop goes on with the remaining properties
                        // and objects.
                        DataException de = DataException.newInstance(t, ref, property);
                        faults.add(de);
                     }
                  }
               }
            }
            // The item stays in the result even without values; its properties are then left
            // unset.
            if (propertyValues.size() != 0) {
               ri.properties = propertyValues.toArray(new PropertyValue[0]);
            }
         }
      }

      result.items = items.toArray(new ResultItem[0]);

      if (faults.size() > 0) {
         // One remaining fault is reported as is. Several are wrapped in a CompositeException.
         List<DataException> mergedFaults = ResultUtil.mergeDuplicates(faults);
         if (mergedFaults.size() > 1) {
            result.error = new CompositeException(mergedFaults);
         } else {
            result.error = mergedFaults.get(0);
         }
      }

      return result;
   }

   public PropertyProviderBean getPropertyProvider() {
      return _providerInstance;
   }

   /**
    * A helper methods which resolves a property accessor parameter (property or namespace)
    * when it is defined at class level (on the PropertyProviderBean class
    * instance) and overwritten at method level (on getter method)
    *
    * @param classParam a parameter which may be defined on the PropertyProviderBean
    *       class instance
    * @param methodParam a parameter which may be defined on at method level
    *       (overwrites the class level parameter)
    * @return the resolved value or {@code null} if the resolved value is invalid
    */
   private static String getPropertyAccessorParam(String classParam, String methodParam) {
      if (StringUtil.isNullOrEmpty(classParam)) {
         return methodParam;
      } else if (StringUtil.isNullOrEmpty(methodParam)) {
         return classParam;
      } else {
         // When both levels are set, the method value is kept only if it matches the class-level
         // template. Otherwise null is returned, which makes processPropertyAccessor skip the
         // method.
         if (PathTemplate.matches(classParam, methodParam)) {
            return methodParam;
         }
      }

      return null;
   }

   /**
    * A helper methods which resolves a type parameter
    * when it is defined at class level (on the PropertyProviderBean class
    * instance) and overwritten at method level (on getter method)
    *
    * @param classTypes a parameter which may be defined on the PropertyProviderBean
    *       class instance
    * @param methodTypes a parameter which may be defined on at method level
    *       (overwrites the class level parameter)
    * @return the resolved value; the types present in both arrays when both are set
    */
   private static String[] getPropertyAccessorTypes(
         String[] classTypes, String[] methodTypes) {

      if (ArrayUtil.isNullOrEmpty(classTypes)) {
         return methodTypes;
      } else if (ArrayUtil.isNullOrEmpty(methodTypes)) {
         return classTypes;
      } else {
         // Get the elements present in both arrays
         ArrayList<String> result = new ArrayList<String>(
               methodTypes.length);
         for (String methodType : methodTypes) {
            for (String classType : classTypes) {
               if (classType.equals(methodType)) {
                  result.add(methodType);
                  break;
               }
            }
         }
         return result.toArray(new String[result.size()]);
      }
   }

   /**
    * Finds the accessor method whose type/property mapping matches the type of
    * the given object and the requested property.
    * @param object the object whose property is requested
    * @param property the requested property
    * @param discoveredArgsByName will be filled in with any variables discovered in the type or property
     *                            for use in any method arguments of the @ModelMetadata annotiation
    * @return the accesor method or {@code null} if none matches
    */
   private Method getPropertyAccessor(Object object, String property, Map<String, Object> discoveredArgsByName) {
      String type = QueryUtil.getReferenceType(object);

      // This is HashMap iteration order. If several type/property patterns match, the first one
      // reached wins, and which one that is is not defined.
      for (Pair<String, String> typePropertyPair : _methodByTypePropertyPair.keySet()) {
         if (MappingUtil.matchesMapping(typePropertyPair.first, typePropertyPair.second, type, property,
                                        discoveredArgsByName)) {
            Method method = _methodByTypePropertyPair.get(typePropertyPair);
            return method;
         }
      }

      return null;
   }

   /**
    * Invokes the given property accessor method
    * @param method the accessor method
    * @param property the property value being requested
    * @param object the key or object used to find the value of the property passed into the
     *              accessor method
    * @param paramSpec the parameter spec
    * @param discoveredArgsByName These were discovered in the type or property when looking for
    *        a method to fulfill a parameterized mapping.
    * @return the newly created PropertyValue
    */
   private PropertyValue invokeMethod(Method method, String property, Object object,
         ParameterSpec paramSpec, Map<String, Object> discoveredArgsByName) throws Exception {
      // A null is returned without invoking anything and without a fault.
      if (method == null || object == null) {
         return null;
      }

      PropertyValue pv = new PropertyValue();
      pv.propertyName = property;
      pv.resourceObject = object;

      Object parameter = null;
      if (paramSpec != null) {
         parameter = paramSpec.parameter;
      }

      // Handle parameterized methods
      Object[] methodArgs = MappingUtil.resolveArgs(method, new Object[] { object, parameter }, discoveredArgsByName);

      // Log a warning if the accessor call takes longer than the configured threshold
      long startMillis = System.currentTimeMillis();
      Exception exc = null;
      // The timing in finally covers failed calls as well. The exception is rethrown unchanged, so
      // getProperties still sees the InvocationTargetException.
      try {
         pv.value = method.invoke(_providerInstance, methodArgs);
      } catch(Exception e) {
         exc = e;
         throw e;
      } finally {
         long elapsedTime = System.currentTimeMillis() - startMillis;
         // The threshold is compared against wall-clock milliseconds.
         if (elapsedTime > Config.PROPERTY_PROVIDER_BEAN_METHOD_TIME_THRESHOLD) {
            if(_logger.isWarnEnabled()) {
               _logger.warn("A PropertyProviderBean method's execution took too long: " + elapsedTime
                     + " milliseconds."
                     + (exc != null ? " The method failed with an exception: " + exc.getMessage() : "")
                     + " (Provider instance: " + _providerInstance
                     + ", method: " + method
                     + ", property: ref: " + object
                     + ", method args: " + Arrays.toString(methodArgs)
                     + ")");
            }
         }
      }
      return pv;
   }

   /**
    * Analyzes the PropertyProviderBean class instance and populates the appropriate
    * maps with its information.
    */
   private void processProvider() {
      // With no provider, all maps stay empty and getProvidedTypeInfos returns null.
      if (_providerInstance == null) {
         return;
      }
      Class<? extends PropertyProviderBean> clazz = _providerInstance.getClass();

      // Look for ModelMetadata annotation at class (getter class) level
      ModelMetadata classLevelModel = getModelMetadata(clazz);

      // Get the declared methods (private, protected, public)
      Method[] methods = clazz.getDeclaredMethods();
      for (Method method : methods) {
         // First check for methods mapped through @ModelMetadata
         processPropertyAccessor(method, classLevelModel);
         // Then look for methods annotated with @type
         processGetMethod(method);
      }
   }

   /**
    * Registers getter methods annotated with @type for the property name
    * generated from the method.
    */
   private void processGetMethod(Method method) {
      String generatedPropertyName = Utils.getPropertyName(method);
      if (StringUtil.isNullOrEmpty(generatedPropertyName)) {
         return;
      }

      boolean hasTypeAnnotation = false;
      Annotation[] annotations = method.getAnnotations();
      for (Annotation annotation : annotations) {
         // Only the first @type annotation found is used.
         if (type.class.isInstance(annotation)) {
            hasTypeAnnotation = true;
            populateTypeToPropertyMapping((type)annotation,
                  generatedPropertyName);
            // type annotation found, break
            break;
         }
      }

      if (hasTypeAnnotation) {
         applyWorkaroundForJavaBug4071957(method);
         // register the annotated method in the property to method map
         _methodByGeneratedPropertyName.put(generatedPropertyName, method);
      }
   }

   /**
    * Registers getter methods whose types and property are given by
    * @ModelMetadata at method and/or class level, in the type/property to
    * method map.
    */
   private void processPropertyAccessor(Method method, ModelMetadata classLevelModel) {
      // Get the generated property name; methods without one are skipped
      String propertyName = Utils.getPropertyName(method);
      if (StringUtil.isNullOrEmpty(propertyName)) {
         return;
      }

      // Look for ModelMetadata annotation at method (getter method) level.
      // This overwrites any data from the class level annotation
      // and may provide more data for an existing annotation
      ModelMetadata methodLevelModel = getModelMetadata(method);

      String[] types = null;
      String propertyNamespace = null;
      // A method-level annotation with an empty property keeps the name generated from the getter.
      if (methodLevelModel != null) {
         // The method may be annotated but with empty attributes return in
         // which case the class-level annotation attributes will still apply
         if (!StringUtil.isNullOrEmpty(methodLevelModel.property())) {
            propertyName = methodLevelModel.property();
         }
         types = methodLevelModel.type();
         propertyNamespace = methodLevelModel.propertyNamespace();
      }
      // Check for class-level annotation
      if (classLevelModel != null) {
         propertyName = getPropertyAccessorParam(classLevelModel.property(), propertyName);
         propertyNamespace = getPropertyAccessorParam(classLevelModel.propertyNamespace(), propertyNamespace);
         types = getPropertyAccessorTypes(classLevelModel.type(), types);
      }

      // If the types or the property are missing, skip the method
      if (ArrayUtil.isNullOrEmpty(types) ||
            StringUtil.isNullOrEmpty(propertyName)) {
         return;
      }

      // Set the namespace (if necessary)
      propertyName = Utils.getNamespacedProperty(propertyName, propertyNamespace);
      for (String type: types) {
         // This is repeated for each type; setting accessible again has no further effect.
         applyWorkaroundForJavaBug4071957(method);
         // A later method mapped to the same type/property pair replaces the earlier one.
         _methodByTypePropertyPair.put(new Pair(type, propertyName, true), method);
         populateTypeToPropertyMapping(type, propertyName);
      }
   }

   /**
    * Reads the mapping of a getter or provider class from either generation of the
    * ModelMetadata annotation (both have the same attributes).
    */
   private static ModelMetadata getModelMetadata(AnnotatedElement element) {
      ModelMetadata model = element.getAnnotation(ModelMetadata.class);
      final com.vmware.vise.data.annotation.ModelMetadata newModel =
            element.getAnnotation(com.vmware.vise.data.annotation.ModelMetadata.class);
      if (model != null || newModel == null) {
         return model;
      }
      return new ModelMetadata() {
         @Override
         public Class<? extends Annotation> annotationType() {
            return ModelMetadata.class;
         }

         @Override
         public String[] type() {
            return newModel.type();
         }

         @Override
         public String property() {
            return newModel.property();
         }

         @Override
         public String propertyNamespace() {
            return newModel.propertyNamespace();
         }
      };
   }

   private void applyWorkaroundForJavaBug4071957(Method method) {
      // This is the least costly way to remove the infamous IllegalAccessException
      // - "... with modifiers 'public final' ..."
      if (Modifier.isPublic(method.getModifiers())) {
         method.setAccessible(true);
      }
   }

   /**
    * Populates the internal maps with information retreived from
    * @type annotation
    */
   private void populateTypeToPropertyMapping(type typeAnnotation,
         String propertyName) {
      // "A, B" registers the property under both "A" and "B".
      String[] typeNames = typeAnnotation.value().split(",");
      for (String typeName : typeNames) {
         typeName = typeName.trim();
         populateTypeToPropertyMapping(typeName, propertyName);
      }
   }

   private void populateTypeToPropertyMapping(String type, String property) {
      ArrayList<String> properties = _propertyByType.get(type);
      if (properties == null) {
         properties = new ArrayList<String>();
         _propertyByType.put(type, properties);
      }

      // Entries are appended without a duplicate check. A getter registered through both @type and
      // @ModelMetadata for the same type appears twice.
      properties.add(property);
   }

   @Override
   public String toString() {
      return super.toString() + "(" + _providerInstance.getClass().getName() + ")";
   }
}
