/*
 * Looks up vSphere inventory objects for one session, either by wrapping a managed object
 * reference in a typed stub or by building PropertyCollector queries. Most query methods follow
 * one pattern. They build an ObjectSpec for the start object, TraversalSpecs for the reference
 * properties to follow, and a PropertySpec for the object type to report. They send these through
 * retrievePropertiesEx with a RetrieveResultBlockingFuture, then wrap the pending result with
 * Guava's lazyTransform and one of the nested converters. The converters reduce the raw
 * RetrieveResult to a single reference, a list of references, a list of property values, or a
 * keyed map. The simple relation getters, such as resource pool VMs, the cluster root pool, the VM
 * folder and networks, call the stub instead, some through a BlockingFuture.
 */
package com.vmware.vsphere.vcde.vspheremgmt.vim;

import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.vmware.vim.binding.impl.vmodl.DynamicPropertyImpl;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.TaskManager;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.cluster.RuleInfo;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.event.EventHistoryCollector;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveOptions;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveResult;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.TraversalSpec;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Keeps only the session handle and caches no inventory, so every stub and query is built from the
 * handle on demand.
 */
public class VcInventoryImpl implements VcInventory
{
   /**
    * Shared by all instances; only the data-value converter writes to it, at debug level, when an
    * object arrives without properties.
    */
   private static final Logger logger = LoggerHelper.getLogger(VcInventoryImpl.class.getName());

   /**
    * Session handle that supplies the stub client, the PropertyCollector, the root folder and the
    * TaskManager; subclasses reach it through getVimHandle.
    */
   private final VcVimHandle vcHandle;

   /**
    * Converts a query result into a list of the first property value of each returned object, cast
    * to T. This only gives the intended value when the PropertySpec asks for exactly one path, as
    * getRecentTasks does with info, so that propSet[0] holds that path.
    */
   private static class RetrieveResultToDataValues<T> implements Function<RetrieveResult, List<T>>
   {

      @Override
      public List<T> apply(RetrieveResult input)
      {
         // A null result yields an immutable empty list rather than null, so callers can iterate
         // without a null check but must not add to it.
         if (input == null) {
            return Collections.emptyList();
         }
         ObjectContent[] objects = input.getObjects();
         List<T> infoList = new ArrayList<T>();
         // Objects keep their returned order. An object without any property value is skipped and
         // logged, so the list can be shorter than the number of returned objects.
         for (ObjectContent object : objects) {
            if (object.getPropSet() != null && object.getPropSet().length > 0) {
               // The cast is unchecked, so a wrong T only fails later with a ClassCastException
               // where the caller reads the element.
               @SuppressWarnings("unchecked")
               T value = (T) ((DynamicPropertyImpl)object.getPropSet()[0]).getVal();
               infoList.add(value);
            }
            else {
               logger.debug("object.getPropSet() is empty in apply(RetrievedResult");
            }
         }
         return infoList;
      }
   }

   /**
    * Reduces a query result to the reference of its first object, for queries that should match
    * one object, such as the datacenter above a compute resource or datastore. One stateless
    * instance is shared by every caller.
    */
   private static class RetrieveResultToMoref implements Function<RetrieveResult, ManagedObjectReference>
   {

      private static final RetrieveResultToMoref INSTANCE = new RetrieveResultToMoref();

      @Override
      public ManagedObjectReference apply(RetrieveResult input)
      {
         if (input == null) {
            // Null input maps to a null reference, so callers of the resulting future must handle
            // null.
            return null;
         }
         ObjectContent[] objects = input.getObjects();
         // Only the first object is used; any further objects in the result are ignored.
         return objects[0].getObj();
      }

      public static RetrieveResultToMoref getInstance()
      {
         return INSTANCE;
      }
   }

   /**
    * Builds a map from returned objects to values that subclasses extract in getValue; setMapValue
    * can be overridden to pick a different key, as getDataStores does to key by name. As a
    * non-static inner class it is only instantiated inside this class's methods, as anonymous
    * subclasses.
    */
   private abstract class RetrieveResultToMorefValueMap<KEY, VALUE> implements Function<RetrieveResult, Map<KEY, VALUE>>
   {

      /**
       * The map belongs to the function instance, and lazyTransform applies the function on every
       * get() of the returned future, so repeated gets refill and return this same map object.
       */
      Map<KEY, VALUE> objMap = new HashMap<KEY, VALUE>();

      @Override
      public Map<KEY, VALUE> apply(RetrieveResult input)
      {
         if (input == null) {
            // A null result yields an immutable empty map.
            return Collections.emptyMap();
         }
         ObjectContent[] objects = input.getObjects();
         // Each object is offered once; a later object with an equal key replaces the earlier
         // entry.
         for (ObjectContent object : objects) {
            // Delegate the value extraction to the specific type
            VALUE value = getValue(object);
            setMapValue(object, value);
         }
         return objMap;
      }

