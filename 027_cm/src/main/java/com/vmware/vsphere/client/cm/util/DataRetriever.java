/*
 * Answers data-service constraint queries for servers and services by walking the constraint tree.
 * Composite constraints recurse and merge the nested results with set operations, relational
 * constraints hop between servers and services, property constraints filter the full list with a
 * case-insensitive string match, and identity constraints pick one object by its reference. The
 * server list comes from CmUtil.getServers and is kept in a per-instance session-backed identity
 * cache. Services are fetched per server through the vAPI connection manager, in parallel on the
 * given executor, and cached twice: as a per-server list in the shared server property cache and
 * as single services in the identity cache. A failure on one server becomes the exception of that
 * server's empty partial result instead of aborting the whole query.
 */
package com.vmware.vsphere.client.cm.util;

import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataException;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.util.concurrent.ExecutorUtil;
import com.vmware.vise.vim.security.sso.SsoServiceManager;
import com.vmware.vise.vim.vapi.VapiConnectionManager;
import com.vmware.vsphere.client.cm.VmInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// Retrieves server and service data based on "black box" constaints, hiding all CM data retrieval logic
// from the rest of the code and all data retrieval knowledge from data providers.

public class DataRetriever {
   private static final Log _logger = LogFactory.getLog(DataRetriever.class);

   /**
    * Single key under which the whole server list is stored in the identity cache.
    */
   private static final String ALL_SERVERS_CACHE_KEY = "__allServers";
   /**
    * Property names inside the identity cache that separate single cached services from the cached
    * server list.
    */
   private static final String SERVICE_IDENTITY_KEY = "serviceIdentity";
   private static final String SERVER_IDENTITY_KEY = "serverIdentity";

   /**
    * Set only through setSsoServiceManager, not the constructor, and read by
    * retrieveServersInternal on every server-list cache miss.
    */
   private SsoServiceManager _ssoServiceManager;
   private final ServerPropertyValueExtractor _serverValueExtractor;
   private final ServiceInfoPropertyValueExtractor _serviceValueExtractor;
   private final Executor _executor;
   private final ObjectReferenceService _objectReferenceService;

   // Cache of loaded server infos, not owned by this class.
   private final PropertyCache<InternalServerInfo> _serverPropertyCache;

   /**
    * Connection handed to CmUtil for every per-server service fetch.
    */
   private final VapiConnectionManager _apiGwBasedConnectionManager;

   // cache of objects used by data providers
   private PropertyCache<String> _identityCache = new SessionBackedPropertyCache<>("cmIdentityCache");

   public DataRetriever(VapiConnectionManager apiGwBasedConnectionManager,
                        ServerPropertyValueExtractor serverPropertyExtractor,
                        ServiceInfoPropertyValueExtractor servicePropertyExtractor,
                        PropertyCache<InternalServerInfo> serverPropertyCache,
                        Executor executor,
                        ObjectReferenceService objectReferenceService) {
      _apiGwBasedConnectionManager = apiGwBasedConnectionManager;
      _serverValueExtractor = serverPropertyExtractor;
      _serviceValueExtractor = servicePropertyExtractor;
      _serverPropertyCache = serverPropertyCache;
      _executor = executor;
      _objectReferenceService = objectReferenceService;
   }

   public void setSsoServiceManager(SsoServiceManager ssoServiceManager) {
      this._ssoServiceManager = ssoServiceManager;
   }

   public ServiceInfoPropertyValueExtractor getServiceValueExtractor() {
      return _serviceValueExtractor;
   }

   public ServerPropertyValueExtractor getServerValueExtractor() {
      return _serverValueExtractor;
   }

   public ObjectReferenceService getObjectReferenceService() {
      return _objectReferenceService;
   }

