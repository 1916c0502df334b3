/*
 * Registers with the data service extension registry as the source of two computed properties for
 * hosts, compute resources, clusters, resource pools and vApps, and answers property requests for
 * them. TYPE_MAP fixes, for each object type, which source properties the data service must hand
 * over; getProperties reads those values from the request's derived data. For the locator items
 * property it starts an aggregated cluster data query on the thread pool, builds the storage
 * locator data on the calling thread, then joins the two. The remote vSAN datastores property
 * takes its candidate datastores from the property spec's parameters and its cluster from the
 * object itself or from its derived cluster value. initialize registers the adapter and destroy
 * unregisters it.
 */
package com.vmware.vsphere.client.h5.vm.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.DerivedPropertyData;
import com.vmware.vise.data.query.DerivedPropertyInfo;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.derivedproperty.DerivedPropertyProviderAdapter;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.h5.vm.model.storagelocator.AggregatedClusterData;
import com.vmware.vsphere.client.h5.vm.model.storagelocator.StorageLocatorItemsData;
import com.vmware.vsphere.client.h5.vm.service.AggregatedClusterDataService;
import com.vmware.vsphere.client.h5.vm.service.VmStorageLocatorService;
import com.vmware.vsphere.client.h5.vm.service.provisioning.VmProvisioningStorageLocatorService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Data Service Derived Properties Provider Adapter for VM Storage Locator
 * Supports HostSystem, ComputeResource, ClusterComputeResource,
 * ResourcePool, and VirtualApp.
 */
public class VmStorageLocatorDerivedPropertyProviderAdapter implements DerivedPropertyProviderAdapter {
   private static final Log _logger = LogFactory
         .getLog(VmStorageLocatorDerivedPropertyProviderAdapter.class);

   private static final String PROPERTY_DATASTORE = "datastore";

   private static final String PROPERTY_CLUSTER = "cluster";

   private static final String PROPERTY_OWNER = "owner";

   /**
    * These two names are the only properties the adapter computes, and every type in TYPE_MAP
    * offers both.
    */
   private static final String PROPERTY_LOCATOR_ITEMS = "storageLocator:provisioningStorageLocatorItemsData";
   private static final String PROPERTY_REMOTE_VSAN_DATASTORES = "storageLocator:remoteVsanDatastores";

   /**
    * Keyed by simple class name, such as "HostSystem", because shouldComputeProperty compares the
    * keys against ManagedObjectReference.getType(). The map is filled once in the static block and
    * only read afterwards.
    */
   private static Map<String, DerivedPropertyInfo[]> TYPE_MAP = new HashMap<String, DerivedPropertyInfo[]>();

   static {
      // A host needs datastore for getStorageLocatorData and cluster for the aggregated cluster
      // query and the remote vSAN lookup.
      TYPE_MAP.put(HostSystem.class.getSimpleName(), new DerivedPropertyInfo[] {
            newDerivedPropertyInfo(PROPERTY_LOCATOR_ITEMS,
                  new String[] { PROPERTY_DATASTORE, PROPERTY_CLUSTER }),
            newDerivedPropertyInfo(PROPERTY_REMOTE_VSAN_DATASTORES,
                  new String[] { PROPERTY_CLUSTER }) });

      TYPE_MAP.put(ComputeResource.class.getSimpleName(), new DerivedPropertyInfo[] {
            newDerivedPropertyInfo(PROPERTY_LOCATOR_ITEMS,
                  new String[] { PROPERTY_DATASTORE, PROPERTY_CLUSTER }),
            newDerivedPropertyInfo(PROPERTY_REMOTE_VSAN_DATASTORES,
                  new String[] { PROPERTY_CLUSTER }) });

      // A cluster lists no cluster source, because the cluster reference is the object itself; the
      // remote vSAN property therefore needs no source properties at all.
      TYPE_MAP.put(ClusterComputeResource.class.getSimpleName(), new DerivedPropertyInfo[] {
            newDerivedPropertyInfo(PROPERTY_LOCATOR_ITEMS,
                  new String[] { PROPERTY_DATASTORE }),
            newDerivedPropertyInfo(PROPERTY_REMOTE_VSAN_DATASTORES, new String[] { }) });

      // Pools and vApps ask for owner instead of datastore; the owner is passed to
      // getStorageLocatorData as the compute resource, with null datastores.
      TYPE_MAP.put(ResourcePool.class.getSimpleName(), new DerivedPropertyInfo[] {
            newDerivedPropertyInfo(PROPERTY_LOCATOR_ITEMS,
                  new String[] { PROPERTY_OWNER, PROPERTY_CLUSTER }),
            newDerivedPropertyInfo(PROPERTY_REMOTE_VSAN_DATASTORES,
                  new String[] { PROPERTY_CLUSTER }) });

      TYPE_MAP.put(VirtualApp.class.getSimpleName(), new DerivedPropertyInfo[] {
            newDerivedPropertyInfo(PROPERTY_LOCATOR_ITEMS,
                  new String[] { PROPERTY_OWNER, PROPERTY_CLUSTER }),
            newDerivedPropertyInfo(PROPERTY_REMOTE_VSAN_DATASTORES,
                  new String[] { PROPERTY_CLUSTER }) });

   }

