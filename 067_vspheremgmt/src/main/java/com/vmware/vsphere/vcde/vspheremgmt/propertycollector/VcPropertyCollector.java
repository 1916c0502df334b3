package com.vmware.vsphere.vcde.vspheremgmt.propertycollector;

import com.vmware.vcde.concurrent.impl.ExecutorFactory;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.view.ListView;
import com.vmware.vim.binding.vim.view.ViewManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.query.InvalidCollectorVersion;
import com.vmware.vim.binding.vmodl.query.InvalidProperty;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.Change;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterUpdate;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectUpdate;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.TraversalSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.UpdateSet;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.WaitOptions;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.Session;
import com.vmware.vim.vmomi.client.exception.ConnectionException;
import com.vmware.vim.vmomi.core.util.SHA1HashGenerator;
import com.vmware.vsphere.vcde.activation.Activation;
import com.vmware.vsphere.vcde.diagnostics.ComponentType;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticJsonValueBuilder;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticValueProvider;
import com.vmware.vsphere.vcde.diagnostics.Unit;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcentersInaccessibleException;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.json.JSONObject;

/**
 * A property collector implementation operating on a ListView. It listens for
 * changes in the listView and updates it by retrieving modification, add and
 * delete information via the property collector.
 *
 * The caller can add listeners through method calls to add listeners and start
 * listening for modification for a specific VC Object.
 *
 */
public class VcPropertyCollector implements DiagnosticValueProvider {

   /**
    * Diagnostic counters reported by getProviderValues. They are plain ints written by the worker
    * threads.
    */
   private int updateEventCount = 0;
   private int modifyEventCount = 0;
   private int addEventCount = 0;
   private int deleteEventCount = 0;
   private int changesSentCount = 0;
   private int deDupCount = 0;
   private int vAppVmObjectCount = 0;
   private int eventProcessDurationCount = 0;
   private int pendingAddsSizeCount = 0;
   private int pendingRemovesSizeCount = 0;

   private static final Logger logger = LoggerHelper
      .getLogger(VcPropertyCollector.class);

   /**
    * VMODL wire type names from the wsdlName annotations. They are compared with
    * ManagedObjectReference.getType().
    */
   private static final String VAPP_MOREF_TYPE = VirtualApp.class.getAnnotation(
         wsdlName.class).value();
   private static final String VM_MOREF_TYPE = VirtualMachine.class.getAnnotation(
         wsdlName.class).value();
   private static final String CLUSTER_MOREF_TYPE = ClusterComputeResource.class.getAnnotation(
         wsdlName.class).value();

   // Property Collector Filters
   private static final String RESOURCE_POOL_TO_RESOURCE_POOL_TRAVERSAL_SPEC = "resPool2resPool";
   private static final String RESOURCE_POOL_TO_VM_TRAVERSAL_SPEC = "resPool2vm";
   private static final String COMPUTE_RESOURCE_TO_RESOURCE_POOL_TRAVERSAL_SPEC = "computeRes2resPool";

   /**
    * Upper bound on objects in one update batch returned by waitForUpdatesEx.
    */
   private static final int MAX_OBJECTS_UPDATES = 1000;

   /** Wait time between retry after exception */
   private static final int PROPERTY_COLLECT_WAIT_MILLISECONDS = 15 * 1000;

   /**
    * The {@code VcServer} guid for the {@code VCServer} instance that this
    * {@code VCPropertyCollector} is using to retrieve properties.
    */
   private String vcServer;

   /** Factory for client handles */
   private VcVimHandleFactory vcVimHandleFactory;

   /** The number of seconds that the update call should wait */
   private int maxWaitSeconds = 300;

   /** Maps VMODL {@code type}s to their registered properties */
   private final Map<Class<?>, Set<String>> propertyMap = new HashMap<Class<?>, Set<String>>();

   /** Maps objects to their listeners */
   private final Map<ManagedObjectReference, Set<ModifyListener>> modifyListeners = new HashMap<ManagedObjectReference, Set<ModifyListener>>();
   private final Map<ManagedObjectReference, Set<DeleteListener>> deleteListeners = new HashMap<ManagedObjectReference, Set<DeleteListener>>();

   /**
    * Objects whose status we still need to change, but haven't gotten to yet
    */
   private final Set<ManagedObjectReference> pendingAdds = new HashSet<ManagedObjectReference>();
   private final Set<ManagedObjectReference> pendingRemoves = new HashSet<ManagedObjectReference>();

   /**
    * Maintains all the object IDs that the listView is currently monitoring.
    */
   private final Set<ManagedObjectReference> objectsMonitored = new HashSet<ManagedObjectReference>();

   /**
    * Listeners that should be notified when some events happen on VC objects.
    */
   private final Collection<VcConnectListener> vcConnectListeners = new HashSet<VcConnectListener>();

   private final Collection<AddListener> vmAddListeners = new HashSet<AddListener>();
   private final Collection<DeleteListener> vmDeleteListeners = new HashSet<DeleteListener>();
   private final Collection<ModifyListener> vmModificationListeners = new HashSet<ModifyListener>();

   private final Collection<AddListener> vAppAddListeners = new HashSet<AddListener>();
   private final Collection<DeleteListener> vAppDeleteListeners = new HashSet<DeleteListener>();
   private final Collection<ModifyListener> vAppModificationListeners = new HashSet<ModifyListener>();

   private final Collection<AddListener> clusterAddListeners = new HashSet<AddListener>();
   private final Collection<DeleteListener> clusterDeleteListeners = new HashSet<DeleteListener>();
   private final Collection<ModifyListener> clusterModificationListeners = new HashSet<ModifyListener>();