      /**
       * Keys by the object's own reference by default and drops null values, so objects without a
       * usable value are absent from the map. The KEY cast is unchecked and only holds when KEY is
       * ManagedObjectReference.
       */
      public void setMapValue(ObjectContent object, VALUE value)
      {
         if (value != null) {
            objMap.put((KEY) object.getObj(), value);
         }
      }

      /**
       * Returns the value to store for one object, or null to leave that object out of the map.
       */
      abstract VALUE getValue(ObjectContent object);

   }

   /**
    * Flattens a query result into the references of all returned objects, in returned order,
    * ignoring any property values. It serves every query that only asks which objects match,
    * through one shared instance.
    */
   private static class RetrieveResultToMorefs extends Object
         implements Function<RetrieveResult, List<ManagedObjectReference>>
   {

      private static final RetrieveResultToMorefs INSTANCE = new RetrieveResultToMorefs();

      @Override
      public List<ManagedObjectReference> apply(RetrieveResult input)
      {
         if (input == null) {
            // Unlike the other converters, null input gives a new mutable list.
            return new ArrayList<>();
         }
         ObjectContent[] objects = input.getObjects();
         List<ManagedObjectReference> objList = new ArrayList<ManagedObjectReference>();
         for (ObjectContent object : objects) {
            objList.add(object.getObj());
         }
         return objList;
      }

      public static RetrieveResultToMorefs getInstance()
      {
         return INSTANCE;
      }
   }

   /**
    * Stores the handle as given; nothing is fetched until a lookup method runs.
    */
   public VcInventoryImpl(VcVimHandle vcHandle)
   {
      this.vcHandle = vcHandle;
   }

   protected VcVimHandle getVimHandle()
   {
      return vcHandle;
   }

   @Override
   public VirtualMachine getVm(ManagedObjectReference vmMoRef)
   {
      // Each stub getter in this class wraps the reference in a new typed proxy from the session's
      // client; property reads and method calls on the proxy are remote calls on that object.
      VirtualMachine vm = getVimHandle().getServiceStubFactory().getClient().createStub(VirtualMachine.class, vmMoRef);
      return vm;
   }

   @Override
   public VirtualApp getVirtualApp(ManagedObjectReference vAppMoRef)
   {
      VirtualApp vApp = getVimHandle().getServiceStubFactory().getClient().createStub(VirtualApp.class, vAppMoRef);
      return vApp;
   }

   @Override
   public Datacenter getDatacenter(ManagedObjectReference dcMoRef)
   {
      Datacenter dc = getVimHandle().getServiceStubFactory().getClient().createStub(Datacenter.class, dcMoRef);
      return dc;
   }

   @Override
   public Folder getFolder(ManagedObjectReference folderMoRef)
   {
      Folder folder = getVimHandle().getServiceStubFactory().getClient().createStub(Folder.class, folderMoRef);
      return folder;
   }

   @Override
   public HostSystem getHostSystem(ManagedObjectReference hostSystemMoref)
   {
      HostSystem hostSystem =
            getVimHandle().getServiceStubFactory().getClient().createStub(HostSystem.class, hostSystemMoref);
      return hostSystem;
   }

   @Override
   public Datastore getDatastore(ManagedObjectReference dsMoRef)
   {
      Datastore datastore =
            getVimHandle().getServiceStubFactory().getClient().createStub(Datastore.class, dsMoRef);
      return datastore;
   }

   @Override
   public DistributedVirtualSwitch getDvSwitch(ManagedObjectReference dvSwitchMoRef)
   {
      DistributedVirtualSwitch dvSwitch =
            getVimHandle().getServiceStubFactory().getClient().createStub(DistributedVirtualSwitch.class, dvSwitchMoRef);
      return dvSwitch;
   }

   @Override
   public Network getNetwork(ManagedObjectReference networkMoRef)
   {
      Network network =
            getVimHandle().getServiceStubFactory().getClient().createStub(Network.class, networkMoRef);
      return network;
   }

   @Override
   public Task getTask(ManagedObjectReference taskMoRef)
   {
      Task task = getVimHandle().getServiceStubFactory().getClient().createStub(Task.class, taskMoRef);
      return task;
   }

   @Override
   public EventHistoryCollector getEventHistoryCollector(ManagedObjectReference eventCollectorMoRef)
   {
      EventHistoryCollector eventCollector =
            getVimHandle().getServiceStubFactory().getClient().createStub(EventHistoryCollector.class, eventCollectorMoRef);
      return eventCollector;
   }

