/*
 * Answers which extensions are registered on VC servers by keeping each server's full extension
 * list in an Ehcache self-populating cache keyed by server GUID. Both public queries go through
 * getExtensionsInternal, which first collects the entries already cached while holding a lock on
 * the cache. It then loads the missing servers, on the calling thread when one is missing and
 * through the task executor when several are. On a miss the cache calls ExtensionLoader, which
 * reads the list from that server's extension manager. Callers receive new lists copied from the
 * cached ones.
 */
package com.vmware.vsphere.client.vcextension.impl;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.collection.CollectionUtil;
import com.vmware.vise.util.concurrent.ExecutorUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.vcextension.common.VcExtensionManagerProxy;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.constructs.blocking.CacheEntryFactory;
import net.sf.ehcache.constructs.blocking.SelfPopulatingCache;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A cache for VC extension manger queries.
 */
public class CachingVcExtensionManagerProxy implements VcExtensionManagerProxy {

   private static final Log _logger =
      LogFactory.getLog(CachingVcExtensionManagerProxy.class);


   /**
    * The self-populating cache.
    *
    * Key type: String (server guid)
    * Value type: <code>List<Extension></code> (extensions from the server).
    */
   private final SelfPopulatingCache  _cache;

   /**
    * Executor used for asynchronous operations.
    */
   private final ExecutorService _taskExecutor;



   /**
    * Creates a cache for VC extension manager queries.
    *
    * @param taskExecutor executor used for asynchronous retrievals.
    * @param cacheConfigPath path to the cache configuration file on the
    *    classpath.
    */
   public CachingVcExtensionManagerProxy(ExecutorService taskExecutor,
                                         String cacheConfigPath
                                         ) {
      // Both arguments are required; a null fails here with IllegalArgumentException before any
      // cache is created.
      Validate.notNull(taskExecutor, "Executor service");
      Validate.notNull(cacheConfigPath, "Configuration path");

      // Class.getResource resolves a path without a leading slash relative to this class's
      // package; a resource that is not found yields null and is rejected below.
      final URL cacheConfig = getClass().getResource(cacheConfigPath);
      if (cacheConfig==null) {
         throw new IllegalArgumentException("Cache configuration not found at '" +
                                            cacheConfigPath + "'");
      }

      _cache = createCache(cacheConfig);
      _taskExecutor = taskExecutor;
   }

   @Override
   public Map<String, List<Extension>> getAllExtensionsForServers(Set<String> serverGuids) {
      // Every GUID is checked before the emptiness test, so a null or empty GUID fails even when
      // the other entries are valid; an empty set returns an empty map without touching the cache.
      Validate.notNull(serverGuids, "Server GUIDs");
      for (String serverGuid : serverGuids) {
         validateServerGuid(serverGuid);
      }
      if (serverGuids.isEmpty()) {
         return Collections.emptyMap();
      }
      return getExtensionsInternal(serverGuids);
   }

   @Override
   public List<Extension> getExtensionsForServer(String serverGuid,
                                                 Set<String> extensionKeys) {
      // Filtering by key happens after loading: the server's whole list is fetched or taken from
      // cache, then narrowed. Example: keys {a, c} against a cached list [a, b, c] give [a, c], in
      // the cache's order. An empty key set returns an empty list without touching the cache.
      validateServerGuid(serverGuid);
      Validate.notNull(extensionKeys, "Extension key set");
      if (extensionKeys.isEmpty()) {
         return Collections.emptyList();
      }

      Set<String> serverGuids = new HashSet<String>(1);
      serverGuids.add(serverGuid);
      Map<String, List<Extension>> extensions =
         getExtensionsInternal(serverGuids);
      assert (extensions.size() == 1) : "Unexpected size of returned map";
      assert (extensions.containsKey(serverGuid)) : "Server entry missing in returned map";

      List<Extension> result = new ArrayList<Extension>(extensionKeys.size());
      for (Extension extension : extensions.get(serverGuid)) {
         assert (extension != null) : "Unexpected null extension in cache entry value";
         if (extensionKeys.contains(extension.getKey())) {
            result.add(extension);
         }
      }
      return result;
   }

   /**
    * A null GUID and an empty one both raise IllegalArgumentException, so callers see one
    * exception type for either case.
    */
   private void validateServerGuid(String serverGuid) {
      Validate.notNull(serverGuid, "Server GUID");
      if (serverGuid.isEmpty()) {
         throw new IllegalArgumentException("Server GUID is an empty string");
      }
   }