   /**
    * Executor for all computations and waiting required by the internal
    * property collector thread
    */
   private final ExecutorService executor;

   /** Whether property collector waiting has been started */
   private volatile boolean isStarted = false;

   private volatile boolean connectedToVc;

   /** Property collector to use in subsequent calls to waitForUpdates */
   private volatile ManagedObjectReference propertyCollectorRef;

   /** List view to use for subsequent calls to waitForUpdates */
   private volatile ManagedObjectReference listViewRef;

   /** Session ID of the connection of the handle we used earlier */
   private volatile String sessionId;

   /** Lock for objects shared with the waiting thread */
   private final Object lock = new Object();

   /** Initial version of the property */
   public static final String INITIAL_VERSION = "";

   /**
    * The current property collector version. This should be used only from the
    * update-waiting thread.
    */
   private volatile String propertyCollectorVersion = INITIAL_VERSION;

   /**
    * Creates a new property collector instance.
    * @param vcServerGuid server guid for the {@code VCServer} instance, which
    *       this property collector is using to retrieve properties.
    * @param vcVimHandleFactory factory for client handles
    * @param maxWaitSeconds the number of seconds that the update call should
    *    wait
    */
   public VcPropertyCollector(String vcServerGuid,
         VcVimHandleFactory vcVimHandleFactory, int maxWaitSeconds) {

      this.vcServer = vcServerGuid;
      this.vcVimHandleFactory = vcVimHandleFactory;
      this.maxWaitSeconds = maxWaitSeconds;

      // Two worker threads: one for waiting on updates, one for the list view
      this.executor = ExecutorFactory.createExecutor("vc-prop-collector-svc-"
            + vcServerGuid, 2);
   }

   /**
    * Shuts down the thread pool by force. This method is to be called when the
    * containing context is destroyed.
    */
   @PreDestroy
   public void destroy() {
      // shutdownNow interrupts both loops. They exit on InterruptedException, and this waits at
      // most 2 seconds for them.
      if (executor != null && !executor.isShutdown()) {
         executor.shutdownNow();
         try {
            // Wait a while for tasks to respond to being cancelled
            executor.awaitTermination(2, TimeUnit.SECONDS);
         } catch (InterruptedException ie) {
            // Preserve interrupt status
            Thread.currentThread().interrupt();
         }
      }
   }

   /**
    * Allows changing the VC handles factory.
    *
    * @param vcVimHandleFactory the new vcVimHandleFactory to be set.
    */
   public void setVcVimHandleFactory(VcVimHandleFactory vcVimHandleFactory) {
      this.vcVimHandleFactory = vcVimHandleFactory;
   }

   /**
    * Register properties on a full VMODL type.
    *
    * @param typeClass the VMODL type on which to register the properties, or
    * their inherited VMODL super-type properties.
    * @param properties VMODL properties (may be inherited)
    */
   public void registerProperties(Class<?> typeClass,
         String... properties) {
      // A null array is accepted and registers the type with no properties, as registerDelete
      // does. Only an explicitly empty array is rejected.
      if (properties != null && properties.length == 0) {
         throw new IllegalArgumentException(
               "At least one property must be specified");
      }
      registerPropertiesInternal(typeClass, properties);
   }

   /**
    * Registers the type so its objects are reachable by the filter and send enter and leave
    * events, with no properties watched.
    */
   public void registerDelete(Class<?> typeClass) {
      registerPropertiesInternal(typeClass, null);
   }

   /** Adds a listener for connect events on this property collector */
   public void addVcConnectListener(VcConnectListener listener) {
      addListener(vcConnectListeners, listener);
   }

   /** Adds a listener for modification events on VM objects */
   public void addVmModificationListener(ModifyListener listener) {
      addListener(vmModificationListeners, listener);
   }

   /** Adds a listener for add events on VM objects */
   public void addVmAddListener(AddListener listener) {
      addListener(vmAddListeners, listener);
   }

   /** Adds a listener for delete events on VM objects */
   public void addVmDeleteListener(DeleteListener listener) {
      addListener(vmDeleteListeners, listener);
   }

   /** Adds a listener for modification events on VApp objects */
   public void addVAppModificationListener(ModifyListener listener) {
      addListener(vAppModificationListeners, listener);
   }

   /** Adds a listener for add events on VApp objects */
   public void addVAppAddListener(AddListener listener) {
      addListener(vAppAddListeners, listener);
   }

   /** Adds a listener for delete events on VApp objects */
   public void addVAppDeleteListener(DeleteListener listener) {
      addListener(vAppDeleteListeners, listener);
   }

   /** Adds a listener for added events on cluster objects */
   public void addClusterAddListener(AddListener listener) {
      addListener(clusterAddListeners, listener);
   }

   /** Adds a listener for modified events on cluster objects */
   public void addClusterModificationListener(ModifyListener listener) {
      addListener(clusterModificationListeners, listener);
   }

   /** Adds a listener for deleted events on cluster objects */
   public void addClusterDeleteListener(DeleteListener listener) {
      addListener(clusterDeleteListeners, listener);
   }

   private <T> void addListener(Collection<T> listeners, T listener) {
      // Type listeners are fixed once started. Listener collections are then read outside the
      // registration path without copying.
      if (isStarted) {
         throw new IllegalStateException(
               "Can't add listener after VcPropertyCollector started");
      }
      synchronized (lock) {
         listeners.add(listener);
      }
   }

