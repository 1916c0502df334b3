package com.vmware.vsphere.client.data.util;

import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.DerivedPropertyInfo;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.derivedproperty.DerivedPropertyProviderAdapter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class implements base functionality for {@link DerivedPropertyProviderAdapter}.
 */
public abstract class DerivedPropertyProviderAdapterBase implements
      DerivedPropertyProviderAdapter {
   /**
    * Helper interface, representing class for computation of derived properties. It can be an
    * anonymous class.
    */
   protected interface DerivedPropertyComputation {
      /**
       * Computes the value of a derived property, based of provided sourceValues.
       *
       * @param dataMap - map of source (parent) properties. Should be used to
       *           compute the value of the derived property, which is processed by this class.
       * @return computed derived property value
       */
      public Object compute(Map<String, Object> dataMap);
   }

   /**
    * Helper class, holding all information about a derived property.
    */
   protected static class CompleteDerivedPropertyInfo {
      /**
       * The name of the property
       */
      final String propertyName;

      /**
       * Names of source (parent) properties, on which the property depends.
       */
      final String[] sourceProperties;

      /**
       * Object responsible for the computation of the property
       */
      final DerivedPropertyComputation computation;

      /**
       * Instantiates new {@link CompleteDerivedPropertyInfo}.
       *
       * @param propertyName
       * @param sourceProperties
       * @param computation
       */
      public CompleteDerivedPropertyInfo(String propertyName, String[] sourceProperties,
            DerivedPropertyComputation computation) {
         this.propertyName = propertyName;
         this.sourceProperties = sourceProperties;
         this.computation = computation;
      }

      /**
       * Strips the info about {@link DerivedPropertyComputation} and leaves only the pure
       * {@link DerivedPropertyInfo}.
       *
       * @return the derived property info
       */
      DerivedPropertyInfo derivedPropertyInfo() {
         DerivedPropertyInfo result = new DerivedPropertyInfo();
         result.propertyName = propertyName;
         // The array is shared, not copied, so later changes to sourceProperties show up in the
         // registered info.
         result.sourcePropertyNames = sourceProperties;
         return result;
      }
   }

   private Map<String, DerivedPropertyComputation> _derivedPropertyMap;
   private final DataServiceExtensionRegistry _extensionRegistry;

   /**
    * Constructs new instance of {@link DerivedPropertyProviderAdapterBase}.
    *
    * @param extensionRegistry
    */
   public DerivedPropertyProviderAdapterBase(DataServiceExtensionRegistry extensionRegistry) {
      _extensionRegistry = extensionRegistry;
   }

   /**
    * Computes the requested derived properties for all objects in the request.
    */
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      // initialize() must have run first; until then the computation map is null.
      ResultSet result = new ResultSet();
      Object[] objects = propertyRequest.objects;
      PropertySpec[] propertySpecs = propertyRequest.properties;

      // Acquire source property values ...
      Map<Object, Map<String, Object>> valsByObject = propertyRequest.derivedPropertyData.getSourcePropertyValuesByObject();

      // remember the properties we return -a set with no duplicates
      Set<String> requestedPropertyNames = new HashSet<String>();
      // Spec types are ignored: every object gets every requested name. A name requested by
      // several specs is computed once.
      for (PropertySpec ps : propertySpecs) {
         requestedPropertyNames.addAll(Arrays.asList(ps.propertyNames));
      }

      ResultItem[] resultItems = new ResultItem[objects.length];
      for (int i = 0; i < objects.length; i++) {
         Object currentObject = objects[i];
         // An object without source values gets null here, and each computation receives that null
         // map.
         Map<String, Object> sourceValuesMap = valsByObject.get(currentObject);

         resultItems[i] = getResultItem(currentObject, requestedPropertyNames, sourceValuesMap);
      }

      // There is one item per requested object, in request order, so the count equals
      // objects.length.
      result.totalMatchedObjectCount = objects.length;
      result.items = resultItems;
      return result;
   }

   /**
    * Initializes this object. This method calls getDerivedPropertyInfos() to retrieve and register
    * information about derived properties.
    */
   public void initialize() {
      // retrieve the comprehensive info about the derived properties managed by
      // this adapter
      CompleteDerivedPropertyInfo[] in = getDerivedPropertyInfos();
      // This is checked only with assertions enabled; otherwise an empty array registers a type
      // with no properties.
      assert in != null && in.length > 0;

      // prepare
      _derivedPropertyMap = new HashMap<String, DerivedPropertyProviderAdapterBase.DerivedPropertyComputation>();
      DerivedPropertyInfo[] derivedPropertyInfos = new DerivedPropertyInfo[in.length];
      String[] properties = new String[in.length];

      // split complete info into TypeInfo (for registration) and map of known
      // properties (for computation)
      for (int i = 0; i < in.length; i++) {
         derivedPropertyInfos[i] = in[i].derivedPropertyInfo();
         properties[i] = in[i].propertyName;

         // If two infos share a name, the later computation wins here, while both still appear in
         // the registered arrays.
         _derivedPropertyMap.put(in[i].propertyName, in[i].computation);
      }

      // map all derived properties to a given type, and register.
      TypeInfo ti = new TypeInfo();
      ti.type = getType();
      ti.properties = properties;
      ti.derivedProperties = derivedPropertyInfos;

      // The computation map is complete before the adapter is registered.
      _extensionRegistry.registerDataAdapter(this, new TypeInfo[] { ti });
   }

   /**
    * Abstract method, returning info about all supported derived properties.
    *
    * @return info about all supported derived properties.
    */
   protected abstract CompleteDerivedPropertyInfo[] getDerivedPropertyInfos();

   /**
    * Abstract method, returning the data type of the objects, for which this class provides derived
    * properties.
    *
    * @return the type as String
    */
   protected abstract String getType();

   /**
    * Builds one item holding one computed value per requested name, each tied to sourceObject.
    */
   private ResultItem getResultItem(Object sourceObject, Set<String> requestedPropertyNames,
         Map<String, Object> sourceValuesMap) {
      assert requestedPropertyNames != null;

      ResultItem result = new ResultItem();
      result.resourceObject = sourceObject;

      // list of property value holders for the data service
      PropertyValue[] propVals = new PropertyValue[requestedPropertyNames.size()];
      int i = 0;
      // HashSet iteration order is unspecified, so the order of property values within an item is
      // unspecified too.
      for (String propertyName : requestedPropertyNames) {

         // Get the computation for the requested property
         DerivedPropertyComputation c = _derivedPropertyMap.get(propertyName);
         // With assertions disabled, an unknown name is not caught here and fails with a
         // NullPointerException at compute.
         assert c != null : "Received request for unknown property: " + propertyName;

         // Populate property value holder instance
         propVals[i++] = propertyValue(sourceObject, propertyName, c.compute(sourceValuesMap));
      }
      result.properties = propVals;
      return result;
   }

   /**
    * Helper method to extract a property value for the specified property name. Generifies the
    * property value.
    *
    * @param propertyValuesMap
    * @param propertyName
    * @return the property value cast to the expected type
    */
   @SuppressWarnings("unchecked")
   protected static  <T> T getPropertyValue(Map<String,Object> propertyValuesMap,
         String propertyName) {
      // The cast is unchecked, so a wrong type surfaces as ClassCastException where the caller
      // uses the value. A missing key yields null.
      return (T) propertyValuesMap.get(propertyName);
   }

   /**
    * Helper method to construct an initialized PropertyValue instance representing a single property
    * name - value pair of a ResultItem. This is what the adapter must return as part of its
    * ResultSet object.
    *
    * @param resourceObject
    * @param propertyName
    * @param val
    * @return the initialized PropertyValue
    */
   private static PropertyValue propertyValue(Object resourceObject, String propertyName, Object val) {
      PropertyValue result = new PropertyValue();
      result.propertyName = propertyName;
      result.resourceObject = resourceObject;
      result.value = val;
      return result;
   }
}