   private SelfPopulatingCache createCache(URL cacheConfigLocation) {
      assert(cacheConfigLocation != null) : "Cache config URI null";

      _logger.info("Loading cache configuration from " + cacheConfigLocation);

      // addCache with only a name builds the cache from the configuration's default cache
      // settings, so that file governs how long a server's extension list is kept.
      final CacheManager cacheManager = CacheManager.create(cacheConfigLocation);
      cacheManager.addCache("vcExtensionManagerCache");
      // The wrapper makes get on an absent key call ExtensionLoader.createEntry and store the
      // returned list, so reads never come back empty-handed for a valid GUID.
      return new SelfPopulatingCache(cacheManager.getCache("vcExtensionManagerCache"),
                                     new ExtensionLoader());
   }

   private Map<String, List<Extension>> getExtensionsInternal(Set<String> serverGuids) {
      assert (!CollectionUtil.isNullOrEmpty(serverGuids)) : "null or empty server set";

      Map<String, List<Extension>> result = new HashMap<String, List<Extension>>(serverGuids.size());
      Set<String> cacheHits = new HashSet<String>();
      Map<Object, Element> cachedElements = Collections.emptyMap();
      // Eviction, hit detection and getAll run together under one lock shared by all callers of
      // this method, so the hits counted here are the ones fetched.
      synchronized (_cache) {
         // Expired entries are removed first so they are not counted as hits and are reloaded as
         // misses instead.
         _cache.evictExpiredElements();
         for (String key : serverGuids) {
            assert (key != null) : "null server GUID";
            if (_cache.isKeyInCache(key)) {
               cacheHits.add(key);
            }
         }

         // Fetch the elements of all cache hits.
         cachedElements = _cache.getAll(cacheHits);
      }
         
      /* Copying the contents of the element instances into result
       * is done outside the synchronized block.
      */
      addEntries(result, cachedElements.values());

      // Misses are the requested GUIDs minus the hits. Example: request {g1, g2, g3} with only g2
      // cached gives one hit and misses {g1, g3}, which go to getElementsAsync.
      Set<String> cacheMisses = CollectionUtil.minus(serverGuids, cacheHits);
      _logger.info(cachedElements.size() + " cache hits and " +
                   cacheMisses.size() + " misses.");

      final List<Element> retrievedElements;
      // A single miss is loaded on the calling thread; only two or more misses are spread over the
      // executor.
      if (cacheMisses.size()==1) {
         retrievedElements = getElements(cacheMisses);
      } else if (cacheMisses.size()>1) {
         try {
            retrievedElements = getElementsAsync(cacheMisses);
         } catch (InterruptedException e) {
            // The interrupt flag is restored and the returned map holds only the entries found in
            // the cache, without the missing servers.
            _logger.warn("Interrupted during async extension retrieval.");
            Thread.currentThread().interrupt();
            return result;
         }
      } else {
         retrievedElements = Collections.emptyList();
      }
      // Each GUID is added at most once, because misses exclude hits; addEntries asserts this.
      addEntries(result, retrievedElements);
      return result;
   }

   /**
    * Retrieves extensions for all servers in synchronous manner, i.e. the
    * call is performed on the calling thread.
    */
   private List<Element> getElements(Set<String> serverGuids) {
      assert(!CollectionUtil.isNullOrEmpty(serverGuids)) : "null or empty server set";

      List<Element> result = new ArrayList<Element>();

      for (String serverGuid : serverGuids) {
         // On the self-populating cache, get loads and stores the entry through ExtensionLoader
         // when the key is absent.
         Element element = _cache.get(serverGuid);
         result.add(element);
      }

      return result;
   }

   private List<Element> getElementsAsync(Set<String> serverGuids)
   throws InterruptedException {
      assert(!CollectionUtil.isNullOrEmpty(serverGuids)) : "null or empty server set";

      // Build array of server query requests
      List<Callable<Element>> queryTasks = createGetTasks(serverGuids);

      // Execute the queries asynchronously.
      List<ExecutorUtil.TaskResult<Element>> results;
      // Each task result wraps the element its task returned; order follows the task list, which
      // follows iteration of the GUID set.
      results = ExecutorUtil.executeTasks(queryTasks, _taskExecutor);

      // Add results to output data structures
      List<Element> retrievedElements = new ArrayList<Element>();
      for (ExecutorUtil.TaskResult<Element> cacheRetrieval : results) {
         Element element = cacheRetrieval.getResult();
         assert(element != null) : "Null cache entry";
         assert (element.getObjectValue() != null) : "Null cache entry element value";

         retrievedElements.add(element);
      }

      return retrievedElements;
   }