   /**
    * Registers a VMODL type to register properties for.
    *
    * @param typeClass VMODL type that properties are on
    * @param properties VMODL properties of that type. If {@code null}, no
    * properties are registered
    */
   private void registerPropertiesInternal(Class<?> typeClass,
         String[] properties) {
      if (isStarted) {
         throw new IllegalStateException(
               "Can't register path after VcPropertyCollector started");
      }
      synchronized (lock) {
         Set<String> propertySet = propertyMap.get(typeClass);
         if (propertySet == null) {
            propertySet = new HashSet<String>();
            propertyMap.put(typeClass, propertySet);
         }
         if (properties != null) {
            propertySet.addAll(Arrays.asList(properties));
         }
      }
   }

   /**
    * Every registered class must carry the wsdlName annotation, or getAnnotation returns null and
    * value() throws.
    */
   private PropertySpec[] createPropertySpecs() {
      int index = 0;
      PropertySpec[] propertySpecs = new PropertySpec[propertyMap.size()];
      for (Map.Entry<Class<?>, Set<String>> entry : propertyMap.entrySet()) {
         PropertySpec propertySpec = new PropertySpec();
         Class<?> vimClass = entry.getKey();
         String typeName = vimClass.getAnnotation(wsdlName.class).value();
         propertySpec.setType(new TypeNameImpl(typeName));
         propertySpec.setAll(false);
         Set<String> properties = entry.getValue();
         // Types registered by registerDelete have an empty set, so no path set is sent. With all
         // set to false, such objects report enter and leave but no property values.
         if (!properties.isEmpty()) {
            propertySpec
                  .setPathSet(properties.toArray(new String[properties.size()]));
         }
         logger.debug("On {0} listening for {1}", vimClass, properties);
         propertySpecs[index++] = propertySpec;
      }
      return propertySpecs;
   }

   /**
    * Starts listening for modification of the given VC object with the
    * specified listener.
    *
    * @param listener the listener that should be notified
    * @param moref the object to be monitored.
    */
   public void listenForModifications(ModifyListener listener, ManagedObjectReference moref) {
      if (logger.isTraceEnabled()) {
         logger.trace("Begin listening for modification of {0}", moref);
      }
      listenForModifications(listener, Collections.singletonList(moref));
   }

   /**
    * Checks if the VC server guid is the same as the server guid used by this
    * property collector instance.
    * @param moref the {@code ManagedObjectReference} for checking
    */
   private void checkVcServerGuid(ManagedObjectReference moref) {
      if (!vcServer.equals(moref.getServerGuid())) {
         logger.error("The vcenter server guid {0} of the VC object {1} "
                  + "doesn't match VC server guid {2} of this propertyCollector",
               moref.getServerGuid(), moref, vcServer);
         throw new RuntimeException("VC server guid doesn't match.");
      }
   }

   /**
    * Starts listening for modification of the VC object with the given morefs
    * with the specified listener.
    *
    * @param listener the listener that should be notified
    * @param morefList the objects to be monitored.
    */
   public void listenForModifications(ModifyListener listener, List<ManagedObjectReference> morefList) {
      for (ManagedObjectReference moref : morefList) {
         addListener(modifyListeners, listener, moref);
      }
   }

   /**
    * Stops listening for modification of the given VC object after calling
    * listenForModifications.
    *
    * @param listener the listener that listens
    * @param moref the moref to stop listening for
    */
   public void stopListeningForModifications(ModifyListener listener, ManagedObjectReference moref) {
      if (logger.isTraceEnabled()) {
         logger.trace("Stop listening for modification of {0}", moref);
      }
      removeListener(modifyListeners, listener, moref);
   }

   /**
    * Starts listening for the delete event of the given VC object.
    *
    * @param listener the listener that should be notified
    * @param moref the object to be monitored.
    */
   public void listenForDelete(DeleteListener listener, ManagedObjectReference moref) {
      if (logger.isTraceEnabled()) {
         logger.trace("Begin listening for delete of {0}", moref);
      }
      addListener(deleteListeners, listener, moref);
   }

   /**
    * Stops listening for delete event of the given VC object after calling
    * listenForDelete.
    *
    * @param listener the listener that listens
    * @param moref the moref to stop listening for
    */
   public void stopListenForDelete(DeleteListener listener, ManagedObjectReference moref) {
      if (logger.isTraceEnabled()) {
         logger.trace("Stop listening for delete of {0}", moref);
      }
      removeListener(deleteListeners, listener, moref);
   }

   private <T> void addListener(Map<ManagedObjectReference, Set<T>> listenerMap,
         T listener, ManagedObjectReference moref) {

      // A moref from another vCenter, or one with a null server guid, throws before anything is
      // changed.
      checkVcServerGuid(moref);

      synchronized (lock) {
         // The check is made before the listener is stored. Only the first listener for a moref,
         // across both maps, queues it for the list view.
         if (!isInterestedIn(moref)) {
            logger.debug("Queue {0} for adding to list view", moref);
            pendingAdds.add(moref);
            pendingAddsSizeCount = pendingAdds.size();
            // A queued removal of the same moref is cancelled, so an object dropped and re-added
            // before the view thread runs stays in the view.
            pendingRemoves.remove(moref);
            pendingRemovesSizeCount = pendingRemoves.size();
            objectsMonitored.add(moref);

            // Wakes the view thread blocked in updateListView.
            lock.notifyAll();
         }
         Set<T> listeners = listenerMap.get(moref);
         if (listeners == null) {
            listeners = new HashSet<T>();
            listenerMap.put(moref, listeners);
         }
         listeners.add(listener);

         // Runs under lock; Java locks are re-entrant, so the nested synchronized in start does
         // not block.
         start();
      }
   }