   /**
    * Returns the cluster that owns the VM's resource pool, using two remote reads: the VM's
    * resourcePool and that pool's owner. A VM that reports no pool gives null.
    */
   private ManagedObjectReference getVmCluster(VirtualMachine vm)
   {
      ManagedObjectReference rpMoRef = vm.getResourcePool();
      if (rpMoRef != null) {
         ResourcePool rp = getResourcePool(rpMoRef);
         ManagedObjectReference rpOwner = rp.getOwner();
         // Only the reference type is compared, so a pool owned by a compute resource whose type
         // is not the cluster type gives null, not that compute resource.
         if (rpOwner.getType().equals(VimTypes.CLUSTER)) {
            return rpOwner;
         }
      }
      return null;
   }

   @Override
   public ManagedObjectReference getClusterForVm(ManagedObjectReference vmMoRef)
   {
      VirtualMachine vm = getVm(vmMoRef);
      // Builds a fresh stub and resolves the cluster synchronously, blocking on the remote reads.
      return getVmCluster(vm);
   }

   @Override
   public Map.Entry<RuntimeInfo, ManagedObjectReference> getVmRunTimeAndCluster(ManagedObjectReference vmMoRef)
   {
      // The runtime is read before the cluster lookup, in separate remote calls, so the pair is
      // not one snapshot taken at a single moment.
      VirtualMachine vm = getVm(vmMoRef);
      RuntimeInfo runTimeInfo = vm.getRuntime();
      return new AbstractMap.SimpleEntry<RuntimeInfo, ManagedObjectReference>(runTimeInfo, getVmCluster(vm));
   }

   @Override
   public Future<ManagedObjectReference[]> getResourcePoolVms(ManagedObjectReference rpMoref)
   {
      ResourcePool rp = getResourcePool(rpMoref);
      // The stub's callback form fills this BlockingFuture, so the method returns before the VM
      // list arrives and get() blocks until it does.
      BlockingFuture<ManagedObjectReference[]> future = new BlockingFuture<ManagedObjectReference[]>();
      rp.getVm(future);
      return future;
   }

   @Override
   public Future<ManagedObjectReference> getClusterRootRP(ManagedObjectReference clusterMoRef)
   {
      ClusterComputeResource cluster = getCluster(clusterMoRef);
      // Same asynchronous pattern: the future completes with the cluster's resourcePool property,
      // its root pool.
      BlockingFuture<ManagedObjectReference> future = new BlockingFuture<ManagedObjectReference>();
      cluster.getResourcePool(future);
      return future;
   }

   @Override
   public ResourcePool getResourcePool(ManagedObjectReference rpMoRef)
   {
      ResourcePool rp =
            getVimHandle().getServiceStubFactory().getClient().createStub(ResourcePool.class, rpMoRef);
      return rp;
   }

   @Override
   public ClusterComputeResource getCluster(ManagedObjectReference clusterMoRef)
   {
      ClusterComputeResource cluster =
            getVimHandle().getServiceStubFactory().getClient().createStub(ClusterComputeResource.class, clusterMoRef);
      return cluster;
   }

   @Override
   public ComputeResource getComputeResource(ManagedObjectReference computeResourceMoRef)
   {
      ComputeResource computeResource =
            getVimHandle().getServiceStubFactory().getClient().createStub(ComputeResource.class, computeResourceMoRef);
      return computeResource;
   }

   @Override
   public Future<ManagedObjectReference> getDatacenterForCluster(ManagedObjectReference clusterMoRef)
   {
      // A cluster is a compute resource, so the compute-resource query covers it unchanged.
      return getDatacenterForCompute(clusterMoRef);
   }