   /**
    * Returns the services matching the constraint by dispatching on its concrete type. A
    * constraint aimed at another target type yields the shared empty result, while a null target
    * type counts as a service constraint. Constraint kinds not matched below fall back to every
    * service of every known server.
    */
   public DataRetrieverResult<InternalServiceInfo> retrieveServices(Constraint constraint) {
      if (!isServiceConstraint(constraint)) {
         // nothing to query
         return DataRetrieverResult.EMPTY_SERVICE_RESULT;
      }

      DataRetrieverResult<InternalServiceInfo> result;
      // Each nested constraint is resolved recursively and the results are combined with the
      // composite's conjoiner; for example, AND over two nested results keeps only the services
      // present in both, and OR keeps their union.
      if (constraint instanceof CompositeConstraint) {
         CompositeConstraint cc = (CompositeConstraint) constraint;
         @SuppressWarnings("unchecked")
         DataRetrieverResult<InternalServiceInfo>[] nestedResults =
               new DataRetrieverResult[cc.nestedConstraints.length];
         for (int i = 0; i < cc.nestedConstraints.length; i++) {
            nestedResults[i] = retrieveServices(cc.nestedConstraints[i]);
         }
         result = DataRetrieverResult.applySetOperation(cc.conjoiner, nestedResults);
      } else if (constraint instanceof RelationalConstraint) {
         RelationalConstraint rc = (RelationalConstraint) constraint;
         result = retrieveServicesByRelation(rc);
      } else if (constraint instanceof PropertyConstraint) {
         PropertyConstraint pc = (PropertyConstraint) constraint;
         // Property filtering runs in memory over every service of every server, and the exception
         // from any failing server is carried into the filtered result.
         DataRetrieverResult<InternalServiceInfo> allServicesResult = retrieveServicesInternal();
         Collection<InternalServiceInfo> filteredServices =
               filterServicesByProperty(allServicesResult.getResultCollection(), pc);
         result = new DataRetrieverResult<>(filteredServices, allServicesResult.getException(),
               InternalServiceInfo.class);
      } else if (constraint instanceof ObjectIdentityConstraint) {
         ObjectIdentityConstraint oic = (ObjectIdentityConstraint) constraint;
         // Only a cm:Service reference is handled; its URI carries both the service id and the
         // owning server's hostname, which together form the service cache key.
         if (CmReferenceUtil.isReferenceOfType(oic.target, "cm:Service",
               _objectReferenceService)) {
            URI serviceUri = (URI) oic.target;
            String serviceId = CmReferenceUtil.getId(serviceUri);
            String serverName = CmReferenceUtil.getServerId(serviceUri);
            ServiceRetrieval sr = new ServiceRetrieval(serverName, new String[] { serviceId });
            // The single service is read from the identity cache first; on a miss it is fetched
            // from that one server and then cached, so a later identity lookup for it is answered
            // from the cache.
            result = sr.getCachedResult();
            if (result == null) {
               result = sr.retrieveResult();
               sr.cacheRetrievedResult();
            }
         } else {
            result = DataRetrieverResult.EMPTY_SERVICE_RESULT;
         }
      } else {
         result = retrieveServicesInternal();
      }

      return result;
   }