   private <T> void removeListener(Map<ManagedObjectReference, Set<T>> listenerMap,
         T listener, ManagedObjectReference moref) {

      synchronized (lock) {
         Set<T> listeners = listenerMap.get(moref);
         if (listeners == null) {
            return;
         }
         listeners.remove(listener);
         // The moref leaves the list view only when its last listener in both maps is gone. An
         // unknown moref or listener is ignored.
         if (listeners.isEmpty()) {
            listenerMap.remove(moref);

            if (!isInterestedIn(moref)) {
               if (logger.isTraceEnabled()) {
                  logger.trace("Queue {0} for removing from list view", moref);
               }
               pendingRemoves.add(moref);
               pendingRemovesSizeCount = pendingRemoves.size();
               pendingAdds.remove(moref);
               pendingAddsSizeCount = pendingAdds.size();
               objectsMonitored.remove(moref);

               lock.notifyAll();
            }
         }
      }
   }

   /**
    * We are only interested in objects for which we still have modify or delete
    * listeners. All others are uninteresting.
    *
    * Note that this method doesn't do any type checking.
    *
    * @param moref the object to check.
    * @return true if the given object is of interest, false otherwise.
    */
   private boolean isInterestedIn(ManagedObjectReference moref) {
      // Type listeners do not count here. An object stays in the list view only while it has a
      // per-object listener.
      return deleteListeners.containsKey(moref) || modifyListeners.containsKey(moref);
   }

   /**
    * Once the user asks to monitor or stop monitor a set of objects, the
    * PropertyCollector carries out this operation by adding or removing those
    * objects from the listView.
    *
    * @param handle acquired handle for querying the VC.
    */
   private void updateListView(VcVimHandle handle) throws InterruptedException {
      Collection<ManagedObjectReference> add;
      Collection<ManagedObjectReference> remove;

      // The view thread sleeps here until a listener change queues an add or a remove. An
      // interrupt ends the wait and the worker.
      synchronized (lock) {

         /* Block until we have updates */
         while (pendingAdds.isEmpty() && pendingRemoves.isEmpty()) {
            lock.wait();
            if (logger.isTraceEnabled()) {
               logger.trace("Update list view. Add: {0}, Remove: {1}",
                     pendingAdds, pendingRemoves);
            }
         }

         /*
          * Save modifications to local collections. After the list view has
          * been modified, these local collections are used to update the
          * instance collections. Changes done to the instance collections in
          * the meantime will not be removed
          */
         add = new ArrayList<ManagedObjectReference>(pendingAdds);
         remove = new ArrayList<ManagedObjectReference>(pendingRemoves);
      }

      ListView listView = getListView(handle);
      ManagedObjectReference[] addArray = add.toArray(new ManagedObjectReference[add.size()]);
      ManagedObjectReference[] removeArray = remove.toArray(new ManagedObjectReference[remove.size()]);
      ManagedObjectReference[] unresolved = listView.modify(addArray, removeArray);
      synchronized (lock) {
         // Only the copied entries are removed. A moref queued while modify was running stays
         // pending for the next pass.
         pendingAdds.removeAll(add);
         pendingRemoves.removeAll(remove);
      }
      // Morefs the list view could not resolve are treated as deleted objects.
      if (unresolved != null) {
         sendDeleteEventForMorefs(unresolved);
      }
   }

   /**
    * Initializes the property filter for this collector.
    */
   private void initializeFilter(VcVimHandle handle) {
      // Callers must hold lock, because the listener maps are read via getAllMoRefs.
      assert Thread.holdsLock(lock);

      // Resetting the version to the initial one makes the next waitForUpdatesEx return the full
      // current state of the new filter, not a delta.
      propertyCollectorVersion = INITIAL_VERSION;
      /* Create an invocation object */
      PropertyCollector mainPropertyCollector = (PropertyCollector)handle.getSvc().getClient().createStub(
            PropertyCollector.class,
            handle.getSvc().getServiceInstanceContent().getPropertyCollector());

      /* Create a property collector to make use of it. */
      propertyCollectorRef = mainPropertyCollector.createPropertyCollector();

      PropertyCollector propertyCollector = getPropertyCollector(handle);

      /* Create a filter spec. */
      ServiceInstanceContent sic = handle.getSvc().getServiceInstanceContent();
      Client client = handle.getSvc().getClient();
      ViewManager viewManager = (ViewManager)client.createStub(ViewManager.class,
            sic.getViewManager());
      // The list view starts empty. It is filled by the reset below only after the filter exists,
      // so the entering objects show up as updates of this filter.
      listViewRef = viewManager.createListView(new ManagedObjectReference[] {});
      // Create a full Traversal for Cluster.
      Collection<SelectionSpec> traversalSpecs = new ArrayList<SelectionSpec>();
      TraversalSpec traversalSpec = new TraversalSpec();
      // The name includes the spec's hash code and is not referenced by any other selection spec.
      traversalSpec.setName("view_ListView" + traversalSpec.hashCode());
      traversalSpec.setPath("view");
      traversalSpec.setType(typeName(ListView.class));
      traversalSpec.setSkip(false);
      // Traversal from the list view: view, then ComputeResource.resourcePool, then
      // ResourcePool.resourcePool (recursively) and ResourcePool.vm. A cluster in the view
      // therefore also reports its pools and VMs.
      traversalSpec.setSelectSet(createClusterTraversalSpecs());
      traversalSpecs.add(traversalSpec);
      // Prepare the ObjectSpec. Traverse to all VMs in view.
      List<ObjectSpec> objectSpecs = new ArrayList<ObjectSpec>();
      ObjectSpec lViewObjectSpec = new ObjectSpec();
      lViewObjectSpec.setObj(listViewRef);
      lViewObjectSpec.setSkip(false);
      lViewObjectSpec.setSelectSet(traversalSpecs.toArray(new SelectionSpec[traversalSpecs.size()]));

      objectSpecs.add(lViewObjectSpec);

      FilterSpec filterSpec = new FilterSpec();

      PropertySpec[] propertySpecs = createPropertySpecs();
      filterSpec.setPropSet(propertySpecs);
      filterSpec.setObjectSet(objectSpecs.toArray(new ObjectSpec[objectSpecs
            .size()]));

      try {
         // The boolean asks the server to report partial updates. Any InvalidProperty here, such
         // as a name passed to registerProperties that the type lacks, ends initialization with a
         // RuntimeException.
         propertyCollector.createFilter(filterSpec, true);
      } catch (InvalidProperty e) {
         throw new RuntimeException("Failed to create property filter");
      }

      ListView listView = getListView(handle);
      // All objects with a modify or delete listener are put in the view in one call. Objects the
      // server cannot resolve are reported as deleted right away.
      ManagedObjectReference[] unresolved = listView.reset(getAllMoRefs());
      if (unresolved != null) {
         sendDeleteEventForMorefs(unresolved);
      }

      // Connect listeners run on every filter rebuild, not just the first one. A failing listener
      // is logged and does not stop the others.
      for (VcConnectListener vcConnectListener : vcConnectListeners) {
         try {
            vcConnectListener.onVcConnected();
         } catch (Exception ex) {
            logger.error(ex, "Exception in listener: {0}", vcConnectListener);
         }
      }
   }

