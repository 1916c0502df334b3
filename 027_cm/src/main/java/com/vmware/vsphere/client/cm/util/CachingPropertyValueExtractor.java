package com.vmware.vsphere.client.cm.util;

import com.vmware.vise.util.concurrent.ExecutorUtil;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * When values are requested for a group (batch) of object instances, this class divides them among
 * the different server endpoints, corresponding to the servers where the objects are hosted.
 * This class uses a cache, so avoid cacheable requests to the respective server nodes, if the same
 * property was already requested.
 * It provides basic error handling as well.
 */
abstract class CachingPropertyValueExtractor<T> {
   private static final Log _logger =
         LogFactory.getLog(CachingPropertyValueExtractor.class);

   private final PropertyCache<T> _cache;
   private final Set<String> _cacheableProperties;
   private final Executor _executor;

   public CachingPropertyValueExtractor(PropertyCache<T> cache,
         Set<String> cacheableProperties, Executor executor) {
      this._cache = cache;
      this._cacheableProperties = cacheableProperties;
      this._executor = executor;
   }

   /**
    * Only properties in the cacheable set go through the cache. All others are fetched on every
    * call.
    */
   protected Object[] getValuesPerProperty(T[] objects, String propertyName) {
      if(_cacheableProperties.contains(propertyName)) {
         return getValuesPerPropertyCached(objects, propertyName);
      }

      return retrieveValuesPerProperty(objects,propertyName);
   }

   /**
    * Returns the requested cached properties values. In case not possible,
    * retrieves the results from the respective nodes and saves them into the local cache.
    * @param objects [IN] the input resources
    * @param propertyName [IN] the requested property
    * @return the requested values, in the same order as the input array
    */
   protected Object[] getValuesPerPropertyCached(T[] objects,String propertyName) {
      // Precondition: callers must pass only cacheable properties.
      assert(_cacheableProperties.contains(propertyName));

      // A null return means a cache miss. A hit is returned as stored, which is already sanitized
      // because retrieveValuesPerProperty sanitizes before returning.
      Object[] cached = _cache.getProperty(objects, propertyName);

      if(cached != null) {
         return cached;
      }

      Object[] result = retrieveValuesPerProperty(objects, propertyName);
      // The stored array may hold nulls for objects whose server failed. Those nulls are cached
      // like any other value.
      _cache.setProperty(objects, propertyName, result);

      return result;
   }

   /**
    * Splits the request per server node and executes these tasks asynchronously
    * @param objects [IN] the objects categorization
    * @param propertyName [IN] the requested property
    * @return the requested values, in the same order as the input array
    */
   private Object[] retrieveValuesPerProperty(T[]objects,String propertyName){
      Object[] result;

      // Example: objects [a on s1, b on s2, c on s1] group into s1: [(0,a),(2,c)] and s2: [(1,b)].
      // The results of s1, [ra, rc], then land at positions 0 and 2.
      if(propertyNeedsRemoteCall(propertyName)) {
         Map<String,List<ObjectPositionPair<T>>> objectsByServer = mapObjectsByServer(objects);

         // This array fixes the server order. executorResult.get(i) is read as the result for
         // servers[i], so tasks must be added in this same order.
         String[] servers = objectsByServer.keySet().toArray(new String[objectsByServer.keySet().size()]);

         result = new Object[objects.length];
         List<Callable<Object[]>> callables = new ArrayList<Callable<Object[]>>();
         for(int i=0;i<servers.length;i++) {
            callables.add(new PerServerTask(objectsByServer.get(servers[i]), propertyName));
         }

         List<ExecutorUtil.TaskResult<Object[]>> executorResult;
         try {
            executorResult = ExecutorUtil.executeTasks(callables, _executor);
         } catch (InterruptedException e) {
            // On interrupt, any results already gathered are discarded and the whole call fails.
            throw new RuntimeException(e);
         }

         for (int i=0; i<servers.length; i++) {
            List<ObjectPositionPair<T>> objectsForServer = objectsByServer.get(servers[i]);
            ExecutorUtil.TaskResult<Object[]> taskForServer = executorResult.get(i);

            Exception error = taskForServer.getException();
            // A failing server leaves its positions null, while the other servers still fill
            // theirs in.
            if(error != null) {
               // log and continue to process exceptions and see if we can have at least partial results.
               _logger.warn("Could not retrieve properties for node " + servers[i], error);
            } else {
               Object[] resultsForServer = taskForServer.getResult();
               // The results for a server must be in the same order as objectsForServer and at
               // least as long.
               for(int j=0; j< objectsForServer.size();j++) {
                  ObjectPositionPair<T> opp = objectsForServer.get(j);
                  result[opp.position] = resultsForServer[j];
               }
            }
         }
      } else {
         // Local path: one direct call over the whole array, with no grouping by server.
         result = getValuesPerPropertyDirectly(objects, propertyName, false);
      }

      // Runs on both paths and before caching, so cached values are already sanitized.
      sanitizeValues(propertyName, result);

      return result;
   }