   /**
    * Mirrors retrieveServices for servers. Every result returned here has a null exception, and
    * errors met while collecting related services are not passed on.
    */
   public DataRetrieverResult<InternalServerInfo> retrieveServers(Constraint constraint) {
      if (!isServerConstraint(constraint)) {
         return DataRetrieverResult.EMPTY_SERVER_RESULT;
      }

      DataRetrieverResult<InternalServerInfo> result;
      if (constraint instanceof CompositeConstraint) {
         CompositeConstraint cc = (CompositeConstraint) constraint;
         @SuppressWarnings("unchecked")
         DataRetrieverResult<InternalServerInfo>[] nestedResults =
               new DataRetrieverResult[cc.nestedConstraints.length];
         for (int i = 0; i < cc.nestedConstraints.length; i++) {
            nestedResults[i] = retrieveServers(cc.nestedConstraints[i]);
         }
         result = DataRetrieverResult.applySetOperation(cc.conjoiner, nestedResults);
      } else if (constraint instanceof RelationalConstraint) {
         RelationalConstraint rc = (RelationalConstraint) constraint;
         Collection<InternalServerInfo> relatedServers = retrieveServersByRelation(rc);
         result = new DataRetrieverResult<>(relatedServers, null,
               InternalServerInfo.class);
      } else if (constraint instanceof PropertyConstraint) {
         PropertyConstraint pc = (PropertyConstraint) constraint;
         Collection<InternalServerInfo> allServers = retrieveServersInternal();
         Collection<InternalServerInfo> filteredServers =
               filterServersByProperty(allServers, pc);
         result = new DataRetrieverResult<>(filteredServers, null,
               InternalServerInfo.class);
      } else if (constraint instanceof ObjectIdentityConstraint) {
         ObjectIdentityConstraint oic = (ObjectIdentityConstraint) constraint;
         // Starts empty so that a non-server reference, or a hostname matching no known server,
         // returns no servers.
         result = DataRetrieverResult.EMPTY_SERVER_RESULT;
         if (CmReferenceUtil.isReferenceOfType(oic.target, "cm:Server",
               _objectReferenceService)) {
            URI serverRef = (URI) oic.target;
            String serverName = CmReferenceUtil.getServerId(serverRef);

            // Linear scan of the server list by hostname; the first match becomes a one-element
            // result.
            Collection<InternalServerInfo> servers = retrieveServersInternal();
            for (InternalServerInfo s : servers) {
               String sn = s.getHostname();
               if (serverName.equals(sn)) {
                  result =
                        new DataRetrieverResult<>(Collections.singleton(s),
                              null, InternalServerInfo.class);
                  break;
               }
            }
         }
      } else {
         result = new DataRetrieverResult<>(retrieveServersInternal(), null, InternalServerInfo.class);
      }

      return result;
   }

   /**
    * Only the "services" relation is understood, and any other relation name yields no services.
    * The related constraint is resolved as a server query, so it matches only when its target type
    * is cm:Server or null.
    */
   private DataRetrieverResult<InternalServiceInfo> retrieveServicesByRelation(RelationalConstraint rc) {
      DataRetrieverResult<InternalServiceInfo> result = DataRetrieverResult.EMPTY_SERVICE_RESULT;
      if ("services".equals(rc.relation)) {
         // Retrieve the servers matching the related constraint, then collect the services of
         // each of them.
         DataRetrieverResult<InternalServerInfo> targetServers = retrieveServers(rc.constraintOnRelatedObject);
         result = retrieveServicesFromServers(targetServers.getResultCollection());
      }
      return result;
   }

   /**
    * Every service of every known server, using the same caching as a server-restricted query.
    */
   private DataRetrieverResult<InternalServiceInfo> retrieveServicesInternal() {
      Collection<InternalServerInfo> servers = retrieveServersInternal();
      return retrieveServicesFromServers(servers);
   }