   private SelectionSpec[] createClusterTraversalSpecs() {
      TraversalSpec resourcePool2ResourcePool;
      SelectionSpec[] noSpecs = new SelectionSpec[0];
      SelectionSpec[] visitResPoolSpecs = new SelectionSpec[] {
            new SelectionSpec(RESOURCE_POOL_TO_RESOURCE_POOL_TRAVERSAL_SPEC),
            new SelectionSpec(
                  RESOURCE_POOL_TO_VM_TRAVERSAL_SPEC) };
      resourcePool2ResourcePool = new TraversalSpec(
            RESOURCE_POOL_TO_RESOURCE_POOL_TRAVERSAL_SPEC,
            typeName(ResourcePool.class), "resourcePool",
            Boolean.valueOf(false),
            visitResPoolSpecs);
      TraversalSpec resourcePool2Vm = new TraversalSpec(
            RESOURCE_POOL_TO_VM_TRAVERSAL_SPEC,
            typeName(ResourcePool.class), "vm", Boolean.valueOf(
                  false), noSpecs);
      TraversalSpec computeResource2ResourcePool = new TraversalSpec(
            COMPUTE_RESOURCE_TO_RESOURCE_POOL_TRAVERSAL_SPEC,
            typeName(ComputeResource.class), "resourcePool",
            Boolean.valueOf(false), new SelectionSpec[] {
                  resourcePool2ResourcePool, resourcePool2Vm });
      return new SelectionSpec[] { computeResource2ResourcePool };
   }

   private TypeName typeName(Class<?> cls) {
       return new TypeNameImpl(cls.getAnnotation(wsdlName.class).value());
   }

   /**
    * A set merges morefs present in both maps into one entry.
    */
   private ManagedObjectReference[] getAllMoRefs() {
      Collection<ManagedObjectReference> morefs = new HashSet<ManagedObjectReference>();
      morefs.addAll(modifyListeners.keySet());
      morefs.addAll(deleteListeners.keySet());
      ManagedObjectReference[] objArray = morefs.toArray(new ManagedObjectReference[morefs.size()]);
      return objArray;
   }

   private synchronized PropertyCollector getPropertyCollector(VcVimHandle handle) {
      return (PropertyCollector)handle.getSvc().getClient().createStub(PropertyCollector.class,
            propertyCollectorRef);
   }

   private ListView getListView(VcVimHandle handle) {
      return (ListView)handle.getSvc().getClient().createStub(ListView.class,
            listViewRef);
   }

   private boolean ensurePropertyCollectorInitialized(VcVimHandle handle) {
      Client client = handle.getSvc().getClient();
      Session session = client.getBinding().getSession();

      // With no session, false makes the caller sleep PROPERTY_COLLECT_WAIT_MILLISECONDS and then
      // borrow again.
      if (session == null) {
         return false;
      }

      String id = session.getId();

      if (id.equals(sessionId)) {
         return true;
      }

      // The session id was checked once without the lock. It is checked again under the lock so
      // that two workers seeing a new session build only one filter.
      synchronized (lock) {
         if (id.equals(sessionId)) {
            return true;
         } else {
            // With no collector yet, this is the first connection and the filter is always built.
            if (propertyCollectorRef == null) {
               logger.info(
                     "Property collector initialized for the first time for session {0} (SHA1)",
                     SHA1HashGenerator.generate(id));
               initializeFilter(handle);
            } else {
               // The session id changed but a collector reference exists. getFilter probes whether
               // that collector is still alive on the server. If it is, it is kept and the version
               // is not reset; only ManagedObjectNotFound triggers a rebuild.
               try {
                  PropertyCollector propertyCollector = (PropertyCollector)client.createStub(
                        PropertyCollector.class, propertyCollectorRef);
                  // Test the current propertyCollector
                  propertyCollector.getFilter();
                  logger.info(
                        "VLSI connection changed but user session have not changed. The property collector we created still exists.");
               } catch (ManagedObjectNotFound e) {
                  logger.warn(
                        "The property collector we previously created no longer exists. The shared session {0} (SHA1) used no longer exists and we create a new property collector in the new session {1} (SHA1)",
                        sessionId == null ? null : SHA1HashGenerator.generate(sessionId),
                        SHA1HashGenerator.generate(id));
                  initializeFilter(handle);
               }
            }
            // Set only after initialization succeeds. If initializeFilter throws, the next call
            // tries again.
            sessionId = id;
            return true;
         }
      }
   }