   /**
    * Finds the datacenter above a cluster or standalone compute resource by walking parent links
    * upward. Traced for a cluster: cluster, then its parent host folder, then any nested parent
    * folders, then the parent datacenter. The datacenter matches the Datacenter PropertySpec and
    * comes back as the single reference.
    */
   @Override
   public Future<ManagedObjectReference> getDatacenterForCompute(ManagedObjectReference computeMoRef)
   {
      ObjectSpec[] ospec = new ObjectSpec[] { new ObjectSpec() };
      ospec[0].setObj(computeMoRef);
      // Skip keeps the start object out of the result, so only objects reached by traversal are
      // reported.
      ospec[0].setSkip(true);
      TraversalSpec folderTSpec = createTSpec(new TypeNameImpl(VimTypes.FOLDER), "parent");
      folderTSpec.setName("recursiveFolder");
      // The named self-reference repeats the Folder parent step, climbing nested folders of any
      // depth. It stops at the datacenter because that object is not a Folder, so the step does
      // not apply to it.
      folderTSpec.setSelectSet(new SelectionSpec[] { createTSpecRef(folderTSpec.getName()) });
      // Get vmodl type information from compute resource class (it or its subclass could be computeMoRef).
      TraversalSpec compRes2ParentTSpec =
            createTSpec(VmodlTypeMap.Factory.getTypeMap().getVmodlType(ComputeResource.class).getTypeName(), "parent");
      // The parent step from the compute resource runs once, then hands over to the recursive
      // folder climb.
      compRes2ParentTSpec.setSelectSet(new SelectionSpec[] { folderTSpec });
      ospec[0].setSelectSet(new SelectionSpec[] { compRes2ParentTSpec });
      PropertySpec dcSpec = new PropertySpec();
      TypeName typeName = new TypeNameImpl(VimTypes.DATACENTER);
      dcSpec.setType(typeName);
      dcSpec.setAll(false);
      // An empty path set with all set to false returns matching objects without properties, so
      // only their references come back.
      dcSpec.setPathSet(new String[] {});
      FilterSpec filterSpec = new FilterSpec();
      filterSpec.setPropSet(new PropertySpec[] { dcSpec });
      filterSpec.setObjectSet(ospec);
      PropertyCollector propertyCollector = getVimHandle().getServiceStubFactory().getPropertyCollector();
      // The server's answer is delivered into this future through the callback argument of
      // retrievePropertiesEx; the call itself returns before the answer arrives.
      BlockingFuture<PropertyCollector.RetrieveResult> future = new RetrieveResultBlockingFuture(propertyCollector);
      propertyCollector.retrievePropertiesEx(new FilterSpec[] { filterSpec }, new RetrieveOptions(), future);
      // The conversion to the first object's reference is deferred until get() and rerun on each
      // get.
      return Futures.lazyTransform(future, RetrieveResultToMoref.getInstance());
   }

   /**
    * Same upward walk as getDatacenterForCompute, but it starts from the datastore: datastore,
    * then its parent folder, then nested folders, then the datacenter.
    */
   @Override
   public Future<ManagedObjectReference> getDatacenterForDatastore(ManagedObjectReference datastoreMoRef)
   {
      ObjectSpec[] ospec = new ObjectSpec[] { new ObjectSpec() };
      ospec[0].setObj(datastoreMoRef);
      ospec[0].setSkip(true);
      TraversalSpec folderTSpec = createTSpec(new TypeNameImpl(VimTypes.FOLDER), "parent");
      folderTSpec.setName("recursiveFolder");
      folderTSpec.setSelectSet(new SelectionSpec[] { createTSpecRef(folderTSpec.getName()) });

      TraversalSpec datastore2ParentTSpec =
            createTSpec(VmodlTypeMap.Factory.getTypeMap().getVmodlType(Datastore.class).getTypeName(), "parent");
      datastore2ParentTSpec.setSelectSet(new SelectionSpec[] { folderTSpec });
      ospec[0].setSelectSet(new SelectionSpec[] { datastore2ParentTSpec });
      PropertySpec dcSpec = new PropertySpec();
      TypeName typeName = new TypeNameImpl(VimTypes.DATACENTER);
      dcSpec.setType(typeName);
      dcSpec.setAll(false);
      dcSpec.setPathSet(new String[] {});
      FilterSpec filterSpec = new FilterSpec();
      filterSpec.setPropSet(new PropertySpec[] { dcSpec });
      filterSpec.setObjectSet(ospec);
      PropertyCollector propertyCollector = getVimHandle().getServiceStubFactory().getPropertyCollector();
      BlockingFuture<RetrieveResult> future = new RetrieveResultBlockingFuture(propertyCollector);
      propertyCollector.retrievePropertiesEx(new FilterSpec[] { filterSpec }, new RetrieveOptions(), future);
      return Futures.lazyTransform(future, RetrieveResultToMoref.getInstance());
   }