   // Goes through cache (from all servers, requested servers, single servers, all services etc.)
   private DataRetrieverResult<InternalServiceInfo>
         retrieveServicesFromServers(Collection<InternalServerInfo> servers) {
      // A null or empty server list returns the shared empty result before the per-server array is
      // built.
      if (CollectionUtils.isEmpty(servers)) { return DataRetrieverResult.EMPTY_SERVICE_RESULT; }

      // Slots follow the iteration order of servers; a null slot marks a server whose services
      // still have to be fetched.
      @SuppressWarnings("unchecked")
      DataRetrieverResult<InternalServiceInfo>[] perServerResults = new DataRetrieverResult[servers.size()];
      List<ServiceRetrieval> nonCachedRetrievals = new ArrayList<>();

      int i = 0;
      for (InternalServerInfo s : servers) {
         ServiceRetrieval sr = new ServiceRetrieval(s);
         DataRetrieverResult<InternalServiceInfo> cachedResult = sr.getCachedResult();
         if (cachedResult != null) {
            perServerResults[i] = cachedResult;
         } else {
            perServerResults[i] = null; // better code readability
            nonCachedRetrievals.add(sr);
         }
         i++;
      }
      // Only cache misses are fetched, all submitted together on the executor. The second pass
      // assumes the task results come back in the order the tasks were added.
      if (nonCachedRetrievals.size() > 0) {
         List<Callable<DataRetrieverResult<InternalServiceInfo>>> tasks = new ArrayList<>();
         for (ServiceRetrieval sr : nonCachedRetrievals) {
            tasks.add(() -> sr.retrieveResult());
         }

         try {
            List<ExecutorUtil.TaskResult<DataRetrieverResult<InternalServiceInfo>>> execResult =
                  ExecutorUtil.executeTasks(tasks, _executor);
            int j = 0;
            for (i = 0; i < perServerResults.length; i++) {
               if (perServerResults[i] == null) {
                  assert execResult != null;
                  // j walks the task results while i walks the slots, so the k-th null slot gets
                  // the k-th task result; with three servers where only the second is cached, slot
                  // 0 takes task result 0 and slot 2 takes task result 1.
                  ExecutorUtil.TaskResult<DataRetrieverResult<InternalServiceInfo>> serverResult = execResult.get(j++);
                  Exception serverError = serverResult.getException();
                  // A task that threw becomes an empty result carrying its exception, so one
                  // failing server does not drop the other servers' services.
                  if (serverError != null) {
                     perServerResults[i] =
                           new DataRetrieverResult<>(Collections.emptyList(), serverError,
                                 InternalServiceInfo.class);
                  } else {
                     perServerResults[i] = serverResult.getResult();
                  }
               }
            }
         } catch (InterruptedException e) {
            // Interruption is rethrown unchecked, and in that case nothing fetched in this call is
            // cached.
            throw new RuntimeException(e);
         }
      }

      // Now update caches with the retrieved info for all non-cached results.
      for (ServiceRetrieval sr : nonCachedRetrievals) {
         // Caching runs only after all tasks have finished; cacheRetrievedResult skips retrievals
         // that failed or never produced a result.
         sr.cacheRetrievedResult();
      }

      // Per-server lists are merged as a union, so errors surface in the result only when no
      // server returned any service; otherwise applySetOperation just logs them.
      return DataRetrieverResult.applySetOperation(Conjoiner.OR, perServerResults);
   }

   /**
    * Asks the extractor for the one named property across all services at once. Row 0 of the
    * returned matrix holds that property's value for each service in array order, and values are
    * matched to services index by index.
    */
   private Collection<InternalServiceInfo> filterServicesByProperty(Collection<InternalServiceInfo> services,
         PropertyConstraint constraint) {
      InternalServiceInfo[] serviceArray =
            services.toArray(new InternalServiceInfo[services.size()]);
      Object[] propertyValues =
            _serviceValueExtractor.getValues(serviceArray, new String[] { constraint.propertyName })[0];
      Collection<InternalServiceInfo> result = new ArrayList<>();
      for (int i = 0; i < serviceArray.length; i++) {
         if (matchInternal(constraint, propertyValues[i])) {
            result.add(serviceArray[i]);
         }
      }
      return result;
   }

   /**
    * Only the "server" relation is understood, and any other relation name gives an empty list.
    * Exceptions from the related service query are not carried into the result.
    */
   private Collection<InternalServerInfo> retrieveServersByRelation(RelationalConstraint rc) {
      Collection<InternalServerInfo> result = new ArrayList<>();
      if ("server".equals(rc.relation)) {
         // Iterate through all servers and match them against the hosts of the target services.
         Collection<InternalServerInfo> allServers = retrieveServersInternal();
         DataRetrieverResult<InternalServiceInfo> targetServices =
               retrieveServices(rc.constraintOnRelatedObject);
         // Hostnames of all matched services, with duplicates collapsed; a server is kept when its
         // hostname is among them, so a server appears at most once however many of its services
         // matched.
         Set<String> targetHostnames = new HashSet<>();
         for (InternalServiceInfo service : targetServices.getResult()) {
            targetHostnames.add(service.getServerHostname());
         }
         for (InternalServerInfo s : allServers) {
            if (targetHostnames.contains(s.getHostname())) {
               result.add(s);
            }
         }
      }
      return result;
   }

