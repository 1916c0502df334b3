package com.vmware.vsphere.client.security.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.exception.CompositeException;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.common.UnsupportedPropertyException;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.DerivedPropertyData;
import com.vmware.vise.data.query.DerivedPropertyInfo;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.derivedproperty.DerivedPropertyProviderAdapter;
import com.vmware.vise.vim.data.util.QueryDataUtil;
import com.vmware.vise.vim.i18n.VimServicesVsphereUtil;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vise.vim.security.DisabledOperationsManager;
import com.vmware.vsphere.client.security.accesscontrol.impl.AuthorizationServicePropertyAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DisabledOperationsManager implementation class that is a data provider for
 * 'disabledOperations' property of MO type which enumerates the disabled
 * operations.
 */
public class DisabledOperationsManagerImpl implements
      DisabledOperationsManager, DerivedPropertyProviderAdapter {
   private final DataService _dataService;
   private final ObjectReferenceService _objRefService;
   private final DataServiceExtensionRegistry _extensionRegistry;



   /**
    * The server-side property name, which differs from the derived disabledOperations name.
    */
   private static final String DISABLED_METHODS = "disabledMethod";

   private static final String CLUSTER_TYPE_PROP = "clusterType";
   private static final String DISABLED_OPERATIONS = "disabledOperations";
   private static final String AUTONOMOUS_CLUSTER_OPERATIONS = "AutonomousClusterOperations";

   private static final String[] MO_TYPES = { VmwareDistributedVirtualSwitch.class
         .getSimpleName(), DistributedVirtualSwitch.class.getSimpleName(),
         Folder.class.getSimpleName(),
         Datacenter.class.getSimpleName(), ComputeResource.class
         .getSimpleName(), HostSystem.class.getSimpleName(),
         VirtualMachine.class.getSimpleName(), VirtualApp.class.getSimpleName(),
         ClusterComputeResource.class.getSimpleName(),
         ResourcePool.class.getSimpleName(), Network.class.getSimpleName(),
         DistributedVirtualPortgroup.class.getSimpleName(),
         Datastore.class.getSimpleName(), StoragePod.class.getSimpleName(),
         OpaqueNetwork.class.getSimpleName() };

   private static final Log _logger = LogFactory.getLog(DisabledOperationsManagerImpl.class);


   public DisabledOperationsManagerImpl(DataService dataService,
         DataServiceExtensionRegistry extensionRegistry,
         ObjectReferenceService objRefService,
         AuthorizationServicePropertyAdapter authzPropAdapter) {
      _dataService = dataService;
      _objRefService = objRefService;
      _extensionRegistry = extensionRegistry;
   }

   /**
    * Registers this class as the data adapter for the derived property
    * disabledOperations.
    */
   public void initialize() {
      // Registers this instance for every type in MO_TYPES, each with the single derived property.
      _extensionRegistry.registerDataAdapter(this, getProvidedTypeInfos());
   }

   /**
    * This is the main method that is responsible for fetching the disabled
    * operations property. The method relies on the DataService to fetch the
    * 'disabledMethod' property. 'disabledOperation' is the derived property and
    * the data-provider is this DisabledOperationsManager implementation class
    */
   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      Object[] objects = propertyRequest.objects;
      PropertySpec[] pSpecs = propertyRequest.properties;

      List<String> properties = extractProperties(pSpecs);

      // create empty resultItem for each object and property
      Map<String, ResultItem> riMap =
            createResultItemMap(objects, properties);

      ResultSet rs = new ResultSet();
      // Items come from the map's values, so there is one item per distinct uid. Their order
      // follows the HashMap, not the order of the request's objects.
      rs.items = riMap.values().toArray(new ResultItem[0]);
      rs.totalMatchedObjectCount = rs.items.length;

      List<Exception> errors = new ArrayList<Exception>();

      Map<String, PropertyValue> disabledOpMap = null;
      Map<String, List<ResultItem>> sourcePropertyMap = convertSourceData(propertyRequest.derivedPropertyData);

      // for property of current object reference
      for (int propIndex = 0; propIndex < properties.size(); propIndex++) {
         String property = properties.get(propIndex);

         if (DISABLED_OPERATIONS.equals(property)) {

            try {
               // Computed once and reused if disabledOperations is requested more than once in the
               // same spec.
               if (disabledOpMap == null) {
                  disabledOpMap = getDisabledOperationsInternal(objects, sourcePropertyMap);
               }
               // propIndex is the slot reserved for this property in each item, because
               // createResultItemMap sized the arrays from the same list.
               updateResultItemMapWithPropertyValue(riMap, disabledOpMap, propIndex);
            } catch (Exception e) {
               errors.add(e);
            }
         } else {
            // this provider was called with unsupported property
            // thus return unsupported property exception for this property
            // for all objects queries

            _logger.error("AuthorizationService called for an unsupported property - "
                  + property);

            // An unsupported property leaves its slot null in every item. Those nulls are removed
            // later by fixResultSetIfNeeded, which runs only when errors were collected.
            UnsupportedPropertyException upe = new UnsupportedPropertyException(
                  VimServicesVsphereUtil.getLocalizedString(
                        "AuthService.unsupportedProperty"));
            errors.add(upe);
         }
      }
      // Errors are reported on the whole result set, not on individual items.
      if (errors.size() > 0) {
         // add composite error for the entire resultset
         CompositeException ce = new CompositeException(errors);
         rs.error = ce;

         // Fix null entries in the result set
         fixResultSetIfNeeded(rs);
      }

      return rs;
   }


   /**
    * Checks if all operations passed as argument are available for all passed
    * managed objects. Every operation is tested against every MO. If an input
    * is null the method returns true.
    *
    * @param objectRefs
    *           the MOs
    * @param operations
    *           the operations
    * @return true if all passed operations are available for each MO. False
    *         otherwise.
    * @throws Exception
    */
   public boolean checkDisabledOperations(ManagedObjectReference[] objectRefs,
         String[] operations) throws Exception {

      // A null input means there is nothing to check, so it counts as allowed.
      if (objectRefs == null || operations == null) {
         return true;
      }
      PropertyValue[] authData = getDisabledOperations(objectRefs);

      for (PropertyValue pv : authData) {
         String[] disabledOperations = (String[]) pv.value;
         boolean allowed = AuthorizationUtil.isOperationAllowed(operations,
               disabledOperations);
         // Stops at the first object for which any operation is disabled.
         if (!allowed) {
            return false;
         }
      }

      return true;
   }

   /**
    * DisabledOperation property based on the DisabledMethod property fetched
    * for the objects.
    *
    * @param objectRefs
    * @return
    */
   public PropertyValue[] getDisabledOperations(
         ManagedObjectReference[] objectRefs) throws Exception {
      // disabledMethod is queried on this path, plus clusterType for clusters.
      Map<String, PropertyValue> disabledOpMap = getDisabledOperationsInternal(
            objectRefs, getData(objectRefs));
      return disabledOpMap.values().toArray(new PropertyValue[0]);
   }

   /**
    * Computes the DisabledOperation property based on the pre-fetched
    * DisabledMethod property, for the list of objects.
    *
    * @param objectRefs
    * @param resultMap
    * @return
    * @throws Exception
    */
   public Map<String, PropertyValue> getDisabledOperationsInternal(
         Object[] objectRefs,
         Map<String, List<ResultItem>> resultMap)
            throws Exception {

      Map<String, PropertyValue> disabledOpMap =
            new HashMap<String, PropertyValue>();
      if (objectRefs == null) {
         return disabledOpMap;
      }

      // objects without fetched data get an empty list of disabled operations
      for (Object objectRef : objectRefs) {
         String objectUuid = _objRefService.getUid(objectRef);

         // Objects whose uid is missing from the map get an empty array rather than being left
         // out, so every requested uid has an entry.
         if (resultMap != null && resultMap.get(objectUuid) != null) {
            List<ResultItem> resultItems = resultMap.get(objectUuid);
            // Only the first result item per uid is read; any others are ignored.
            ResultItem ri = resultItems.get(0);
            if (ri.properties.length == 0) {
               _logger.info("Disabled operations not fetched correctly "
                     + "for object - " + objectUuid);
               disabledOpMap.put(objectUuid, newPropertyValue(objectRef,
                     DISABLED_OPERATIONS, new String[0]));
            } else {
               // properties[0] must hold the disabled methods. convertSourceData keeps that slot
               // first because getRequiredSourceProperties always lists disabledMethod first.
               String[] disabledOps = (String[]) ri.properties[0].value;
               String [] allDisabledOps = addClientSideDisabledOperations(objectRef,
                                                                          disabledOps,
                                                                          ri.properties);
               disabledOpMap.put(objectUuid,
                     newPropertyValue(objectRef, DISABLED_OPERATIONS,
                           allDisabledOps));
            }
         } else {
            _logger.info("DisabledMethod was not fetched correctly "
                  + "for object - " + objectUuid);
            disabledOpMap.put(objectUuid,
                  newPropertyValue(objectRef, DISABLED_OPERATIONS, new String[0]));
         }
      }

      return disabledOpMap;
   }

   /**
    * Adds client side disabled operations that depend on MO properties to the
    * ones defined by the server. For autonomous clusters the
    * AutonomousClusterOperations entry is added.
    *
    * @param objRef ManagedObjectReference the method is invoked on
    * @param disabledOps disabled operations defined by the server
    * @param properties properties of the ManagedObjectReference
    * @return array of all possible disabled operations - client and server side
    */
   private String [] addClientSideDisabledOperations(Object objRef,
                                                     String [] disabledOps,
                                                     PropertyValue[] properties) {
      // A single property means only the server list is present (non-cluster types), and the same
      // array is returned uncopied.
      if (properties.length == 1) {
         return disabledOps;
      }
      List<String> allDisabledOps = new ArrayList<>(Arrays.asList(disabledOps));

      String objectType = _objRefService.getResourceObjectType(objRef);

      // client side disabled operations for clusters
      if (ClusterComputeResource.class.getSimpleName().equals(objectType) &&
         ClusterComputeResource.ClusterType.autonomousCluster.toString().equals(properties[1].value)) {
         allDisabledOps.add(AUTONOMOUS_CLUSTER_OPERATIONS);
      }

      return allDisabledOps.toArray(new String[0]);
   }

   /**
    * Getting the DisabledMethod property for the passed list of
    * objects. Returns an empty map in case of failure.
    *
    * @param objectRefs
    * @return
    */
   private Map<String, List<ResultItem>> getData(Object[] objectRefs) {

      // Null or empty input skips the query entirely.
      if (ArrayUtils.isEmpty(objectRefs)) {
         return Collections.emptyMap();
      }
      Map<String, List<ResultItem>> resultMap = null;
      try {
         String clusterTypeName = ClusterComputeResource.class.getSimpleName();
         List<Object> clusters = new ArrayList<>();
         List<Object> others = new ArrayList<>();
         for (Object objectRef : objectRefs) {
            if (clusterTypeName.equals(_objRefService.getResourceObjectType(objectRef))) {
               clusters.add(objectRef);
            } else {
               others.add(objectRef);
            }
         }
         Map<String, List<ResultItem>> fetched = new HashMap<String, List<ResultItem>>();
         if (!others.isEmpty()) {
            fetched.putAll(QueryDataUtil.getProperties(_dataService,
                  others.toArray(), new String[] { DISABLED_METHODS }));
         }
         if (!clusters.isEmpty()) {
            // Read by name, as on the derived path: an unset disabledMethod is left out of the
            // result, so clusterType may come first.
            final Map<Object, Map<String, Object>> values = new HashMap<Object, Map<String, Object>>();
            for (List<ResultItem> items : QueryDataUtil.getProperties(_dataService,
                  clusters.toArray(), getRequiredSourceProperties(clusterTypeName)).values()) {
               Map<String, Object> valuesByName = new HashMap<String, Object>();
               for (PropertyValue pv : items.get(0).properties) {
                  valuesByName.put(pv.propertyName, pv.value);
               }
               values.put(items.get(0).resourceObject, valuesByName);
            }
            fetched.putAll(convertSourceData(() -> values));
         }
         resultMap = fetched;

      } catch (Exception ex) {
         _logger.error("Error fetching disabled methods.", ex);
         // A failed query is logged and swallowed. Every object then gets an empty array, which
         // reads as nothing disabled.
         resultMap = Collections.emptyMap();

      }
      return resultMap;
   }

   /**
    * Converts the derived property source data into a map of object uid to
    * result items holding the source properties.
    *
    * @param sourceData
    * @return
    */
   private Map<String, List<ResultItem>> convertSourceData(DerivedPropertyData sourceData) {
      // Missing source data yields an empty map, so every object gets an empty disabled list.
      if (sourceData == null) {
         return Collections.emptyMap();
      }
      Map<Object, Map<String, Object>> sourcePropertyValuesByObject = sourceData
            .getSourcePropertyValuesByObject();
      if (sourcePropertyValuesByObject == null) {
         return Collections.emptyMap();
      }
      Map<String, List<ResultItem>> sourcePropertyMap = new HashMap<String, List<ResultItem>>();
      for (Object objRef : sourcePropertyValuesByObject.keySet()) {
         Map<String, Object> valuesByPropertyMap = sourcePropertyValuesByObject.get(objRef);
         List<ResultItem> propList = new  ArrayList<ResultItem>();
         // Keyed by the same uid that getDisabledOperationsInternal looks up.
         sourcePropertyMap.put(_objRefService.getUid(objRef), propList);
         ResultItem ri = new ResultItem();
         ri.resourceObject = objRef;
         List<PropertyValue> propertyValues = new ArrayList<PropertyValue>();
         String objType = _objRefService.getResourceObjectType(objRef);
         String[] sourceProperties = getRequiredSourceProperties(objType);
         // The order of source properties sets the order of ri.properties.
         for (String sourceProperty : sourceProperties) {
            Object propValue = valuesByPropertyMap.get(sourceProperty);

            // Use an empty array if the "disabledMethod" property was not fetched.
            if (DISABLED_METHODS.equals(sourceProperty)) {
               if (propValue == null) {
                  _logger.info("DisabledMethod property not provided by DataService.");
                  propValue = new String[0];
               }
               // The disabledMethod value is stored under the disabledOperations name. Its
               // position in the list is kept so index 0 stays the server list.
               propertyValues.add(newPropertyValue(objRef, DISABLED_OPERATIONS, propValue));
            } else {
               propertyValues.add(newPropertyValue(objRef, sourceProperty, propValue));
            }

         }


         ri.properties = propertyValues.toArray(new PropertyValue[0]);
         propList.add(ri);
      }
      return sourcePropertyMap;
   }



   /**
    * The external data adapters are wired using the Extension Registry. The
    * typeInfo is constructed here.
    *
    * @return
    */
   private TypeInfo[] getProvidedTypeInfos() {
      List<TypeInfo> typeInfos = new ArrayList<TypeInfo>();
      for (String type : MO_TYPES) {
         TypeInfo ti = new TypeInfo();
         ti.type = type;
         ti.properties = new String[] { DISABLED_OPERATIONS };
         DerivedPropertyInfo dpi = new DerivedPropertyInfo();
         dpi.propertyName = DISABLED_OPERATIONS;
         // Tells the registry which source properties to supply in derivedPropertyData. Cluster
         // types also get clusterType.
         dpi.sourcePropertyNames = getRequiredSourceProperties(type);
         ti.derivedProperties = new DerivedPropertyInfo[] { dpi };
         typeInfos.add(ti);
      }
      return typeInfos.toArray(new TypeInfo[0]);
   }

   private String[] getRequiredSourceProperties(final String type) {
      List<String> properties = new ArrayList<String>(2);
      properties.add(DISABLED_METHODS);
      // type must be non-null because equals is called on it.
      if (type.equals(ClusterComputeResource.class.getSimpleName())) {
         properties.add(CLUSTER_TYPE_PROP);
      }
      return properties.toArray(new String[0]);
   }

   /**
    * Extracts the properties from the PropertySpec array which is created in
    * the composite query request
    *
    * @param pSpecs
    * @return
    */
   private List<String> extractProperties(PropertySpec[] pSpecs) {
      List<String> properties = new ArrayList<String>();

      for (PropertySpec pSpec : pSpecs) {
         // Spec property lists are flattened in order and duplicates are kept. For example, [a,b]
         // and [c] become [a,b,c] with indices 0 to 2.
         properties.addAll(Arrays.asList(pSpec.propertyNames));
      }

      return properties;
   }


   /**
    * Helper method that creates the map of obj. Ref -> ResultItem object. The
    * ResultItem.properties count is determined by the properties.size()
    *
    * @param objects
    * @param properties
    * @return
    */
   private Map<String, ResultItem> createResultItemMap(Object[] objects, List<String> properties) {
      Map<String, ResultItem> resultItemByObjRef =
            new HashMap<String, ResultItem>();

      for (Object objectRef : objects) {
         ResultItem ri = new ResultItem();
         ri.resourceObject = objectRef;
         // One null slot per requested property, filled by index later.
         ri.properties = new PropertyValue[properties.size()];
         String objectUuid = _objRefService.getUid(objectRef);
         // Objects sharing a uid overwrite each other, and the last one wins.
         resultItemByObjRef.put(objectUuid, ri);
      }

      return resultItemByObjRef;
   }

   private void updateResultItemMapWithPropertyValue(
         Map<String, ResultItem> riMap, Map<String, PropertyValue> propertyMap,
         int propertyIndex) {

      for (String objectUuid : riMap.keySet()) {
         ResultItem ri = riMap.get(objectUuid);
         PropertyValue pv = propertyMap.get(objectUuid);
         // Every uid in riMap also appears in propertyMap when it comes from
         // getDisabledOperationsInternal over the same objects. A uid absent from propertyMap
         // would leave the slot null.
         ri.properties[propertyIndex] = pv;
      }
   }

   /**
    * Removes null entries from the properties of each item in the ResultSet.
    * @param resultSet ResultSet
    */
   private void fixResultSetIfNeeded(ResultSet resultSet) {

      if (ArrayUtils.isEmpty(resultSet.items)) {
         return;
      }

      for (ResultItem ri : resultSet.items) {
         if (ArrayUtils.isEmpty(ri.properties)) {
            continue;
         }

         if (isFixNeeded(ri.properties)) {
            List<PropertyValue> fixedProps = new ArrayList<PropertyValue>();
            for (Object value : ri.properties) {
               if (value != null) {
                  fixedProps.add((PropertyValue)value);
               }
            }
            // After nulls are removed, a value's position no longer matches its property index.
            // For example, with properties [disabledOperations, foo], each item ends up with one
            // value instead of two.
            ri.properties = fixedProps.toArray(new PropertyValue[fixedProps.size()]);
         }
      }
   }

   private boolean isFixNeeded(PropertyValue[] properties) {
      for (Object value : properties) {
         if (value == null) {
            return true;
         }
      }
      return false;
   }

   private PropertyValue newPropertyValue(Object object,
         String propertyName, Object value) {
      PropertyValue pv = new PropertyValue();
      pv.resourceObject = object;
      pv.propertyName = propertyName;
      pv.value = value;
      return pv;
   }

}