   /**
    * Lists the clusters inside one datacenter. The skipped datacenter leads to its hostFolder, and
    * childEntity is followed through nested folders from there. Only the cluster type is
    * requested, so standalone compute resources are passed over and each cluster comes back as a
    * bare reference.
    */
   @Override
   public Future<List<ManagedObjectReference>> getClusters(ManagedObjectReference dcMoRef)
   {
      PropertySpec ccrPropSpec = new PropertySpec();
      TypeName typeName = new TypeNameImpl(VimTypes.CLUSTER);
      ccrPropSpec.setType(typeName);
      ccrPropSpec.setAll(false);
      ccrPropSpec.setPathSet(new String[] {});

      TraversalSpec dc2HostFolderTSpec = createTSpec(new TypeNameImpl(VimTypes.DATACENTER), "hostFolder");
      dc2HostFolderTSpec.setName("hostFolder");
      TraversalSpec hostFolder2ClusterCrTSpec = createTSpec(new TypeNameImpl(VimTypes.FOLDER), "childEntity");
      hostFolder2ClusterCrTSpec.setName("recursiveFolder");
      hostFolder2ClusterCrTSpec.setSelectSet(new SelectionSpec[] {
            createTSpecRef(hostFolder2ClusterCrTSpec.getName()) });
      dc2HostFolderTSpec.setSelectSet(new SelectionSpec[] { hostFolder2ClusterCrTSpec });

      ObjectSpec[] ospec = new ObjectSpec[] { new ObjectSpec() };
      ospec[0].setObj(dcMoRef);
      ospec[0].setSkip(true);
      ospec[0].setSelectSet(new SelectionSpec[] { dc2HostFolderTSpec });

      FilterSpec filterSpec = new FilterSpec();
      filterSpec.setPropSet(new PropertySpec[] { ccrPropSpec });
      filterSpec.setObjectSet(ospec);
      PropertyCollector propertyCollector = getVimHandle().getServiceStubFactory().getPropertyCollector();
      BlockingFuture<RetrieveResult> future = new RetrieveResultBlockingFuture(propertyCollector);
      propertyCollector.retrievePropertiesEx(new FilterSpec[] { filterSpec }, new RetrieveOptions(), future);
      return Futures.lazyTransform(future, RetrieveResultToMorefs.getInstance());
   }

   /**
    * Shared query for every cluster in the inventory, fetching the given cluster property paths.
    * Walk: root folder, then childEntity through folders, then each datacenter's hostFolder, then
    * childEntity through its folders, then clusters. An empty path array returns references only;
    * getAllClustersRuleInfo passes configuration.rule.
    */
   private Future<RetrieveResult> getAllClustersImpl(String[] clusterProps)
   {
      // Create the selection specs
      SelectionSpec recursiveSpec = createTSpecRef("recursiveFolder");

      // recursiveSpec refers by name to the TraversalSpec named recursiveFolder below; the
      // collector resolves the name within the same filter, so the names must match exactly.
      TraversalSpec hostFolderTSpec = createTSpec(new TypeNameImpl(VimTypes.DATACENTER), "hostFolder");
      hostFolderTSpec.setName("hostFolder");
      hostFolderTSpec.setSelectSet(new SelectionSpec[] { recursiveSpec });

      TraversalSpec childEntryTSpec = createTSpec(new TypeNameImpl(VimTypes.FOLDER), "childEntity");
      childEntryTSpec.setName("recursiveFolder");
      // From a folder, recurse into child folders and, for datacenter children, jump to their host
      // folder; the hostFolder step only applies to Datacenter objects.
      childEntryTSpec.setSelectSet(new SelectionSpec[] { recursiveSpec, hostFolderTSpec });

      // Create and set the ObjectSpec
      ObjectSpec objectSpec = new ObjectSpec();
      objectSpec.setObj(getVimHandle().getServiceStubFactory().getRootFolder()._getRef());
      // The root folder is not skipped, but it is a Folder, so it never matches the cluster
      // PropertySpec and is not returned.
      objectSpec.setSkip(false);
      objectSpec.setSelectSet(new SelectionSpec[] { childEntryTSpec });
      // Create and set the PropertySpecs
      PropertySpec ccrPropSpec = new PropertySpec();
      ccrPropSpec.setType(new TypeNameImpl(VimTypes.CLUSTER));
      ccrPropSpec.setAll(false);
      ccrPropSpec.setPathSet(clusterProps);
      // Finally add the above specs to a FilterSpec and start the retrieval
      FilterSpec filterSpec = new FilterSpec();
      filterSpec.setPropSet(new PropertySpec[] { ccrPropSpec });
      filterSpec.setObjectSet(new ObjectSpec[] { objectSpec });
      PropertyCollector propertyCollector = getVimHandle().getServiceStubFactory().getPropertyCollector();
      BlockingFuture<RetrieveResult> future = new RetrieveResultBlockingFuture(propertyCollector);
      propertyCollector.retrievePropertiesEx(new FilterSpec[] { filterSpec }, new RetrieveOptions(), future);
      return future;
   }

   @Override
   public Future<List<ManagedObjectReference>> getAllClusters()
   {
      // An empty path list asks for cluster references only.
      Future<RetrieveResult> future = getAllClustersImpl(new String[] {});
      return Futures.lazyTransform(future, RetrieveResultToMorefs.getInstance());
   }

