package com.vmware.vsphere.client.task.impl;

import com.vmware.vise.core.model.monitor.ClientTaskInfo;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.uri.DefaultUriSchemeUtil;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.i18n.ResourceUtil;

import java.io.Closeable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Shared APIs for Task Data Service / Provider.
 * Contains constants and methods shared by other classes.
 */
public class TaskUtil {

   public static final String TASK_DATASERVICE_TYPE = "Task";

   private static final String RESOURCE_BUNDLE_NAME = "TaskService";
   
   /**
    * Get localized string by resource key
    * @param key
    */
   public static String getLocalizedString(String key) {
      // The bundle is resolved through TaskUtil's own class loader.
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key,
            TaskUtil.class.getClassLoader());
   }

   /**
    * Get localized string by resource key
    * @param key
    * @param params
    */
   public static String getLocalizedString(String key, String... params) {
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key, params,
            TaskUtil.class.getClassLoader());
   }

   /**
     * Creates a ResultSet object from a list of client tasks. Fills every item
     * with resourceObject and an "info" property holding the task data
     *
     * @param dataObjects
     * @param qSpec
     */
   public static ResultSet createResultSet(List<ClientTaskInfo> dataObjects, QuerySpec qSpec) {
      ResultSet result = new ResultSet();
      // The total matches the item count, so no paging is reflected.
      result.totalMatchedObjectCount = dataObjects.size();

      result.items = new ResultItem[dataObjects.size()];
      int i = 0;
      ResultItem resultItem;

      for (ClientTaskInfo task : dataObjects) {
         resultItem = new ResultItem();

         PropertyValue property = new PropertyValue();
         property.propertyName = "info";
         property.value = task;

         resultItem.properties = new PropertyValue[] { property };
         // The task reference is preferred. Without one, a URI of type "Task" is built from the
         // client task key.
         if (task.taskRef != null) {
            resultItem.resourceObject = task.taskRef;
         } else {
            // No task reference: build a URI from the task key
            resultItem.resourceObject = DefaultUriSchemeUtil.createUri(TASK_DATASERVICE_TYPE, task.key);
         }

         // Items keep the order of the input list.
         result.items[i++] = resultItem;
      }

      return result;
   }

   /**
    * Used to relate client task keys to their corresponding future and closeable objects.   
    * This structure is used mainly for cancelling tasks, as we should be able
    * to get access to the closeable object based solely on the client task key.
    * It is static so that it is shared by all users of this class.
    */
   private static final Map<String, Pair<Future<?>, Closeable>> _taskFutureCloseableMap =
         Collections.synchronizedMap(new HashMap<String, Pair<Future<?>, Closeable>>());

   public static void addClientTaskKeyFutureCloseablePair(String clientTaskKey,
         Future<?> future, Closeable closeable) {
      // An existing entry with the same key is replaced.
      _taskFutureCloseableMap.put(clientTaskKey, new Pair<Future<?>, Closeable>(
            future, closeable));
   }

   public static Pair<Future<?>, Closeable> getClientTaskFutureCloseablePair(String clientTaskKey) {
      // Returns null for a key that was never added or has been removed.
      return _taskFutureCloseableMap.get(clientTaskKey);
   }

   public static void removeClientTaskKeyFromMap(String clientTaskKey) {
      // Entries stay until removed here, so callers must remove keys when a task ends. Unknown
      // keys are ignored.
      _taskFutureCloseableMap.remove(clientTaskKey);
   }
}