   private String processUpdates(PropertyCollector.UpdateSet updateSet, String version,
         VcVimHandle handle) {
      if (logger.isTraceEnabled()) {
         logger.trace("Processing updates cf. version {0}...", version);
      }
      // A null update set means the wait timed out after maxWaitSeconds with no changes, so the
      // same version is asked for again.
      if (updateSet == null) {
         if (logger.isTraceEnabled()) {
            logger.trace("Null update-set, will keep version {0}", version);
         }
         return version;
      }

      updateEventCount++;

      String nextVersion = updateSet.getVersion();

      // With no filter updates the version still advances to the one the server returned.
      if (updateSet.getFilterSet() == null) {
         if (logger.isTraceEnabled()) {
            logger.trace("Null filter-set, next version will be {0}",
                  nextVersion);
         }
         return nextVersion;
      }

      for (FilterUpdate filterUpdate : updateSet.getFilterSet()) {
         ObjectUpdate[] objectUpdates = filterUpdate.getObjectSet();
         if (objectUpdates != null) {
            for (ObjectUpdate objectUpdate : objectUpdates) {
               if (logger.isTraceEnabled()) {
                  logger.trace("Handling update {0}...", objectUpdate);
               }

               PropertyCollector.ObjectUpdate.Kind kind = objectUpdate.getKind();
               ManagedObjectReference moRef = objectUpdate.getObj();
               String morefType = moRef.getType();
               if (morefType.equals(VAPP_MOREF_TYPE)
                     || morefType.equals(VM_MOREF_TYPE)) {
                  // Counts every VM or vApp update of any kind, including leave.
                  vAppVmObjectCount++;
               }

               // enter, modify and leave come from the property collector as objects join, change
               // in, or drop out of the filter's reach.
               switch (kind) {
               case enter:
                  // Only send add events for specific entities.
                  if(hasTypeListener(morefType)) {
                     addEventCount++;
                     // The version passed is the one this update set was requested with, not
                     // nextVersion.
                     sendAddEventForMorefs(version, moRef);
                     break;
                  }
                  // Other entering entities are handled as modifications
               case modify:
                  modifyEventCount++;
                  sendModifyEvent(objectUpdate);
                  break;
               case leave:
                  deleteEventCount++;
                  sendDeleteEventForMorefs(moRef);
                  break;
               default:
                  throw new AssertionError("Unknown ObjectUpdate.Kind: "
                        + kind);
               }

               if (logger.isTraceEnabled()) {
                  logger.trace("Handled update {0}", objectUpdate);
               }
            }
         }
      }

      if (logger.isTraceEnabled()) {
         logger.trace("Processed updates cf. version {0}, next version will be {1}",
               version, nextVersion);
      }
      return nextVersion;
   }

   private boolean hasTypeListener(String objectType) {
      if(VAPP_MOREF_TYPE.equals(objectType) ||
            VM_MOREF_TYPE.equals(objectType) ||
            CLUSTER_MOREF_TYPE.equals(objectType)) {
         return true;
      }
      return false;
   }

   private void sendModifyEvent(ObjectUpdate objectUpdate) {
      ManagedObjectReference moref = objectUpdate.getObj();
      Collection<ModifyListener> listeners = modificationListenersFor(moref);
      // Returning early skips counting when no one listens.
      if (listeners.isEmpty()) {
         return;
      }

      Change[] changeSet = objectUpdate.getChangeSet();

      if (changeSet == null || changeSet.length <= 0) {
         return;
      }

      if (logger.isTraceEnabled()) {
         logger.trace("Sending object modified event for {0} to {1}", moref,
               listeners);
      }

      String property;
      PropertyCollector.Change.Op op;
      Object value;
      // Each change is delivered on its own, with its op, so one update with three properties
      // calls each listener three times.
      for (Change change : changeSet) {
        property = change.getName();
        op = change.getOp();
        value = change.getVal();

         changesSentCount++;
         for (ModifyListener listener : listeners) {
            try {
               long beginTime = System.currentTimeMillis();
               listener.objectModified(moref, property, value, op);
               long endTime = System.currentTimeMillis();
               // Holds only the duration of the most recent listener call, in ms, cast to int.
               eventProcessDurationCount = (int) (endTime - beginTime);
               if (logger.isTraceEnabled()) {
                  logger.trace(
                        "Executed objectModified method on listener {0} for object{1} in {2} ms",
                        listener.getClass().getSimpleName(), moref,
                        (endTime - beginTime));
               }
            } catch (Exception ex) {
               logger.error(ex, "Exception in listener: {0}", listener);
            }
         }
      }
   }

   private void sendAddEventForMorefs(String version, ManagedObjectReference... morefs) {

      for (ManagedObjectReference moref : morefs) {
         Collection<AddListener> listeners = addListenersFor(moref);
         if (logger.isTraceEnabled()) {
            logger.trace("Sending object add event for {0} to {1}", moref,
               listeners);
         }

         for (AddListener listener : listeners) {
            try {
               long beginTime = System.currentTimeMillis();
               listener.objectAdded(moref, version);
               long endTime = System.currentTimeMillis();
               eventProcessDurationCount = (int) (endTime - beginTime);
               if (logger.isTraceEnabled()) {
                  logger.trace(
                        "Executed objectAdded method on listener {0} for object {1} in {2} ms",
                        listener.getClass().getName(), moref,
                        (endTime - beginTime));
               }
            } catch (Exception ex) {
               logger.error(ex, "Exception in listener: {0}", listener);
            }
         }
      }
   }