   /**
    * Maps each cluster to its configured rules, read from configuration.rule. For a cluster with a
    * null or empty rule array, getValue returns null, and the map then leaves that cluster out. An
    * empty map therefore means no cluster has rules.
    */
   @Override
   public Future<Map<ManagedObjectReference, List<RuleInfo>>> getAllClustersRuleInfo()
   {
      Future<RetrieveResult> future = getAllClustersImpl(new String[] { "configuration.rule" });
      return Futures.lazyTransform(future, new RetrieveResultToMorefValueMap<ManagedObjectReference, List<RuleInfo>>() {

         @Override
         List<RuleInfo> getValue(ObjectContent object)
         {
            DynamicProperty[] properties = object.getPropSet();
            if (properties != null && properties.length > 0) {
               // Checked only when assertions are enabled; it relies on the single requested path
               // being first in the property set.
               assert ("configuration.rule".equals(properties[0].getName()));
               RuleInfo[] rules = (RuleInfo[]) properties[0].getVal();
               if (rules != null && rules.length > 0) {
                  return Arrays.asList(rules);
               }
            }
            return null;
         }
      });
   }

   /**
    * A SelectionSpec that carries just a name, used to point back at the TraversalSpec of that
    * name so the collector can repeat it.
    */
   protected static SelectionSpec createTSpecRef(String refName)
   {
      return new SelectionSpec(refName);
   }

   /**
    * Builds an unnamed TraversalSpec that follows one property path from objects of the given
    * type; callers add the name and select set.
    */
   protected static TraversalSpec createTSpec(TypeName type, String path)
   {
      TraversalSpec retval = new TraversalSpec();
      retval.setType(type);
      retval.setPath(path);
      return retval;
   }

   /**
    * With a name, adds a self-reference so the same step is tried again on each object it reaches;
    * with a null name it stays a single unnamed step.
    */
   protected TraversalSpec createTSpec(String parentVimType, String objectPath, String tSpecName)
   {
      TraversalSpec datastoreTSpec = createTSpec(new TypeNameImpl(parentVimType), objectPath);
      if (tSpecName != null) {
         datastoreTSpec.setName(tSpecName);
         datastoreTSpec.setSelectSet(new SelectionSpec[] { createTSpecRef(datastoreTSpec.getName()) });
      }
      return datastoreTSpec;
   }

   /**
    * Returns every datacenter by following childEntity from the root folder through nested folders
    * of any depth. The traversal only applies to Folder objects, so it never descends into a
    * datacenter. The root folder is not skipped but is excluded from the result because it is not
    * a datacenter.
    */
   @Override
   public Future<List<ManagedObjectReference>> getDatacenters()
   {
      Folder rootFolder = getVimHandle().getServiceStubFactory().getRootFolder();
      // spec for datacenter.
      PropertySpec dcPropSpec = new PropertySpec();
      TypeName typeName = new TypeNameImpl(VimTypes.DATACENTER);
      dcPropSpec.setType(typeName);
      dcPropSpec.setAll(false);
      dcPropSpec.setPathSet(new String[] {});

      ObjectSpec[] ospec = new ObjectSpec[] { new ObjectSpec() };
      ospec[0].setObj(rootFolder._getRef());
      ospec[0].setSkip(false);

      TraversalSpec folderTSpec = createTSpec(new TypeNameImpl(VimTypes.FOLDER), "childEntity");
      folderTSpec.setName("traverseFolder");
      folderTSpec.setSelectSet(new SelectionSpec[] { createTSpecRef("traverseFolder") });

      ospec[0].setSelectSet(new SelectionSpec[] { folderTSpec });

      FilterSpec filterSpec = new FilterSpec();
      filterSpec.setPropSet(new PropertySpec[] { dcPropSpec });
      filterSpec.setObjectSet(ospec);
      PropertyCollector propertyCollector = getVimHandle().getServiceStubFactory().getPropertyCollector();
      BlockingFuture<RetrieveResult> future = new RetrieveResultBlockingFuture(propertyCollector);
      propertyCollector.retrievePropertiesEx(new FilterSpec[] { filterSpec }, new RetrieveOptions(), future);
      return Futures.lazyTransform(future, RetrieveResultToMorefs.getInstance());
   }

   @Override
   public Future<ManagedObjectReference> getVmRootFolder(ManagedObjectReference datacenterMoRef)
   {
      // Reads the datacenter's vmFolder asynchronously; the future yields the folder reference,
      // not a stub.
      Datacenter dc = getVimHandle().getServiceStubFactory().getClient().createStub(Datacenter.class, datacenterMoRef);
      BlockingFuture<ManagedObjectReference> future =  new BlockingFuture<ManagedObjectReference>();
      dc.getVmFolder(future);
      return future;
   }