   /**
    * Does the actual retrieval of requested properties values from the respective nodes of interest
    * @param objects [IN]
    * @param propertyName [IN]
    * @param isRemoteCall [IN] whether this call is send to another node, rather than localhost
    * @return values [OUT]
    */
   abstract protected Object[] getValuesPerPropertyDirectly(T[]objects,String propertyName, boolean isRemoteCall);

   /**
    * Does final sanitization of transmission data (i.e. obtains the URI-s form IDs)
    * @param propertyName
    * @param results
    */
   protected void sanitizeValues(final String propertyName,Object[] results) {
      // Do nothing by default
   }

   /**
    * Whether a call which directly calls some methods of the Service class needs to forward to
    * another server.
    * @param propertyName
    * @return true by default
    */
   protected boolean propertyNeedsRemoteCall(String propertyName) {
      return true;
   }

   /**
    * Retrieve server endpoint for a given object.
    * @param object [IN] the resource for which the server URI-argument has to be retrieved.
    * @return the ID of the server [OUT]
    */
   abstract protected String getServerId(T object);

   /**
    * Maps the object instances to their corresponding server end-point (identified by URI-s)
    * @param objects
    * @return a map, whose keys are server endpoint URI-s and values are lists of
    * ObjectPositionPair instances.
    */
   private Map<String,List<ObjectPositionPair<T>>>mapObjectsByServer(T[]objects) {
      // Servers come out in HashMap order, which is unspecified. Each list keeps its objects in
      // input order, and a null server id is a valid key.
      HashMap<String,List<ObjectPositionPair<T>>> result = new HashMap<String, List<ObjectPositionPair<T>>>();
      for(int i =0; i< objects.length;i++){
         ObjectPositionPair<T> opp = new ObjectPositionPair<T>();
         opp.position = i;
         opp.obj = objects[i];

         String serverId = getServerId(objects[i]);

         if(result.containsKey(serverId)) {
            List<ObjectPositionPair<T>>listForServer = result.get(serverId);
            listForServer.add(opp);
         } else {
            List<ObjectPositionPair<T>> listForServer = new ArrayList<ObjectPositionPair<T>>();
            listForServer.add(opp);
            result.put(serverId, listForServer);
         }
      }
      return result;
   }

   /**
    * This structure allows us to keep the results we got from the server, in the same order as the input.
    * @param <T> the object type
    */
   private static class ObjectPositionPair<T> {
      int position;
      T obj;
   }

   private class PerServerTask implements Callable<Object[]> {
      /**
       * All the objects in this array should be located on the same server instance.
       */
      private final T[] _objects;
      private final String _propertyName;

      @SuppressWarnings("unchecked")
      public PerServerTask(List<ObjectPositionPair<T>> objects, String propertyName) {
         // Holds for lists from mapObjectsByServer, which never creates an empty list.
         assert(objects.size() > 0);

         // The first object must be non-null. Its runtime class becomes the array's component
         // type, so subclasses receive a real T[] rather than an Object[].
         T representative = objects.get(0).obj;
         T[] arrayOfT = (T[])Array
               .newInstance(representative.getClass(), objects.size());

         for(int i = 0; i<objects.size(); i++) {
            arrayOfT[i] = objects.get(i).obj;
         }

         this._objects = arrayOfT;
         this._propertyName = propertyName;
      }

      @Override
      public Object[] call() throws Exception {
         // Per-server tasks always pass isRemoteCall as true, even when the server is the local
         // one.
         return getValuesPerPropertyDirectly(_objects, _propertyName, true);
      }
   }
}