   private final DataServiceExtensionRegistry _dataServiceExtensionRegistry;

   private final VmProvisioningStorageLocatorService _vmProvisioningStorageLocatorService;

   private final VmStorageLocatorService _vmStorageLocatorService;

   private final AggregatedClusterDataService _aggregatedClusterDataService;

   private final ThreadPoolExecutor _threadPoolExecutor;

   /**
    * Keeps the injected services; the executor runs only the aggregated cluster query that
    * submitClusterDataQuery submits.
    */
   public VmStorageLocatorDerivedPropertyProviderAdapter(
         DataServiceExtensionRegistry dataServiceExtensionRegistry,
         VmProvisioningStorageLocatorService vmProvisioningStorageLocatorService,
         VmStorageLocatorService vmStorageLocatorService,
         AggregatedClusterDataService aggregatedClusterDataService,
         ThreadPoolExecutor threadPoolExecutor) {
      _dataServiceExtensionRegistry = dataServiceExtensionRegistry;
      _vmProvisioningStorageLocatorService = vmProvisioningStorageLocatorService;
      _vmStorageLocatorService = vmStorageLocatorService;
      _aggregatedClusterDataService = aggregatedClusterDataService;
      _threadPoolExecutor = threadPoolExecutor;
   }

   public void initialize() {
      // The type info sent here is built from TYPE_MAP, so a type or property added there is
      // registered without other changes.
      _dataServiceExtensionRegistry.registerDataAdapter(this, getTypeInfo());
   }

   public void destroy() {
      _dataServiceExtensionRegistry.unregisterDataAdapter(this);
   }

   /**
    * Returns one item per requested object, in request order, even when nothing is computed for
    * it. Objects that are not references or not of a TYPE_MAP type get items with no properties.
    * Work is done per PropertySpec, so two specs naming the same property compute it and add it
    * twice.
    */
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      // Do as much as possible validation in order to fail as early as
      // possible.
      if (!checkPropertyRequestSpec(propertyRequest)) {
         // No objects or no properties yields an empty result rather than items with no values.
         return ResultUtil.newEmptyResultSet();
      }

