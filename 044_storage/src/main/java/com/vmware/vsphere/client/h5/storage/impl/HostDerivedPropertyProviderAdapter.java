/*
 * Supplies two derived HostSystem properties, the NFS Kerberos user and whether clearing NFS
 * Kerberos credentials is allowed, to a data service that hands in source property values per
 * requested object. The constructor registers the adapter together with the type info from
 * getProvidedTypeInfos. getProperties builds one ResultItemEx per object that has source values
 * and passes it to computeDerivedProperties. That method answers what the source values alone
 * decide, and queues one Callable per object for the rest, which queries the host's storage
 * system. getProperties runs the queued tasks on the shared executor, waits for them, then turns
 * the collected values into result items.
 */
package com.vmware.vsphere.client.h5.storage.impl;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.NasVolume;
import com.vmware.vim.binding.vim.host.StorageSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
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
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HostDerivedPropertyProviderAdapter implements DerivedPropertyProviderAdapter {
   private static final Log _logger = LogFactory.getLog(HostDerivedPropertyProviderAdapter.class);
   private static final String NFS_KERBEROS_USER = "nfsKerberosUser";
   private static final String IS_CLEAR_NFS_KERBEROS_CREDENTIALS_ALLOWED = "isClearNfsKerberosCredentialsAllowed";
   private static final String CONNECTION_STATE = "runtime.connectionState";
   private static final String STORAGE_SYSTEM = "storageSystem";
   private static final String IN_DOMAIN = "inDomain";

   /**
    * Serves as the user value when the host cannot be queried, when the query fails, or when no
    * user info comes back.
    */
   private static final String NFS_KERBEROS_USER_EMPTY_VALUE = "";

   /**
    * Injected executor used only for invokeAll in getProperties; tasks for all objects of one
    * request run on it together.
    */
   private final ExecutorService _threadPoolExecutor;

   public HostDerivedPropertyProviderAdapter(
         DataServiceExtensionRegistry extensionRegistry,
         ExecutorService threadPoolExecutor) {
      // The executor is assigned before registration, so the field is already set by the time the
      // registry holds a reference to this adapter.
      _threadPoolExecutor = threadPoolExecutor;
      extensionRegistry.registerDataAdapter(this, this.getProvidedTypeInfos());
   }
   
   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      ResultSet resultSet = new ResultSet();
      if (propertyRequest == null) {
         return resultSet;
      }

      Object[] objects = propertyRequest.objects;
      PropertySpec[] properties = propertyRequest.properties;
      if (objects == null || properties == null) {
         return resultSet;
      }

      DerivedPropertyData derivedPropertyData = propertyRequest.derivedPropertyData;
      Map<Object, Map<String, Object>> sourcePropertyValues = derivedPropertyData.getSourcePropertyValuesByObject();

      // Async tasks are obtaining computed properties for all source objects
      List<Callable<Void>> asyncTasks = new ArrayList<Callable<Void>>();
      // Container which will contain all result items for a result set
      List<ResultItemEx> resultItemsEx = new ArrayList<ResultItemEx>();

      // Perform requested derived property computations
      for (Object obj : objects) {
         // Rebuilt for each object because computeDerivedProperties removes entries from it and
         // that object's async task reads it later, so objects must not share one set. Names
         // repeated across specs collapse here, so the set size is the number of distinct
         // requested names.
         Set<String> allDerivedProperties = new HashSet<String>();

         for (PropertySpec propSpec : properties) {
            allDerivedProperties.addAll(Arrays.asList(propSpec.propertyNames));
         }

         // Objects with no source value entry get no result item at all, so the result may hold
         // fewer items than were requested.
         Map<String, Object> sourcePropertyValuesMap = sourcePropertyValues.get(obj);

         if (sourcePropertyValuesMap != null) {
            // Queue capacity is the count of distinct requested names; each of the two provided
            // properties is added at most once per object, so the queue never fills beyond it.
            ResultItemEx resultItemEx = new ResultItemEx(obj, allDerivedProperties.size());
            resultItemsEx.add(resultItemEx);
            computeDerivedProperties(allDerivedProperties, sourcePropertyValuesMap,
                  resultItemEx, asyncTasks);
         }
      }

      if (!asyncTasks.isEmpty()) {
         try {
            // Async invocation of the computation tasks
            List<Future<Void>> asyncPropertiesResult = _threadPoolExecutor.invokeAll(asyncTasks);

            // Block for completion of the computation tasks
            for (Future<Void> propertyValueResultFuture : asyncPropertiesResult) {
               try {
                  propertyValueResultFuture.get();
               } catch (Exception e) {
                  // the property provider was not able to get result for the requested
                  // property
                  _logger.error(e);
               }
            }
         } catch (Exception e) {
            // Reached if invokeAll itself fails; items are still built below from whatever values
            // were already collected.
            _logger.error("No async tasks for property value computation have been run.", e);
         }
      }

      // Items keep the order in which objects were listed, minus the skipped ones.
      resultSet.items = new ResultItem[resultItemsEx.size()];
      for (int i = 0; i < resultItemsEx.size(); i++) {
         resultSet.items[i] =  resultItemsEx.get(i).toResultItem();
      }

      return resultSet;
   }

   /**
    * Declares both properties on HostSystem with the source property names the data service must
    * fetch first. The user needs connection state and the storage system reference; the
    * clear-allowed flag also needs inDomain.
    */
   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo typeInfo = new TypeInfo();
      typeInfo.type = HostSystem.class.getSimpleName();
      typeInfo.properties = new String[] {
            NFS_KERBEROS_USER,
            IS_CLEAR_NFS_KERBEROS_CREDENTIALS_ALLOWED
      };
      typeInfo.derivedProperties = new DerivedPropertyInfo[] {
            createDerivedPropertyInfo(NFS_KERBEROS_USER, 
                  new String[] { CONNECTION_STATE, STORAGE_SYSTEM }),
            createDerivedPropertyInfo(IS_CLEAR_NFS_KERBEROS_CREDENTIALS_ALLOWED, 
                  new String[] { CONNECTION_STATE, STORAGE_SYSTEM, IN_DOMAIN })
      };

      return new TypeInfo[] { typeInfo };
   }

   /**
    * Works in two phases. Phase one answers from source values alone and removes each answered
    * name from the pending set. Phase two queues a task for any names still pending. The set, map
    * and result item are captured by the task, so nothing may change them after this method
    * returns.
    */
   private void computeDerivedProperties(
         final Set<String> pendingDerivedProperties,
         final Map<String, Object> propertyValuesMap,
         final ResultItemEx resultItemEx,
         final List<Callable<Void>> asyncTasks) {

      HostSystem.ConnectionState connectionState = 
            getPropertyValue(propertyValuesMap, CONNECTION_STATE);
      final ManagedObjectReference storageSystemRef = 
            getPropertyValue(propertyValuesMap, STORAGE_SYSTEM);
      // Read on the calling thread because the task later installs this request on the pool thread
      // that runs it.
      final HttpServletRequest httpRequestContext = SessionUtil.getHttpRequest();

      // I. Set empty result for the properties, for which we don't have data required for computing
      if (pendingDerivedProperties.contains(NFS_KERBEROS_USER) && 
            (!HostSystem.ConnectionState.connected.equals(connectionState)
            || storageSystemRef == null)) {
         resultItemEx.propertyValues.add(
               createPropValue(NFS_KERBEROS_USER, NFS_KERBEROS_USER_EMPTY_VALUE, resultItemEx.resourceObject));
         pendingDerivedProperties.remove(NFS_KERBEROS_USER);
      }

      // Only an explicit Boolean.FALSE for inDomain settles the flag here; a null inDomain falls
      // through to the task, which also yields false for it.
      if (pendingDerivedProperties.contains(IS_CLEAR_NFS_KERBEROS_CREDENTIALS_ALLOWED) && 
            (!HostSystem.ConnectionState.connected.equals(connectionState)
            || storageSystemRef == null
            || Boolean.FALSE.equals(getPropertyValue(propertyValuesMap, IN_DOMAIN)))) {
         resultItemEx.propertyValues.add(
               createPropValue(IS_CLEAR_NFS_KERBEROS_CREDENTIALS_ALLOWED, Boolean.FALSE, resultItemEx.resourceObject));
         pendingDerivedProperties.remove(IS_CLEAR_NFS_KERBEROS_CREDENTIALS_ALLOWED);
      }

      // When both properties were settled above, no task is queued, and getProperties can skip the
      // executor when every object ends this way.
      if (pendingDerivedProperties.isEmpty()) {
         // all pending server requests were processed in the method above
         return;
      }

      // II. At this point "pendingDerivedProperties" contains only properties,
      // which require data availability on the server side. Add this data retrieval
      // calculation logic in the list of execution tasks for parallel processing
      asyncTasks.add(
            new Callable<Void>() {
               @Override
               public Void call() {
                  // Keeps the empty value if computeKerberosUser throws, so the flag below then
                  // comes out false.
                  String kerberosUserValue = NFS_KERBEROS_USER_EMPTY_VALUE;

                  final HttpServletRequest previousRequest = SessionUtil.getHttpRequest();
                  // Swaps in the captured request for the query and restores the thread's previous
                  // one in finally, so a pooled thread does not keep this request afterwards.
                  SessionUtil.setHttpRequest(httpRequestContext);

                  try {
                     kerberosUserValue = computeKerberosUser(storageSystemRef);
                  } catch (Exception e) {
                     _logger.error(e);
                  } finally {
                     SessionUtil.setHttpRequest(previousRequest);
                  }

                  // Set the computed property values
                  if (pendingDerivedProperties.contains(NFS_KERBEROS_USER)) {
                     resultItemEx.propertyValues.add(createPropValue(NFS_KERBEROS_USER, kerberosUserValue, 
                           resultItemEx.resourceObject));
                  }

                  if (pendingDerivedProperties.contains(IS_CLEAR_NFS_KERBEROS_CREDENTIALS_ALLOWED)) {
                     Boolean inDomain = getPropertyValue(propertyValuesMap, IN_DOMAIN);
                     // Examples: inDomain true with user "nfsuser" gives true; inDomain true with
                     // "" or a null user gives false; inDomain null gives false.
                     boolean isClearNfsKerberosCredentialsAllowed = inDomain != null 
                           ? inDomain && kerberosUserValue != null && !kerberosUserValue.isEmpty()
                           : false;
                     resultItemEx.propertyValues.add(createPropValue(IS_CLEAR_NFS_KERBEROS_CREDENTIALS_ALLOWED, 
                           isClearNfsKerberosCredentialsAllowed, resultItemEx.resourceObject));
                  }

                  return null;
               }
            }
      );
   }

   /**
    * Resolves the storage system reference to its managed object and asks it for the NFS user. It
    * returns "" when the object or the user info is null, and returns whatever getUser gives,
    * possibly null. Exceptions go to the calling task.
    */
   private static String computeKerberosUser(final ManagedObjectReference storageSystemRef) 
         throws Exception {
      String kerberosUserValue = NFS_KERBEROS_USER_EMPTY_VALUE;
      StorageSystem storageSystem = (StorageSystem) ManagedObjectUtil.getManagedObject(storageSystemRef);
      if (storageSystem != null) {
         NasVolume.UserInfo userInfo = storageSystem.queryNFSUser();
         if (userInfo != null) {
            kerberosUserValue = userInfo.getUser();
         }
      }

      return kerberosUserValue;
   }

   private static PropertyValue createPropValue(String name, Object value, Object provider) {
      PropertyValue propValue = new PropertyValue();
      propValue.propertyName = name;
      propValue.value = value;
      // The requested object is stored on each value so that it matches its result item.
      propValue.resourceObject = provider;
      return propValue;
   }

   /**
    * The unchecked cast lets callers take the value as any type; a missing key gives null, and a
    * type mismatch fails only where the caller assigns the result.
    */
   private static <T> T getPropertyValue(Map<String, Object> propertyValuesMap, String propName) {
      return (T) propertyValuesMap.get(propName);
   }

   private static DerivedPropertyInfo createDerivedPropertyInfo(String propName, String[] sourcePropNames) {
      DerivedPropertyInfo derivedInfo = new DerivedPropertyInfo();

      derivedInfo.propertyName = propName;
      derivedInfo.sourcePropertyNames = sourcePropNames;

      return derivedInfo;
   }

   /**
    * Collects one object's property values. The thread-safe queue accepts adds from the request
    * thread in phase one and from a pool thread in the task.
    */
   private static class ResultItemEx {
      private final Object resourceObject;
      private final ArrayBlockingQueue<PropertyValue> propertyValues;

      private ResultItemEx(Object resourceObject, int derivedPropertiesCount) {
         this.resourceObject = resourceObject;
         this.propertyValues = new ArrayBlockingQueue<PropertyValue>(derivedPropertiesCount);
      }

      private ResultItem toResultItem() {
         ResultItem resultItem = new ResultItem();
         resultItem.resourceObject = resourceObject;
         // Snapshot of the queue in insertion order, taken after getProperties has waited for the
         // tasks.
         resultItem.properties = propertyValues.toArray(new PropertyValue[0]);
         return resultItem;
      }
   }
}