   /**
    * Returns a list of tasks to retrieve extensions of servers specified in
    * serverGuids. Each task returns the cache element for its server.
    *
    * The tasks are intended to be used with ExecutorUtil.executeTasks.
    */
   private List<Callable<Element>> createGetTasks(Set<String> serverGuids) {
      List<Callable<Element>> result = new ArrayList<Callable<Element>>();

      // Create one task for each server
      for (final String serverGuid : serverGuids) {
         // Each task keeps its own GUID in a field, so the cache load for that server runs on an
         // executor thread.
         final Callable<Element> requestTask = new Callable<Element>() {
            private final String _serverGuid = serverGuid;

            @Override
            public Element call() {
               return _cache.get(_serverGuid);
            }
         };

         result.add(requestTask);
      }
      return result;
   }


   private void addEntries(Map<String, List<Extension>> result,
                           Collection<Element> cacheEntries) {
      assert ((result!=null) && (cacheEntries!=null)) : "null argument";

      for (Element cacheEntry : cacheEntries) {
         assert (cacheEntry != null) : "Unexpected null cache element";
         assert (cacheEntry.getObjectKey() != null) : "Unexpected null element key";
         assert (cacheEntry.getObjectValue() != null) : "Unexpected null element value";
         assert (cacheEntry.getObjectKey() instanceof String) : "Unexpected element key type";
         assert (cacheEntry.getObjectValue() instanceof List<?>) : "Unexpected element value type";

         assert (!result.containsKey((String) cacheEntry.getObjectKey())) : "Result already exists";
         List<Extension> entryValue = (List<Extension>) cacheEntry.getObjectValue();
         // The cached list is copied so that callers adding or removing items never change what
         // the cache holds; the Extension objects themselves are shared.
         List<Extension> entryCopy = new ArrayList<Extension>(entryValue);
         // The key is the server GUID the cache entry was stored under, so the result map is keyed
         // the same way as the request set.
         result.put((String) cacheEntry.getObjectKey(),
                    entryCopy);
      }
   }

   /**
    * Loads extension information from the server with the given server GUID.
    */
   private static class ExtensionLoader implements CacheEntryFactory {
      /**
       * Loads the extension at given key into the cache.
       *
       * Used by SelfPopulatingCache.
       */
      public Object createEntry(Object key) {
         assert(key instanceof String) : "Cache entry key not of type String";

         // An empty list is the default result, returned and cached when the server has no
         // extensions or retrieval fails.
         List<Extension> result = Collections.emptyList();

         String serverGuid = (String)key;
         StopWatch timer = new StopWatch();
         timer.start();

         // Get extensions directly from the server
         try {
            // Get the source VC server
            final VcService sourceVcServer = VimSessionUtil.getService(serverGuid);

            // Get a reference to the vSphere extension manager on source server
            final ManagedObjectReference extensionManagerRef =
               sourceVcServer.getServiceInstanceContent().extensionManager;
            // The reference from the service content is turned into a usable extension manager
            // object before querying it.
            final ExtensionManager extensionManager =
               (ExtensionManager)ManagedObjectUtil.getManagedObject(extensionManagerRef);

            // Get a list of all extensions
            final Extension[] extensions = extensionManager.getExtensionList();
            // A null or empty array leaves the empty default in place.
            if (!ArrayUtil.isNullOrEmpty(extensions)) {
               // Build result data structure
               result = new ArrayList<Extension>(extensions.length);
               for (Extension extension : extensions) {
                  // Null entries are skipped and logged, keeping the cached list free of nulls as
                  // addEntries and getExtensionsForServer assert.
                  if (extension == null) {
                     _logger.error("Unexpected null Extension returned by ExtensionManager");
                  } else {
                     result.add(extension);
                  }
               }
            }
         }
         catch(Exception exception) {
            // Any failure is logged and the empty list is returned, so the cache stores it and
            // later lookups for this server count as hits with no extensions.
            _logger.error("Exception during extension retrieval from server with GUID " +
                         serverGuid + ". An empty extension list was stored in the cache.",
                         exception);
         }
         finally {
            // Timing is logged in finally so it is reported for failed retrievals as well as
            // successful ones.
            timer.stop();
            _logger.info("Retrieval of VC extensions from server with GUID " +
                         serverGuid + " took " + timer.getTime() + " ms");
         }

         return result;
      }
   }

}