   private void sendDeleteEventForMorefs(ManagedObjectReference... morefs) {
      for (ManagedObjectReference moref : morefs) {
         // The listeners are gathered before the maps are cleared, so each current delete listener
         // is notified once for this object.
         Collection<DeleteListener> listeners = deleteListenersFor(moref);
         if (logger.isTraceEnabled()) {
            logger.trace("Sending object delete event for {0} to {1}", moref,
               listeners);
         }

         for (DeleteListener listener : listeners) {
            try {
               long beginTime = System.currentTimeMillis();
               listener.objectDeleted(moref);
               long endTime = System.currentTimeMillis();
               eventProcessDurationCount = (int) (endTime - beginTime);
               if (logger.isTraceEnabled()) {
                  logger.trace(
                        "Executed objectDeleted method on listener {0} for object {1} in {2} ms",
                        listener.getClass().getSimpleName(), moref,
                        (endTime - beginTime));
               }
            } catch (Exception ex) {
               logger.error(ex, "Exception in listener: {0}", listener);
            }
         }

         // The object is gone, so drop its listeners from the maps
         synchronized (lock) {
            modifyListeners.remove(moref);
            deleteListeners.remove(moref);
         }
      }
   }

   private Collection<AddListener> addListenersFor(ManagedObjectReference moref) {
      synchronized (lock) {
         // For any type other than VM, vApp or cluster, the result is an empty set. For those
         // three, the field collection itself is returned, not a copy.
         Collection<AddListener> listeners = new HashSet<AddListener>();
         String type = moref.getType();
         if (type.equals(VM_MOREF_TYPE)) {
            listeners = vmAddListeners;
         } else if (type.equals(VAPP_MOREF_TYPE)) {
            listeners = vAppAddListeners;
         } else if (type.equals(CLUSTER_MOREF_TYPE)) {
            listeners = clusterAddListeners;
         }
         return listeners;
      }
   }

   private Collection<DeleteListener> deleteListenersFor(ManagedObjectReference moref) {
      synchronized (lock) {
         Set<DeleteListener> listeners = deleteListeners.get(moref);
         Collection<DeleteListener> typeListeners = null;
         String type = moref.getType();
         if (type.equals(VM_MOREF_TYPE)) {
            typeListeners = vmDeleteListeners;
         } else if (type.equals(VAPP_MOREF_TYPE)) {
            typeListeners = vAppDeleteListeners;
         } else if (type.equals(CLUSTER_MOREF_TYPE)) {
            typeListeners = clusterDeleteListeners;
         }
         return union(listeners, typeListeners);
      }
   }

   private Collection<ModifyListener> modificationListenersFor(ManagedObjectReference moref) {
      synchronized (lock) {
         Set<ModifyListener> listeners = modifyListeners.get(moref);
         Collection<ModifyListener> typeListeners = null;
         String type = moref.getType();
         if (type.equals(VM_MOREF_TYPE)) {
            typeListeners = vmModificationListeners;
         } else if (type.equals(VAPP_MOREF_TYPE)) {
            typeListeners = vAppModificationListeners;
         } else if (type.equals(CLUSTER_MOREF_TYPE)) {
            typeListeners = clusterModificationListeners;
         }
         return union(listeners, typeListeners);
      }
   }

   /**
    * Union of two collections.
    * @param coll1 the first collection
    * @param coll2 the second collection
    * @return the union of the two collections
    */
   private <T> Collection<T> union(Collection<T> coll1, Collection<T> coll2){
      // The result is a list, not a set. A listener registered both for the moref and for its type
      // is called twice.
      Collection<T> result = new ArrayList<T>();
      if (coll1 != null) {
         result.addAll(coll1);
      }
      if (coll2 != null) {
         result.addAll(coll2);
      }
      return result;
   }

   private UpdateSet waitForUpdates(VcVimHandle handle, String version)
         throws InvalidCollectorVersion {
      PropertyCollector propertyCollector = getPropertyCollector(handle);
      // With maxWaitSeconds 300, the call returns null after 300 s if nothing changed.
      // MAX_OBJECTS_UPDATES caps one batch at 1000 objects, and the rest arrive in the next call
      // with the returned version.
      WaitOptions waitOptions = new WaitOptions();
      waitOptions.setMaxWaitSeconds(maxWaitSeconds);
      waitOptions.setMaxObjectUpdates(MAX_OBJECTS_UPDATES);
      if (logger.isTraceEnabled()) {
         logger.trace("waitForUpdatesEx on version {0} for {1}", version,
            propertyCollector._getRef());
      }
      return propertyCollector.waitForUpdatesEx(version, waitOptions);
   }


   private void start() {

      logger.info("trying to start vc property collector {0}",vcServer);

      // Start happens at most once, and only once at least one object is monitored. init() with
      // nothing monitored returns, and the first listenForModifications or listenForDelete call
      // starts it instead.
      synchronized (lock) {
         if (isStarted) {
            return;
         }

         if (objectsMonitored.size() == 0) {
            return;
         }

         // From here on, registerProperties, registerDelete and the type listener adders throw
         // IllegalStateException. All of them must be called before the first object is listened
         // for.
         isStarted = true;
      }

      logger.info("Starting {0}", this.getClass().getSimpleName());

      // Two endless loops are started, one per executor thread. vpc-updates waits on the
      // collector; vpc-view applies pending list view changes.
      executeInLoop("vpc-updates", new LoopBody() {

         @Override
         public void execute(VcVimHandle handle) throws Exception {
            UpdateSet updateSet;
            try {
               updateSet = waitForUpdates(handle, propertyCollectorVersion);
            } catch (InvalidCollectorVersion e) {
               logger.warn(e, "Collector version {0} rejected, requesting full state",
                     propertyCollectorVersion);
               propertyCollectorVersion = INITIAL_VERSION;
               return;
            }
            propertyCollectorVersion = processUpdates(updateSet,
                  propertyCollectorVersion, handle);
         }

      });

      executeInLoop("vpc-view", new LoopBody() {

         @Override
         public void execute(VcVimHandle handle) throws InterruptedException {
            updateListView(handle);
         }

      });

   }

