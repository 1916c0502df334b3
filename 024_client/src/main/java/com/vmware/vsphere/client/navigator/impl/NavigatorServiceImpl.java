/*
 * Finds the inventory parent of a managed object, and the chain from an object up to its root, by
 * sending single-query requests to the DataService. The queries come from
 * ParentInTreeQueryCreator. getPathToTheRoot and getParents both go through getParent. getParent
 * picks a resolver by the reference's type string, and each resolver tries its queries in a fixed
 * order. The first answer that getFirstResultIfAvailable pulls out wins. queryObjectPath runs the
 * first PathQuerySpec on the calling thread and the others on a pool shared by all calls. It hands
 * the caller's HTTP request to each worker through SessionUtil.
 */
package com.vmware.vsphere.client.navigator.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.util.concurrent.QueuingCachedThreadPool;
import com.vmware.vise.util.concurrent.ThreadPoolFactory;
import com.vmware.vise.util.concurrent.WorkerThreadFactory;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vsphere.client.navigator.ChildrenMetadataSpec;
import com.vmware.vsphere.client.navigator.NavigatorService;
import com.vmware.vsphere.client.navigator.ObjectChainElement;
import com.vmware.vsphere.client.navigator.PathQueryResultSet;
import com.vmware.vsphere.client.navigator.PathQuerySpec;
import com.vmware.vsphere.client.navigator.PathToTheRootSpec;
import com.vmware.vsphere.client.navigator.QuerySpecChainElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NavigatorServiceImpl implements NavigatorService {

   private static final Log _logger = LogFactory.getLog(NavigatorServiceImpl.class);

   private static final int DEFAULT_POOL_SIZE = 10;
   /**
    * Caps how many objects getPathToTheRoot collects, so a parent chain that loops without any
    * object naming itself as parent still ends after 1024 entries.
    */
   private static final int MAXIMUM_PATH_LENGTH = 1024;

   private final DataService _dataService;
   private final ExecutorService _executor;

   public NavigatorServiceImpl(DataService dataService) {
      this._dataService = dataService;
      // One pool per service instance, reused by every queryObjectPath call; the sizing, timing
      // and CALLER_RUNS arguments are passed straight to the library factory.
      this._executor = ThreadPoolFactory.newQueingCachedThreadPool(
            DEFAULT_POOL_SIZE,
            new WorkerThreadFactory("navigator-service-pool"),
            10, TimeUnit.SECONDS,
            1, TimeUnit.MINUTES,
            QueuingCachedThreadPool.TaskExpirationPolicy.CALLER_RUNS);
   }

   /**
    * Collects the object, then its parent, then that object's parent, and so on. It stops when
    * getParent returns null, when an object is its own parent, or at 1024 entries. Each object
    * must be a ManagedObjectReference, or the cast throws. Example: if A's parent is B and B has
    * none, the list becomes [A, B] and is returned as [B, A].
    */
   @Override
   public Object[] getPathToTheRoot(PathToTheRootSpec langExtElement) {
      Object child = langExtElement.object;
      ArrayList<Object> path = new ArrayList<Object>();
      while(child != null && path.size() < MAXIMUM_PATH_LENGTH) {
         path.add(child);
         Object parent = getParent((ManagedObjectReference)child, langExtElement.currentTreeViewId);
         if(child.equals(parent)) {
            // Stop when an object is reported as its own parent
            break;
         }
         child = parent;
      }

      // Reversed so the root comes first and the requested object last.
      Collections.reverse(path);
      return path.toArray(new Object[0]);
   }

   /**
    * Resolves each child separately and keys the parent by the id at the same index, so
    * childrenIds must be at least as long as children. Children with no parent found are left out.
    * If two children share an id, the later one wins. A null children array gives an empty map.
    */
   @Override
   public Map<String, Object> getParents(ChildrenMetadataSpec langExtElement) {
      Map<String, Object> result = new HashMap<String, Object>();

      if (langExtElement.children == null) {
         return result;
      }
      
      for(int i = 0; i < langExtElement.children.length; i++) {
         Object mor = langExtElement.children[i];
         String cacheId = langExtElement.childrenIds[i];
         Object parent = getParent((ManagedObjectReference)mor, langExtElement.currentTreeViewId);
         if(parent != null) {
            result.put(cacheId, parent);
         }
      }

      return result;
   }

   /**
    * The first spec's result is always first. The other results follow in the iteration order of a
    * HashMap of futures, not in input order, so callers must match results by pathQuerySpecId. A
    * spec that lacks an object or a query chain contributes a null entry.
    */
   @Override
   public PathQueryResultSet[] queryObjectPath(PathQuerySpec[] specs) {

      if (specs == null || specs.length < 1) {
         return PathQueryResultSet.EMPTYSET;
      }
      List<PathQueryResultSet> result = new ArrayList<PathQueryResultSet>();
      Map<Callable<PathQueryResultSet>, PathQuerySpec> tasks =
            getPendingTasks(specs, SessionUtil.getHttpRequest());
      // launch the specs for processing in parallel
      Map<Future<PathQueryResultSet>, PathQuerySpec> parallelTasks =
            new HashMap<Future<PathQueryResultSet>, PathQuerySpec>(
                  tasks.size());
      // If any submit throws, the whole call returns EMPTYSET, and tasks already submitted run on
      // with their results discarded.
      try {
         for (Iterator<Callable<PathQueryResultSet>> it =
               tasks.keySet().iterator(); it.hasNext();) {
            Callable<PathQueryResultSet> task = it.next();
            parallelTasks.put(_executor.submit(task), tasks.get(task));
         }
      } catch (Exception e) {
         _logger.error("Some exception in submitting tasks", e);
         return PathQueryResultSet.EMPTYSET;
      }
      // process the first spec in the current thread
      result.add(queryObjectPathSingle(specs[0]));
      // add the parallel results
      for (Iterator<Future<PathQueryResultSet>> it =
            parallelTasks.keySet().iterator(); it.hasNext();) {
         Future<PathQueryResultSet> task = it.next();
         PathQueryResultSet sParallel = null;
         try {
            // get blocks until that task ends. A failure becomes a result carrying only the spec
            // id and the exception, so one failing spec does not drop the others.
            sParallel = task.get();
         } catch (Exception e) {
            _logger.error(
                  "Error executing PathQuery for " +
                        parallelTasks.get(task).id, e);
            // This failed result gets the error and its pathQuerySpecId.
            sParallel = new PathQueryResultSet();
            sParallel.pathQuerySpecId = parallelTasks.get(task).id;
            sParallel.error = e;
         }
         result.add(sParallel);
      }
      return result.toArray(new PathQueryResultSet[0]);
   }

   /**
    * Wraps every spec except the first, which the caller runs itself. The request is captured on
    * the calling thread and set in the worker around the query. The finally block clears it so a
    * reused pool thread does not carry it into the next task.
    */
   private Map<Callable<PathQueryResultSet>, PathQuerySpec> getPendingTasks(
         final PathQuerySpec[] specs, final HttpServletRequest request) {
      Map<Callable<PathQueryResultSet>, PathQuerySpec> tasks =
            new HashMap<Callable<PathQueryResultSet>, PathQuerySpec>(
                  specs.length - 1);
      for(int i=1; i<specs.length; i++) {
         final PathQuerySpec pathSpec = specs[i];
         // Each anonymous Callable uses identity equality, so two equal specs still get separate
         // entries and separate tasks.
         tasks.put(new Callable<PathQueryResultSet>() {
            @Override
            public PathQueryResultSet call() throws Exception {
               try {
                  SessionUtil.setHttpRequest(request);
                  return queryObjectPathSingle(pathSpec);
               } finally {
                  SessionUtil.setHttpRequest(null);
               }
            }
         }, pathSpec);
      }
      return tasks;
   }

   /**
    * Construct the path for the given PathQuerySpec and return the result
    */
   private PathQueryResultSet queryObjectPathSingle(PathQuerySpec spec) {

      // Returns null, not an empty result, when spec.object or querySpecChain is null. A retriever
      // failure is logged and stored in error while paths stays null, and the result is still
      // returned.
      PathQueryResultSet res = new PathQueryResultSet();
      res.pathQuerySpecId = spec.id;
      Object child = spec.object;

      QuerySpecChainElement qsce = spec.querySpecChain;
      if (child != null && qsce != null) {
         _logger.debug("Start queryObjectPath for " + spec.id);
         ObjectChainElement[] tmp = null;
         try {
            // A new PathRetriever per spec means parallel specs share only the data service, not
            // any retriever state.
            PathRetriever retriever = new PathRetriever();
            retriever.dataService = this._dataService;
            tmp = retriever.queryObjectPath(child, qsce);
         } catch (Exception e) {
            _logger.error("Unable to determine path for " +
                  child.toString(), e);
            res.error = e;
         }
         _logger.debug("End queryObjectPath for " + spec.id);
         res.paths = tmp;
         return res;
      }

      return null;
   }

   /**
    * Only the listed type strings are resolved; any other type yields null. That ends
    * getPathToTheRoot and leaves the child out of getParents. treeViewId only affects resource
    * pools, vApps and virtual machines.
    */
   private Object getParent(ManagedObjectReference child, String treeViewId) {
      String childType = child.getType();
      Object parent = null;
      if ("ResourcePool".equals(childType) ||
            "VirtualApp".equals(childType)) {
         parent = getRpParent(child, treeViewId);
      } else if ("VirtualMachine".equals(childType)) {
         parent = getVmParent(child, treeViewId);
      } else if ("HostSystem".equals(childType)) {
         parent = getHostParent(child);
      } else if ("ClusterComputeResource".equals(childType)) {
         parent = getClusterParent(child);
      } else if ("Folder".equals(childType) ||
            "Datastore".equals(childType) ||
            "StoragePod".equals(childType) ||
            "Network".equals(childType) ||
            "OpaqueNetwork".equals(childType) ||
            "DistributedVirtualSwitch".equals(childType) ||
            "VmwareDistributedVirtualSwitch".equals(childType)) {
         parent = getFolderParent(child);
      } else if ("Datacenter".equals(childType)) {
         parent = getDatacenterParent(child);
      } else if ("DistributedVirtualPortgroup".equals(childType)) {
         parent = getDvpgParent(child);
      }
      return parent;
   }

   /**
    * Asks vmParentQuery for counter 0, 1, 2 and so on, sending each query until one returns a
    * value or the creator returns null. Example: the physical tree tries at most three queries and
    * the virtual tree two. Any other tree id gets null at counter 0, so no request is sent.
    */
   private Object getVmParent(final ManagedObjectReference vm, String treeViewId) {

      int counter = 0;
      QuerySpec[] qs = new QuerySpec[] {
            ParentInTreeQueryCreator.vmParentQuery(vm, treeViewId, counter++)
      };
      RequestSpec req = new RequestSpec();
      req.querySpec = qs;

      Object parent = null;
      while (qs[0] != null) {
         Response resp = this._dataService.getData(req);
         parent = getFirstResultIfAvailable(resp);
         if (parent != null) {
            break;
         }
         qs[0] = ParentInTreeQueryCreator.vmParentQuery(vm, treeViewId, counter++);
      }
      return parent;
   }

   /**
    * Three fixed attempts in order. req.querySpec points at the same array qs, so replacing qs[0]
    * changes what the reused request sends.
    */
   private Object getHostParent(final ManagedObjectReference host) {

      // Try first possible path
      QuerySpec[] qs = new QuerySpec[] {
            ParentInTreeQueryCreator.hostParentFirstQuery(host)
      };

      RequestSpec req = new RequestSpec();
      req.querySpec = qs;
      Object parent = getFirstResultIfAvailable(this._dataService.getData(req));

      if (parent != null) {
         return parent;
      }

      // Try second possible path
      qs[0] = ParentInTreeQueryCreator.hostParentSecondQuery(host);
      parent = getFirstResultIfAvailable(this._dataService.getData(req));

      if (parent != null) {
         return parent;
      }

      // Try last possible path
      qs[0] = ParentInTreeQueryCreator.hostParentThirdQuery(host);
      return getFirstResultIfAvailable(this._dataService.getData(req));
   }

   /**
    * Same counter loop as getVmParent, driven by rpParentQuery; an unknown tree id returns null
    * without querying.
    */
   private Object getRpParent(final Object rp, String treeViewId) {

      int counter = 0;
      QuerySpec[] qs = new QuerySpec[] {
            ParentInTreeQueryCreator.rpParentQuery(rp, treeViewId, counter++)
      };
      RequestSpec req = new RequestSpec();
      req.querySpec = qs;

      Object parent = null;
      while (qs[0] != null) {
         Response resp = _dataService.getData(req);
         parent = getFirstResultIfAvailable(resp);
         if (parent != null) {
            break;
         }
         qs[0] = ParentInTreeQueryCreator.rpParentQuery(rp, treeViewId, counter++);
      }
      return parent;
   }

   /**
    * Two attempts; the answer to the first query is used if present, otherwise the answer to the
    * second, which may be null.
    */
   private Object getClusterParent(final Object cluster) {
      QuerySpec[] qs = new QuerySpec[] {
            ParentInTreeQueryCreator.clusterParentFirstQuery(cluster)
      };

      RequestSpec req = new RequestSpec();
      req.querySpec = qs;
      Object parent = getFirstResultIfAvailable(this._dataService.getData(req));

      if (parent != null) {
         return parent;
      }

      // Try second possible path
      qs[0] = ParentInTreeQueryCreator.clusterParentSecondQuery(cluster);
      return getFirstResultIfAvailable(this._dataService.getData(req));
   }

   /**
    * Uses the first query's answer only if it is not the object itself. Otherwise it asks for the
    * direct parent, and an answer equal to the object becomes null, so callers never see an object
    * as its own parent here.
    */
   private Object getFolderParent(final Object child) {
      QuerySpec[] qs = new QuerySpec[] {
            ParentInTreeQueryCreator.folderParentFirstQuery(child)
      };
      RequestSpec req = new RequestSpec();
      req.querySpec = qs;

      Object parent = getFirstResultIfAvailable(this._dataService.getData(req));

      // Fall back to the direct parent when the first query gives nothing or the object itself
      if (parent != null && !parent.equals(child)) {
         return parent;
      } else {
         qs[0] = ParentInTreeQueryCreator.folderParentSecondQuery(child);
      }

      Object switchParent = getFirstResultIfAvailable(this._dataService.getData(req));
      if (child.equals(switchParent)) {
         return null;
      }

      return switchParent;
   }

   /**
    * A single query; the answer, possibly null, is returned directly.
    */
   private Object getDatacenterParent(final Object child) {
      QuerySpec[] qs = new QuerySpec[] {
            ParentInTreeQueryCreator.datacenterParentQuery(child)
      };

      RequestSpec req = new RequestSpec();
      req.querySpec = qs;
      return getFirstResultIfAvailable(this._dataService.getData(req));
   }

   /**
    * Loops through dvpgParent counters 0 to 2, which are the switch query and then the two folder
    * queries. Unlike getFolderParent, it does not reject an answer equal to the object.
    */
   private Object getDvpgParent(final Object dvpg) {

      int counter = 0;
      QuerySpec[] qs = new QuerySpec[] {
            ParentInTreeQueryCreator.dvpgParent(dvpg, counter++)
      };
      RequestSpec req = new RequestSpec();
      req.querySpec = qs;

      Object parent = null;
      while (qs[0] != null) {
         Response resp = this._dataService.getData(req);
         parent = getFirstResultIfAvailable(resp);
         if (parent != null) {
            break;
         }
         qs[0] = ParentInTreeQueryCreator.dvpgParent(dvpg, counter++);
      }
      return parent;
   }

   /**
    * Reads only the first item of the first result set. It returns that item's first property
    * value if it has properties, otherwise its resourceObject. No sets or no items give null.
    * resultSet and items must be non-null, or this throws NullPointerException.
    */
   private Object getFirstResultIfAvailable(Response resp) {
      ResultSet[] output = resp.resultSet;

      if (output.length > 0) {
         ResultSet resultSet = output[0];
         if (resultSet.items.length > 0) {
            ResultItem resultItem = resultSet.items[0];

            if (resultItem.properties != null && resultItem.properties.length > 0) {
               return resultItem.properties[0].value;
            } else {
               return resultItem.resourceObject;
            }
         }
      }
      return null;
   }
}