   /**
    * The whole server list is stored under one fixed key, so later queries read it from the
    * identity cache instead of calling CmUtil.getServers again.
    */
   private Collection<InternalServerInfo> retrieveServersInternal() {
      @SuppressWarnings("unchecked")
      Collection<InternalServerInfo> cached =
            (Collection<InternalServerInfo>) _identityCache.getProperty(ALL_SERVERS_CACHE_KEY,
                  SERVER_IDENTITY_KEY);
      if (cached != null) { return cached; }

      Collection<InternalServerInfo> result = CmUtil.getServers(_ssoServiceManager);
      _identityCache.setProperty(ALL_SERVERS_CACHE_KEY, SERVER_IDENTITY_KEY, result);
      return result;
   }

   private Collection<InternalServerInfo> filterServersByProperty(Collection<InternalServerInfo> servers,
         PropertyConstraint constraint) {
      // Same row-0 lookup as filterServicesByProperty, one value per server in array order.
      InternalServerInfo[] serverArray = servers.toArray(new InternalServerInfo[servers.size()]);
      Object[] propertyValues =
            _serverValueExtractor.getValues(serverArray, new String[] { constraint.propertyName })[0];
      Collection<InternalServerInfo> result = new ArrayList<>();
      for (int i = 0; i < serverArray.length; i++) {
         // TODO: review hack on VmInfo
         Object value = propertyValues[i];
         // A VmInfo value is compared by its name field rather than by its toString form.
         if (value instanceof VmInfo) {
            value = ((VmInfo) value).name;
         }
         if (matchInternal(constraint, value)) {
            result.add(serverArray[i]);
         }
      }
      return result;
   }

   // Approximate partial implementation of the Constraint matching logic.
   private boolean matchInternal(PropertyConstraint pc, Object value) {
      // Two nulls match under every comparator, NOT_EQUALS included, while exactly one null never
      // matches under any comparator.
      if (value == null && pc.comparableValue == null) {
         return true;
      }
      if (value == null || pc.comparableValue == null) {
         return false; // important for contains/ends/starts comparisons
      }
      // Matching is case-insensitive on the toString forms; a value "Host-01" with a STARTS_WITH
      // filter of "HOST" becomes "host-01" and "host", which matches.
      String actualValue = value.toString().toLowerCase();
      String filter = pc.comparableValue.toString().toLowerCase();

      // TODO: validate Filter <-> Constraint logic
      switch (pc.comparator) {
         case EQUALS:
            return actualValue.equals(filter);
         case NOT_EQUALS:
            return !actualValue.equals(filter);
         // TEXTUALLY_MATCHES is handled as a plain substring test, the same as CONTAINS.
         case TEXTUALLY_MATCHES:
         case CONTAINS:
            return actualValue.contains(filter);
         case ENDS_WITH:
            return actualValue.endsWith(filter);
         case STARTS_WITH:
            return actualValue.startsWith(filter);
         // Any other comparator is only logged at debug level and never matches.
         default:
            _logger.debug("Unsupported comparator type used: " + pc.comparator);
      }
      return false;
   }

   /**
    * Returns one row per property name and one column per server, which is the layout the
    * filtering code reads through row 0.
    */
   public Object[][] getServerValues(InternalServerInfo[] servers, String[] propertyNames) {
      return _serverValueExtractor.getValues(servers, propertyNames);
   }

   public Object[][] getServiceValues(InternalServiceInfo[] service, String[] propertyName) {
      return _serviceValueExtractor.getValues(service, propertyName);
   }

   /**
    * A null target type makes the constraint apply to both servers and services; the type name is
    * compared ignoring case.
    */
   private static boolean isServiceConstraint(Constraint constraint) {
      return constraint.targetType == null
            || constraint.targetType.equalsIgnoreCase("cm:Service");
   }

   private static boolean isServerConstraint(Constraint constraint) {
      return constraint.targetType == null
            || constraint.targetType.equalsIgnoreCase("cm:Server");
   }

   // Infers unique Cache identity for the supplied service name and a server name from the owner server.
   private static String getServiceCacheId(String serviceName, String serverName) {
      // create unique id of service name to also cache registry owner of a service.
      return serviceName + '/' + serverName;
   }