      ResultSet rs = new ResultSet();
      List<ResultItem> itemList = new ArrayList<>();
      for (Object obj : propertyRequest.objects) {
         ResultItem item = newResultItem(obj);
         itemList.add(item);
         for (PropertySpec pSpec : propertyRequest.properties) {
            // Each property is checked on its own, so a PropertySpec that names both properties
            // gets both of them.
            if (shouldComputeProperty(PROPERTY_LOCATOR_ITEMS, obj, pSpec)) {
               // The cast holds because shouldComputeProperty returns true only for
               // ManagedObjectReference objects.
               StorageLocatorItemsData propertyValue = computeProvisioningStorageLocatorItemsData(
                     (ManagedObjectReference) obj, propertyRequest.derivedPropertyData);
               ResultUtil.addProperty(item,
                     ResultUtil.newProperty(PROPERTY_LOCATOR_ITEMS, propertyValue));
            }
            if (shouldComputeProperty(PROPERTY_REMOTE_VSAN_DATASTORES, obj, pSpec)) {
               // The whole PropertySpec is passed because its parameters carry the candidate vSAN
               // datastores.
               Collection<ManagedObjectReference> remoteVsanDatastores =
                     computeRemoteVsanDatastore((ManagedObjectReference) obj, pSpec,
                           propertyRequest.derivedPropertyData);
               ResultUtil.addProperty(item,
                     ResultUtil.newProperty(PROPERTY_REMOTE_VSAN_DATASTORES,
                           remoteVsanDatastores));
            }
         }
      }

      rs.items = itemList.toArray(new ResultItem[itemList.size()]);
      // The count equals the number of requested objects, since every object gets an item.
      rs.totalMatchedObjectCount = itemList.size();