   /**
    * Set true once a handle is borrowed and false on any loop failure; it does not wait for filter
    * setup.
    */
   public boolean isConnected() {
      return connectedToVc;
   }

   /**
    * @return the maxWaitSeconds
    */
   public int getMaxWaitSeconds() {
      return maxWaitSeconds;
   }

   /**
    * Set the maxWaitSeconds used. maxWaitSeconds must be greater than 0.
    * If a value less than or equal to 0 is provided as input, the value is not changed.
    * @param maxWaitSeconds the maxWaitSeconds to set in seconds
    */
   public void setMaxWaitSeconds(int maxWaitSeconds) {
      // The constructor takes its value without this check.
      if (maxWaitSeconds <= 0) {
         logger.warn("Attempting to set maxWaitSeconds to {0},"
               + " it must be positive. Keeping {1} as value.",
               maxWaitSeconds, maxWaitSeconds);
         return;
      }
      this.maxWaitSeconds = maxWaitSeconds;
   }

   private void executeInLoop(final String opId, final LoopBody body) {
      executor.execute(new Runnable() {
         @Override
         public void run() {
            Activation.set(null, opId);
            while (true) {
               try {
                  // A fresh handle is borrowed on each pass of the outer loop, so after any
                  // failure the next pass may see a new session.
                  // ensurePropertyCollectorInitialized then decides whether the filter must be
                  // rebuilt.
                  try (VcVimHandle handle = vcVimHandleFactory.borrow(vcServer);) {
                     connectedToVc = true;
                     if (ensurePropertyCollectorInitialized(handle)) {
                        // The body runs again and again on the same borrowed handle until it
                        // throws. The handle goes back to the factory only when the
                        // try-with-resources block exits.
                        while (true) {
                           body.execute(handle);
                        }
                     } else {
                        logger
                              .info(
                                    "Waiting {0} seconds for property collector {1} ready",
                                    TimeUnit.MILLISECONDS.toSeconds(PROPERTY_COLLECT_WAIT_MILLISECONDS),
                                    vcServer);
                        Thread.sleep(PROPERTY_COLLECT_WAIT_MILLISECONDS);
                     }
                  }
               } catch (AssertionError | Exception ex) {
                  // Some failures mean the client is not ready yet; retry
                  // those right away.
                  connectedToVc = false;
                  // Only these three failures are retried at once, with no pause. The message
                  // strings must match exactly. Any other exception falls through to the interrupt
                  // and inaccessible checks, or to the 15 second sleep.
                  if ((ex instanceof AssertionError && "clientConfigurator not set"
                        .equals(ex.getMessage()))
                        || (ex instanceof IllegalStateException
                              && "Initializing type but the VmodlContext is not initialized!"
                                    .equals(ex.getMessage()))
                        || (ex instanceof ConnectionException
                              && ex.getCause() instanceof SocketTimeoutException)) {
                     continue;
                  }
                  // Interruption, for example from shutdownNow in destroy, ends this worker for
                  // good rather than retrying.
                  if (ex instanceof InterruptedException) {
                     logger.warn(ex,
                           "Property collector thread {0} interrupted, returning.",
                           opId);
                     break;
                  }
                  // An inaccessible vCenter also ends the worker. Nothing restarts it here, and
                  // isStarted stays true.
                  if (ex instanceof VcentersInaccessibleException) {
                     logger.error(ex.getCause(),
                           "vCenter server {0} is inaccessible.", vcServer);
                     break;
                  }
                  logger.error(ex,
                        "Internal exception caught while waiting for properties");
                  logger.info("Waiting {0} seconds",
                        TimeUnit.MILLISECONDS.toSeconds(PROPERTY_COLLECT_WAIT_MILLISECONDS));
                  // An interrupt during the back-off sleep also ends the worker.
                  try {
                     Thread.sleep(PROPERTY_COLLECT_WAIT_MILLISECONDS);
                  } catch (InterruptedException e) {
                     logger.warn(ex,
                           "Property collector thread {0} interrupted, returning.",
                           opId);
                     break;
                  }
               }
            }
         }
      });
   }

   @Override
   public String getProviderName() {
      return ComponentType.PROPERTY_COLLECTOR.getMBeanName() + "-" + vcServer;
   }

   @Override
   public JSONObject getProviderValues() {
      DiagnosticJsonValueBuilder sample = new DiagnosticJsonValueBuilder();
      sample.add("addEvent",Unit.COUNTER, addEventCount);
      sample.add("deleteEvent",Unit.COUNTER, deleteEventCount);
      sample.add("modifyEvent",Unit.COUNTER, modifyEventCount);
      sample.add("updateEvent",Unit.COUNTER, updateEventCount);
      sample.add("changesSent",Unit.COUNTER, changesSentCount);
      sample.add("deDup",Unit.COUNTER, deDupCount);

      sample.add("vAppVmObjects",Unit.COUNTER, vAppVmObjectCount);
      sample.add("eventProcessDuration",Unit.COUNTER, eventProcessDurationCount);
      sample.add("listViewPendingAddsSize",Unit.COUNTER, pendingAddsSizeCount);
      sample.add("listViewPendingRemovesSize",Unit.COUNTER, pendingRemovesSizeCount);
      return sample.build();
   }

   @Override
   public String toString() {
      return getProviderName();
   }

   /**
    * Starts the property collector.
    */
   public void init() {
      start();
   }
}