   /**
    * Keeps only the distributed port groups among the networks of the given compute resource. On
    * each get(), the filter waits for the network list, then compares each reference type with the
    * wsdl name of DistributedVirtualPortgroup. Standard networks and other network types are
    * dropped.
    */
   @Override
   public Future<List<ManagedObjectReference>> getDistributedVirtualPortgroups(ManagedObjectReference clusterMoRef)
   {
      Future<List<ManagedObjectReference>> futureNetworks = getNetworks(clusterMoRef);
      return Futures.lazyTransform(futureNetworks, new Function<List<ManagedObjectReference>, List<ManagedObjectReference>>() {

         @Override
         public List<ManagedObjectReference> apply(List<ManagedObjectReference> networks)
         {
            List<ManagedObjectReference> dvpgNetworks = new ArrayList<ManagedObjectReference>();
            String type = VmodlTypeMap.Factory.getTypeMap().getVmodlType(DistributedVirtualPortgroup.class).getWsdlName();
            for (ManagedObjectReference network : networks) {
               if (network.getType().equals(type)) {
                  dvpgNetworks.add(network);
               }
            }
            return dvpgNetworks;
         }
      });
   }

   @Override
   public DistributedVirtualPortgroup getDistributedVirtualPortgroup(ManagedObjectReference dvpgMoRef)
   {
      DistributedVirtualPortgroup dvpg =
            getVimHandle().getServiceStubFactory().getClient().createStub(DistributedVirtualPortgroup.class, dvpgMoRef);
      return dvpg;
   }

   /**
    * Unlike the other relation getters, this one blocks on the remote datastore read and returns a
    * fixed-size list backed by the returned array.
    */
   @Override
   public List<ManagedObjectReference> getDatastores(ManagedObjectReference computeResourceMoRef)
   {
      ComputeResource computeResource = getComputeResource(computeResourceMoRef);
      return Arrays.asList(computeResource.getDatastore());
   }

   /**
    * Reads the compute resource's network property asynchronously; each get() exposes the array as
    * a fixed-size list backed by it.
    */
   @Override
   public Future<List<ManagedObjectReference>> getNetworks(ManagedObjectReference computeResourceMoRef)
   {
      ComputeResource computeResource = getComputeResource(computeResourceMoRef);
      BlockingFuture<ManagedObjectReference[]> future = new BlockingFuture<ManagedObjectReference[]>();
      computeResource.getNetwork(future);
      return Futures.lazyTransform(future, new Function<ManagedObjectReference[], List<ManagedObjectReference>>() {

         @Override
         public List<ManagedObjectReference> apply(ManagedObjectReference[] input)
         {
            return Arrays.asList(input);
         }
      });
   }

   /**
    * Fetches the info property of each recent task listed by the TaskManager and returns TaskInfo
    * values rather than references. The TaskManager is not skipped, but it does not match the Task
    * PropertySpec, so it is not reported. The recentTask step cannot repeat from the tasks it
    * reaches, because they are not TaskManagers.
    */
   @Override
   public Future<List<TaskInfo>> getRecentTasks()
   {
      TaskManager taskMgr = getVimHandle().getServiceStubFactory().getTaskManager();
      PropertySpec taskSpec = new PropertySpec();
      taskSpec.setType(new TypeNameImpl(VimTypes.TASK));
      taskSpec.setAll(false);
      taskSpec.setPathSet(new String[] { "info" });

      ObjectSpec[] ospec = new ObjectSpec[] { new ObjectSpec() };
      ospec[0].setObj(taskMgr._getRef());
      ospec[0].setSkip(false);

      TraversalSpec recentTaskTSpec = createTSpec(new TypeNameImpl(VimTypes.TASK_MANAGER), "recentTask");
      recentTaskTSpec.setName("traverseTaskManager");
      recentTaskTSpec.setSelectSet(new SelectionSpec[] { createTSpecRef("traverseTaskManager") });

      ospec[0].setSelectSet(new SelectionSpec[] { recentTaskTSpec });

      FilterSpec filterSpec = new FilterSpec();
      filterSpec.setPropSet(new PropertySpec[] { taskSpec });
      filterSpec.setObjectSet(ospec);
      PropertyCollector propertyCollector = getVimHandle().getServiceStubFactory().getPropertyCollector();
      BlockingFuture<RetrieveResult> future = new RetrieveResultBlockingFuture(propertyCollector);
      propertyCollector.retrievePropertiesEx(new FilterSpec[] { filterSpec }, new RetrieveOptions(), future);
      // Because only info is requested, propSet[0] of each task is its TaskInfo.
      return Futures.lazyTransform(future, new RetrieveResultToDataValues<TaskInfo>());
   }