      return rs;
   }

   /**
    * Compute PROPERTY_LOCATOR_ITEMS property
    */
   private StorageLocatorItemsData computeProvisioningStorageLocatorItemsData(
         ManagedObjectReference objRef, DerivedPropertyData derivedData) {
      // A null result is still added to the item as the property's value.
      if (objRef == null || derivedData == null) {
         return null;
      }

      // Keyed by requested object; each inner map holds the source properties TYPE_MAP listed for
      // that object's type.
      Map<Object, Map<String, Object>> derivedProperties = derivedData
            .getSourcePropertyValuesByObject();

      // Query the AggregatedClusterDataService from another thread.
      Future<AggregatedClusterData> aggregatedClusterFuture =
            submitClusterDataQuery(objRef, derivedProperties);

      StorageLocatorItemsData storageLocatorItemsData;
      // getDerivedPropertyValue throws a RuntimeException when owner is missing, and nothing here
      // catches it, so it leaves getProperties while the cluster query is already submitted.
      if (ManagedObjectUtil.isOfType(objRef, ResourcePool.class)
            || ManagedObjectUtil.isOfType(objRef, VirtualApp.class)) {
         ManagedObjectReference computeResource = getDerivedPropertyValue(
               objRef, PROPERTY_OWNER, derivedProperties);
         storageLocatorItemsData = _vmProvisioningStorageLocatorService
               .getStorageLocatorData(computeResource, null);
      } else {
         // The datastore value is cast to Object[] and passed as the datastores to consider for a
         // host, compute resource or cluster.
         Object[] datastores = getDerivedPropertyValue(objRef,
               PROPERTY_DATASTORE, derivedProperties);
         storageLocatorItemsData = _vmProvisioningStorageLocatorService
               .getStorageLocatorData(objRef, datastores);
      }

      // Get the aggregated cluster data from the future once the storageLocatorItemsData
      // is computed to avoid waiting.
      try {
         // get() blocks until the pool thread finishes; execution failures and interruption alike
         // are replaced by an empty AggregatedClusterData, so the property is still returned.
         storageLocatorItemsData.aggregatedClusterData = aggregatedClusterFuture.get();
      } catch (Exception e) {
         _logger.warn("Cannot compute aggregated cluster data.", e);
         storageLocatorItemsData.aggregatedClusterData = new AggregatedClusterData();
      }

      return storageLocatorItemsData;
   }

   /**
    * Compute PROPERTY_REMOTE_VSAN_DATASTORES property
    */
   private Collection<ManagedObjectReference> computeRemoteVsanDatastore(
         ManagedObjectReference objRef, PropertySpec propertySpec, DerivedPropertyData derivedData) {
      // Null when the spec carries no parameter for this property, which makes the whole result
      // null.
      Collection<Object> vsanDatastoresRefs =
            getPropertyParameterData(PROPERTY_REMOTE_VSAN_DATASTORES, propertySpec);
      if (objRef == null || vsanDatastoresRefs == null) {
         return null;
      }

      ManagedObjectReference clusterComputeResource;
      // Any other type must have cluster in its derived data, otherwise getDerivedPropertyValue
      // throws.
      if (ManagedObjectUtil.isOfType(objRef, ClusterComputeResource.class)) {
         clusterComputeResource = objRef;
      } else { // cluster should be one of the derived properties
         Map<Object, Map<String, Object>> derivedProperties = derivedData
               .getSourcePropertyValuesByObject();
         clusterComputeResource = getDerivedPropertyValue(objRef, PROPERTY_CLUSTER,
               derivedProperties);
      }
      return _vmStorageLocatorService.calculateRemoteVsanDatastores(clusterComputeResource,
            vsanDatastoresRefs);
   }

   /**
    * Method checks the passed parameters and returns true if it is possible to calculate the
    * property
    */
   private boolean shouldComputeProperty(String propertyName, Object obj, PropertySpec propSpec) {
      // All three checks must pass: the object is a reference, its type is in TYPE_MAP, and the
      // spec names this property.
      if (!(obj instanceof ManagedObjectReference)) {
         return false;
      }

      ManagedObjectReference ref = (ManagedObjectReference) obj;
      if (!TYPE_MAP.containsKey(ref.getType())) {
         return false;
      }

      if (!ArrayUtils.contains(propSpec.propertyNames, propertyName)) {
         return false;
      }
      return true;
   }

   /**
    * Method submits a query for the {@link AggregatedClusterData} of the clusters related to the
    * context object. On failure a future with empty data is returned.
    */
   private Future<AggregatedClusterData> submitClusterDataQuery(
         final ManagedObjectReference contextObj,
         final Map<Object, Map<String, Object>> derivedProperties) {

      try {
         final ManagedObjectReference[] clusterRefs;

         // A cluster queries itself. A host's cluster value is a single reference and is wrapped
         // in a one-element array. Compute resources, pools and vApps already hold an array there.
         // Without a cluster value the query runs on an empty array.
         if (ManagedObjectUtil.isOfType(contextObj, ClusterComputeResource.class)) {
            clusterRefs = new ManagedObjectReference[] {
                  contextObj
            };
         } else if (containsDerivedProperty(contextObj, PROPERTY_CLUSTER, derivedProperties)
               && ManagedObjectUtil.isOfType(contextObj, HostSystem.class)) {
            clusterRefs = new ManagedObjectReference[] {
                  getDerivedPropertyValue(contextObj, PROPERTY_CLUSTER, derivedProperties)
            };
         } else if (containsDerivedProperty(contextObj, PROPERTY_CLUSTER, derivedProperties)) {
            clusterRefs = getDerivedPropertyValue(contextObj, PROPERTY_CLUSTER, derivedProperties);
         } else {
            // The cluster might not be set.
            clusterRefs = new ManagedObjectReference[0];
         }

         // Read on the calling thread, where the request is set, and captured by the callable so
         // the pool thread can install the same request before querying.
         final HttpServletRequest httpRequest = SessionUtil.getHttpRequest();
         return _threadPoolExecutor.submit(new Callable<AggregatedClusterData>() {
            @Override
            public AggregatedClusterData call() throws Exception {
               // Sets the thread local context variable HttpServletRequest
               SessionUtil.setHttpRequest(httpRequest);
               return _aggregatedClusterDataService.queryAggregatedClusterData(clusterRefs);
            }
         });
      } catch (Exception e) {
         // Reached when choosing the cluster references throws, such as a missing or differently
         // typed derived value, or when the executor refuses the task; the caller then gets an
         // already completed future with empty data.
         _logger.warn("Cannot compute aggregated cluster data.", e);
      }

      return CompletableFuture.completedFuture(new AggregatedClusterData());
   }

   /**
    * The cast is unchecked, so a value of another type fails with ClassCastException at the
    * caller's assignment, not here. A key present with a null value returns null; only a missing
    * object or key throws.
    */
   private static <T> T getDerivedPropertyValue(Object obj, String propertyName,
		   Map<Object, Map<String, Object>> derivedProperties) {
	   Map<String, Object> objectProperties = derivedProperties.get(obj);
	   if (objectProperties != null && objectProperties.containsKey(propertyName)) {
		   @SuppressWarnings("unchecked")
		   T result = (T) objectProperties.get(propertyName);
		   return result;
	   }

	   throw new RuntimeException(String.format("Derived data for %s does not contain property %s", obj.toString(), propertyName));
   }

   /**
    * Returns the parameter of the first ParameterSpec whose propertyName matches, cast unchecked
    * to the caller's type, or null when none match.
    */
   private static <T> T getPropertyParameterData(String propertyName, PropertySpec propSpec) {
      ParameterSpec[] parameterSpecs = propSpec.parameters;
      for (ParameterSpec parameterSpec : parameterSpecs) {
         if (propertyName.equals(parameterSpec.propertyName)) {
            @SuppressWarnings("unchecked")
            T parameter = (T) parameterSpec.parameter;
            return parameter;
         }
      }
      return null;
   }

   /**
    * A non-throwing counterpart of getDerivedPropertyValue, used to pick a branch before reading
    * the value.
    */
   private boolean containsDerivedProperty(Object obj, String propertyName,
         Map<Object, Map<String, Object>> derivedProperties) {
      Map<String, Object> objectProperties = derivedProperties.get(obj);
      return (objectProperties != null && objectProperties.containsKey(propertyName));
   }

   private static boolean checkPropertyRequestSpec(PropertyRequestSpec spec) {
      // Both arrays must be non-null and non-empty; otherwise the request is logged as invalid.
      if (ArrayUtils.isEmpty(spec.objects) || ArrayUtils.isEmpty(spec.properties)) {
         _logger.error("Invalid property request spec send by data service.");
         return false;
      }
      return true;
   }

   private static TypeInfo[] getTypeInfo() {

      // Holds one TypeInfo per TYPE_MAP entry, five in all, ordered by HashMap iteration, not by
      // insertion.
      TypeInfo[] typeInfo = new TypeInfo[TYPE_MAP.size()];
      int index = 0;
      for (Map.Entry<String, DerivedPropertyInfo[]> entry : TYPE_MAP.entrySet()) {
         typeInfo[index++] = newTypeInfo(entry.getKey(), entry.getValue());
      }
      return typeInfo;
   }

   private static ResultItem newResultItem(Object obj) {
      // Starts with an empty, non-null properties array, so objects that get no property still
      // appear with no values.
      ResultItem item = new ResultItem();
      item.resourceObject = obj;
      item.properties = new PropertyValue[0];
      return item;
   }

   private static TypeInfo newTypeInfo(String objectType, DerivedPropertyInfo[] derivedProperties) {
      TypeInfo typeInfo = new TypeInfo();
      typeInfo.type = objectType;
      typeInfo.derivedProperties = derivedProperties;

      // An array of the provided derived properties is also needed
      // The array is send to the client Data Service and is used to
      // determine which properties the server is responsible for.
      typeInfo.properties = new String[derivedProperties.length];
      // Copies each name in order; for a host this gives the locator items name followed by the
      // remote vSAN datastores name.
      for (int index = 0; index < derivedProperties.length; index++) {
         typeInfo.properties[index] = derivedProperties[index].propertyName;
      }
      return typeInfo;
   }

   /**
    * Pairs a computed property with the source properties the data service must fetch and pass in
    * as derived data.
    */
   private static DerivedPropertyInfo newDerivedPropertyInfo(String computedProperty,
         String[] sourceProperties) {
      DerivedPropertyInfo derivedInfo = new DerivedPropertyInfo();
      derivedInfo.propertyName = computedProperty;
      derivedInfo.sourcePropertyNames = sourceProperties;
      return derivedInfo;
   }
}