   // Hosts methods and data used to retrieve services and cache them for one server
   private class ServiceRetrieval {
      /**
       * Null when built from a hostname only, which disables the server-keyed cache read and
       * write.
       */
      private InternalServerInfo _server;
      private final String _serverHostname;
      /**
       * Null means every service of the server; otherwise only the listed ids are fetched.
       */
      private final String[] _serviceIds;
      /**
       * Both are filled only by retrieveResultInternal, so caching before retrieval stores
       * nothing.
       */
      private Exception _exception = null;
      private Collection<InternalServiceInfo> _result = null;

      // to retrieve all services for a server
      public ServiceRetrieval(InternalServerInfo server) {
         this(server, null);
      }

      // to retrieve one or more services from a server
      public ServiceRetrieval(InternalServerInfo server, String[] serviceIds) {
         // The hostname comes from the server, and the server is kept as the key for the server
         // property cache.
         this(server.getHostname(), serviceIds);
         _server = server;
      }

      public ServiceRetrieval(String serverHostname, String[] serviceIds) {
         assert serverHostname != null;
         _serverHostname = serverHostname;
         _serviceIds = serviceIds;
      }

      /**
       * Always fetches remotely and ignores the caches; on a caught failure the result is an empty
       * collection carrying the wrapped exception.
       */
      DataRetrieverResult<InternalServiceInfo> retrieveResult() {
         retrieveResultInternal();
         return new DataRetrieverResult<>(_result, _exception, InternalServiceInfo.class);
      }

      DataRetrieverResult<InternalServiceInfo> getCachedResult() {
         Collection<InternalServiceInfo> services;
         // A whole-server request is answered only from the server property cache, so a
         // hostname-only request for all services always misses.
         if (_serviceIds == null) {
            Collection<InternalServiceInfo> cached = null;
            if (_server != null) {
               @SuppressWarnings("unchecked")
               Collection<InternalServiceInfo> val =
                     (Collection<InternalServiceInfo>) _serverPropertyCache.getProperty(_server,
                           "serviceInfos");
               cached = val;
            }
            if (cached == null) { return null; }
            services = cached;
         } else {
            // Each requested service is keyed as id and hostname joined by a slash; id "abc" on
            // host "h1" becomes "abc/h1".
            String[] serviceCacheIds = new String[_serviceIds.length];
            for (int i = 0; i < serviceCacheIds.length; i++) {
               serviceCacheIds[i] = getServiceCacheId(_serviceIds[i], _serverHostname);
            }

            // look up the requested services, which are cached individually
            Object[] cached = _identityCache.getProperty(serviceCacheIds, SERVICE_IDENTITY_KEY);
            // Only a null array from the identity cache counts as a miss here.
            if (cached == null) { return null; }
            services = new ArrayList<>();
            for (Object o : cached) {
               services.add((InternalServiceInfo) o);
            }
         }
         return new DataRetrieverResult<>(services, null, InternalServiceInfo.class);
      }

      void cacheRetrievedResult() {
         // Failed or not-yet-run retrievals are not cached, so the next query tries the server
         // again.
         if (_result == null || _exception != null) { return; }

         // The list goes into the server cache only for whole-server retrievals, so a partial id
         // list never stands in for all services of that server.
         if (_server != null && _serviceIds == null) {
            _serverPropertyCache.setProperty(_server, "serviceInfos", _result);
         }
         // Each fetched service is also cached on its own, keyed by its reported id and hostname,
         // so later identity lookups can hit without the per-server list.
         for (InternalServiceInfo is : _result) {
            _identityCache.setProperty(getServiceCacheId(
                  is.getServiceId(), is.getServerHostname()), SERVICE_IDENTITY_KEY, is);
         }
      }

      private void retrieveResultInternal() {
         assert _serverHostname != null;
         try {
            _result = CmUtil.getVmonServicesForServer(_apiGwBasedConnectionManager, _serverHostname, _serviceIds);
         } catch (InternalServerError e) {
            // Only InternalServerError is caught; it is wrapped in a DataException tied to the
            // requested ids, and the result is set to an empty list so callers still get a
            // non-null collection.
            _exception = DataException.newInstance(e, _serviceIds, (String[]) null);
            _result = Collections.emptyList();
            _logger.error("Failed to retrieve services from vMon", e);
         }
      }
   }
}