   /**
    * Lists the hosts of several compute resources in one query. Each input reference gets its own
    * skipped ObjectSpec, and all of them share one host traversal. Only HostSystem references come
    * back; for example, two clusters produce two ObjectSpecs in the same filter.
    */
   @Override
   public Future<List<ManagedObjectReference>> getHosts(List<ManagedObjectReference> computeResourceMoRefs)
   {
      PropertySpec hostPropSpec = new PropertySpec();
      TypeName typeName = new TypeNameImpl(VimTypes.HOST);
      hostPropSpec.setType(typeName);
      hostPropSpec.setAll(false);
      hostPropSpec.setPathSet(new String[] {});

      TraversalSpec hostTSpec = createTSpec(VimTypes.COMPUTE_RESOURCE, "host", "hosts");

      List<ObjectSpec> ospecList = new ArrayList<ObjectSpec>();
      for (ManagedObjectReference cluster : computeResourceMoRefs) {
         ObjectSpec ospec = new ObjectSpec();
         ospec.setObj(cluster);
         ospec.setSkip(true);
         ospec.setSelectSet(new SelectionSpec[] { hostTSpec });
         ospecList.add(ospec);
      }

      FilterSpec filterSpec = new FilterSpec();
      filterSpec.setPropSet(new PropertySpec[] { hostPropSpec });
      filterSpec.setObjectSet(ospecList.toArray(new ObjectSpec[] {}));
      PropertyCollector propertyCollector = getVimHandle().getServiceStubFactory().getPropertyCollector();
      BlockingFuture<RetrieveResult> future = new RetrieveResultBlockingFuture(propertyCollector);
      propertyCollector.retrievePropertiesEx(new FilterSpec[] { filterSpec }, new RetrieveOptions(), future);
      return Futures.lazyTransform(future, RetrieveResultToMorefs.getInstance());
   }

   /**
    * Maps datastore name to reference for the datastores of the given compute resources, fetching
    * only the name property. Entries are keyed by name, so two returned datastores with the same
    * name leave only the one stored last.
    */
   @Override
   public Future<Map<String, ManagedObjectReference>> getDataStores(List<ManagedObjectReference> clusterMoRefs)
   {

      PropertySpec datastorePropSpec = new PropertySpec();
      TypeName typeName = new TypeNameImpl(VimTypes.DATASTORE);
      datastorePropSpec.setType(typeName);
      datastorePropSpec.setAll(false);
      datastorePropSpec.setPathSet(new String[] { "name" });

      TraversalSpec datastoreTSpec = createTSpec(VimTypes.COMPUTE_RESOURCE, "datastore", "datastores");

      List<ObjectSpec> ospecList = new ArrayList<ObjectSpec>();
      for (ManagedObjectReference cluster : clusterMoRefs) {
         ObjectSpec ospec = new ObjectSpec();
         ospec.setObj(cluster);
         ospec.setSkip(true);
         ospec.setSelectSet(new SelectionSpec[] { datastoreTSpec });
         ospecList.add(ospec);
      }

      FilterSpec filterSpec = new FilterSpec();
      filterSpec.setPropSet(new PropertySpec[] { datastorePropSpec });
      filterSpec.setObjectSet(ospecList.toArray(new ObjectSpec[] {}));
      PropertyCollector propertyCollector = getVimHandle().getServiceStubFactory().getPropertyCollector();
      BlockingFuture<RetrieveResult> future = new RetrieveResultBlockingFuture(propertyCollector);
      propertyCollector.retrievePropertiesEx(new FilterSpec[] { filterSpec }, new RetrieveOptions(), future);
      return Futures.lazyTransform(future, new RetrieveResultToMorefValueMap<String, ManagedObjectReference>() {

         // The value is the datastore reference itself; the key is chosen in setMapValue below.
         @Override
         ManagedObjectReference getValue(ObjectContent object)
         {
            return object.getObj();
         }

         // Replaces the default reference key with the name property, so the String key type
         // holds; an object without a name is left out of the map.
         @Override
         public void setMapValue(ObjectContent object, ManagedObjectReference value)
         {
            DynamicProperty[] properties = object.getPropSet();
            String dataStoreName = null;
            if (properties != null && properties.length > 0) {
               assert ("name".equals(properties[0].getName()));
               dataStoreName = (String) properties[0].getVal();
            }
            if (dataStoreName != null) {
               objMap.put(dataStoreName, (ManagedObjectReference) value);
            }
         }
      });
   }
}
