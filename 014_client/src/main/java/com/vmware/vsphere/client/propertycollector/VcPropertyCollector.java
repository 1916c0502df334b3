/*
 * Watches vCenter managed objects and turns property-collector updates into add, modify and delete
 * callbacks for registered listeners. Property paths and type-wide listeners are registered before
 * start; per-object listeners queue their morefs in pendingAdds or pendingRemoves, and this shared
 * state is guarded by lock. start runs once, after Spring's context refresh and the first
 * monitored object, and submits two loops to a two-thread executor. vpc-updates long-polls
 * waitForUpdatesEx with the stored version and dispatches each update set, while vpc-view waits on
 * lock until morefs are queued and applies them to a list view. Each loop pass first checks the
 * session, logging in and rebuilding the collector, filter and list view when it changed; on
 * failure it disposes the shared adapter so the next pass logs in again.
 */
package com.vmware.vsphere.client.propertycollector;

import com.vmware.vcenter.common.util.concurrent.impl.ExecutorFactory;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.view.ListView;
import com.vmware.vim.binding.vim.view.ViewManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.query.InvalidCollectorVersion;
import com.vmware.vim.binding.vmodl.query.InvalidProperty;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.Change;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.Change.Op;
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
import com.vmware.vim.vmomi.client.exception.ConnectionException;
import com.vmware.vim.vmomi.core.util.SHA1HashGenerator;
import com.vmware.vsphere.client.SolutionUser;
import com.vmware.vsphere.client.VimServiceAdapter;
import com.vmware.vsphere.client.VimServiceAdapterFactory;
import com.vmware.vsphere.client.VimServiceInstanceContentAccessor;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Listens for property changes to objects in vCenter
 *
 */
public class VcPropertyCollector implements ApplicationListener<ContextRefreshedEvent> {

   private static final Logger logger = LoggerFactory.getLogger(VcPropertyCollector.class);
   /**
    * These three names tie each TraversalSpec built in createClusterTraversalSpecs to the
    * SelectionSpec entries that refer to it by name, so a name and its references must change
    * together or the recursion through resource pools stops resolving.
    */
   private static final String RESOURCE_POOL_TO_RESOURCE_POOL_TRAVERSAL_SPEC = "resPool2resPool";
   private static final String RESOURCE_POOL_TO_VM_TRAVERSAL_SPEC = "resPool2vm";
   private static final String COMPUTE_RESOURCE_TO_RESOURCE_POOL_TRAVERSAL_SPEC = "computeRes2resPool";
   /**
    * Taken from the wsdlName annotation of the VirtualMachine binding and compared with
    * moref.getType(), so it decides which objects reach the VM-wide listeners and which entering
    * objects get add events.
    */
   private static final String VM_MOREF_TYPE = VirtualMachine.class.getAnnotation(wsdlName.class).value();
   private static final int MAX_OBJECTS_UPDATES = 1000;

   /**
    * Handed to vimServiceAdapterFactory.createAuthenticated whenever no adapter exists, i.e. on
    * the first login and after a loop has disposed the previous adapter.
    */
   @Autowired
   private SolutionUser solutionUser;

   @Autowired
   private VimServiceAdapterFactory vimServiceAdapterFactory;

   // The collections below are guarded by lock
   private final Map<Class<?>, Set<String>> propertyMap = new HashMap<>();
   /**
    * Read afresh by waitForUpdates on every poll, so a setMaxWaitSeconds call takes effect on the
    * next waitForUpdatesEx; the setter keeps it positive.
    */
   private int maxWaitSeconds = 300;

   /**
    * A key in either map means some caller watches that moref, and isInterestedIn uses exactly
    * that to decide when to queue it into or out of the list view; sendDeleteEventForMorefs drops
    * both entries once the object is reported gone.
    */
   private final Map<ManagedObjectReference, Set<ModifyListener>> modifyListeners = new HashMap<>();
   private final Map<ManagedObjectReference, Set<DeleteListener>> deleteListeners = new HashMap<>();
   /**
    * Work queue for the vpc-view loop: addListener and removeListener each remove the moref from
    * the opposite set, so a moref sits in at most one of the two, and updateListView clears only
    * what it has sent.
    */
   private final Set<ManagedObjectReference> pendingAdds = new HashSet<>();
   private final Set<ManagedObjectReference> pendingRemoves = new HashSet<>();
   // Objects currently monitored; start() does nothing while this is empty.
   private final Set<ManagedObjectReference> objectsMonitored = new HashSet<>();
   /**
    * Type-wide listeners; addListener refuses new entries once isStarted is set, so after start
    * these sets no longer change and can be iterated or handed out as they are.
    */
   private final Collection<VcConnectListener> vcConnectListeners = new HashSet<>();
   private final Collection<AddListener> vmAddListeners = new HashSet<>();
   private final Collection<DeleteListener> vmDeleteListeners = new HashSet<>();
   private final Collection<ModifyListener> vmModificationListeners = new HashSet<>();
   /**
    * At most two threads, one for each loop that start submits; both loops run for the life of the
    * bean.
    */
   private final ExecutorService executor;

   /**
    * Read without the lock for the quick checks in addListener and registerPropertiesInternal; it
    * is set, and never cleared, inside start while holding lock.
    */
   private volatile boolean isStarted = false;
   /**
    * These three are written under lock in initializeFilter and ensurePropertyCollectorInitialized
    * and read by both loops, so each read sees the latest collector, list view and session.
    */
   private volatile ManagedObjectReference propertyCollectorRef;
   private volatile ManagedObjectReference listViewRef;
   private volatile String sessionId;
   // Guards the mutable collections above
   private final Object lock = new Object();

   /**
    * Value the version is reset to each time initializeFilter builds a new collector and filter.
    */
   public static final String INITIAL_VERSION = "";
   /**
    * Written by the vpc-updates loop after each update set and by initializeFilter on a rebuild.
    */
   private volatile String propertyCollectorVersion = INITIAL_VERSION;
   /**
    * Shared by both loops; null means the next ensurePropertyCollectorInitialized call logs in and
    * creates a new one.
    */
   private volatile VimServiceAdapter vimServiceAdapter = null;
   /**
    * Set by onApplicationEvent; start does nothing until it is true.
    */
   private boolean springContextInited;

   public VcPropertyCollector() {
      // Used to create the executor on which event are executed.
      // maximum of 2 threads will be executed at any given time
      executor = ExecutorFactory.createExecutor("vc-prop-collector-svc", 2);
   }

   /**
    * shutdownNow interrupts both loop threads, whose while conditions check the interrupt flag;
    * the wait is bounded at two seconds, and an interrupt during it is restored on the calling
    * thread.
    */
   @PreDestroy
   public void destroy() {
      if (executor != null) {
         executor.shutdownNow();
         try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
         }
      }
   }

   /**
    * Register property class that will be listened for change by the property collector
    * @param typeClass
    * @param properties
    */
   public void registerProperties(Class<?> typeClass, String... properties) {
      // Users of properties argument must understand that varargs will result in an array being passed even if the user
      // did not explicitly pass an array. This array must not be empty - empty array means "no properties on <type>"
      // which is harmless but useless. In order to avoid misunderstanding we enforce that no empty array is passed.
      if (properties != null && properties.length == 0) {
         throw new IllegalArgumentException("At least one property must be specified");
      }
      // A null array passes the check and, like registerDelete, registers the type with no
      // explicit paths.
      registerPropertiesInternal(typeClass, properties);
   }

   /**
    * Tells the property collector that we want an event in case a managed object is deleted
    * @param typeClass
    */
   public void registerDelete(Class<?> typeClass) {
      // Adds the type with an empty path set, so createPropertySpecs still puts the type in the
      // filter but asks for no property values; paths registered earlier for the same type are
      // kept.
      registerPropertiesInternal(typeClass, null);
   }

   /**
    * Each type-wide registration below must happen before start; afterwards addListener throws
    * IllegalStateException.
    */
   public void addVcConnectListener(VcConnectListener listener){
      addListener(vcConnectListeners, listener);
   }

   /**
    * These listeners hear every change of any VirtualMachine that the filter reports, in addition
    * to any per-object listeners of that moref.
    */
   public void addVmModificationListener(ModifyListener listener){
      addListener(vmModificationListeners, listener);
   }

   /**
    * Only VirtualMachine objects entering the filter produce add events, because hasTypeListener
    * and addListenersFor accept only that type.
    */
   public void addVmAddListener(AddListener listener){
      addListener(vmAddListeners, listener);
   }

   /**
    * Called for VirtualMachine morefs that leave the filter or that the list view cannot resolve.
    */
   public void addVmDeleteListener(DeleteListener listener){
      addListener(vmDeleteListeners, listener);
   }

   /**
    * The target collections are HashSets, so registering the same listener twice keeps a single
    * entry.
    */
   private <T> void addListener(Collection<T> listeners, T listener){
      if (isStarted) {
         throw new IllegalStateException("Can't add listener after VcPropertyCollector started");
      }

      synchronized (lock) {
         listeners.add(listener);
      }
   }

   /**
    * Paths merge with earlier registrations for the same class: registering VirtualMachine with
    * "name" and later with "runtime" yields the set {name, runtime}, and a null array only makes
    * sure the class has an entry.
    */
   private void registerPropertiesInternal(Class<?> typeClass, String[] properties) {
      if (isStarted) {
         throw new IllegalStateException("Can't register path after VcPropertyCollector started");
      }

      synchronized (lock) {
         Set<String> propertySet = propertyMap.get(typeClass);
         if (propertySet == null) {
            propertySet = new HashSet<>();
            propertyMap.put(typeClass, propertySet);
         }
         if (properties != null) {
            propertySet.addAll(Arrays.asList(properties));
         }
      }
   }

   public void listenForModifications(ModifyListener listener, ManagedObjectReference moref) {
      if (logger.isTraceEnabled()) {
         logger.trace("Begin listening for modification of {}", moref);
      }
      // Goes through the list overload, so each moref is queued and start is attempted exactly as
      // for a batch.
      listenForModifications(listener, Collections.singletonList(moref));
   }

   public void listenForModifications(ModifyListener listener, List<ManagedObjectReference> morefList) {
      for (ManagedObjectReference moref : morefList) {
         // Each moref is handled on its own, taking and releasing lock per element, so a failure
         // midway leaves the earlier morefs registered.
         addListener(modifyListeners, listener, moref);
      }
   }

   public void stopListeningForModifications(ModifyListener listener, ManagedObjectReference moref) {
      if (logger.isTraceEnabled()) {
         logger.trace("Stop listening for modification of {}", moref);
      }
      // Leaves the moref in the list view while a delete listener for it remains.
      removeListener(modifyListeners, listener, moref);
   }

   public void listenForDelete(DeleteListener listener, ManagedObjectReference moref) {
      if (logger.isTraceEnabled()) {
         logger.trace("Begin listening for delete of {}", moref);
      }
      addListener(deleteListeners, listener, moref);
   }

   public void stopListenForDelete(DeleteListener listener, ManagedObjectReference moref) {
      if (logger.isTraceEnabled()) {
         logger.trace("Stop listening for delete of {}", moref);
      }
      removeListener(deleteListeners, listener, moref);
   }

   /**
    * Only the first listener for a moref, across both maps, queues it for the list view and wakes
    * the vpc-view loop; later listeners just join the set. start is tried on every call and
    * returns at once when already running or when Spring is not ready.
    */
   private <T> void addListener(Map<ManagedObjectReference, Set<T>> listenerMap,
                                T listener,
                                ManagedObjectReference moref) {
      synchronized (lock) {
         // Checked before the listener is stored: a moref already watched for delete that now gets
         // a modify listener is not queued a second time.
         if (!isInterestedIn(moref)) {
            logger.debug("Queue {} for adding to list view", moref);
            pendingAdds.add(moref);
            // case when add and remove is called one after another for a moref
            // that is not in the view.
            pendingRemoves.remove(moref);
            objectsMonitored.add(moref);
            lock.notifyAll(); // Should be one reader thread only, so notifyAll has the same semantics as notify.
         }
         Set<T> listeners = listenerMap.get(moref);
         if (listeners == null) {
            listeners = new HashSet<>();
            listenerMap.put(moref, listeners);
         }
         listeners.add(listener);
         // Called while holding lock; start synchronizes on lock too, which re-enters because Java
         // monitors are reentrant.
         start();
      }
   }

   /**
    * A moref is queued for removal only when its last listener in both maps is gone: with one
    * modify and one delete listener, removing the modify listener empties that entry but
    * isInterestedIn still sees the delete map, so nothing is queued.
    */
   private <T> void removeListener(Map<ManagedObjectReference, Set<T>> listenerMap,
                                   T listener,
                                   ManagedObjectReference moref) {
      synchronized (lock) {
         Set<T> listeners = listenerMap.get(moref);
         if (listeners == null) {
            // An unknown moref is a no-op; an unknown listener for a known moref also changes
            // nothing, since the set stays non-empty.
            return;
         }
         listeners.remove(listener);
         if (listeners.isEmpty()) {
            listenerMap.remove(moref);
            if (!isInterestedIn(moref)) {
               if (logger.isTraceEnabled()) {
                  logger.trace("Queue {} for removing from list view", moref);
               }
               pendingRemoves.add(moref);
               pendingAdds.remove(moref);
               objectsMonitored.remove(moref);
               lock.notifyAll(); // Should be one reader thread only, so notifyAll has the same semantics as notify.
            }
         }
      }
   }

   // True if any per-object listener is registered for the moref.
   private boolean isInterestedIn(ManagedObjectReference moref) {
      return deleteListeners.containsKey(moref) ||
             modifyListeners.containsKey(moref);
   }

   /**
    * Body of the vpc-view loop: blocks until morefs are queued, copies the queues under lock, and
    * calls listView.modify outside the lock so registrations are not held up by the remote call.
    * If modify throws, the queues keep their entries and the next pass sends them again.
    */
   private void updateListView(VimServiceInstanceContentAccessor vimAccessor) {
      Collection<ManagedObjectReference> add;
      Collection<ManagedObjectReference> remove;
      synchronized (lock) {
         // Loops rather than waiting once, so a spurious wakeup with nothing queued
         // waits again.
         while (pendingAdds.isEmpty() && pendingRemoves.isEmpty()) {
            try {
               // wait releases lock until addListener or removeListener calls notifyAll.
               lock.wait();
            } catch (InterruptedException e) {
               // If this thread is interrupted, log, keep the interrupt flag and return so the loop can stop.
               logger.warn("Thread interrupted");
               Thread.currentThread().interrupt();
               // Returns without touching the view; the inner loop in executeInLoop then sees the
               // interrupt flag and stops.
               return;
            }
            if (logger.isTraceEnabled()) {
               logger.trace("Update list view. Add: {}, Remove: {}", pendingAdds, pendingRemoves);
            }
         }
         add = new ArrayList<>(pendingAdds);
         remove = new ArrayList<>(pendingRemoves);
      }
      // Bound to the current listViewRef, so after a rebuild it targets the new list view.
      ListView listView = getListView(vimAccessor);
      ManagedObjectReference[] addArray = add.toArray(new ManagedObjectReference[add.size()]);
      ManagedObjectReference[] removeArray = remove.toArray(new ManagedObjectReference[remove.size()]);
      ManagedObjectReference[] unresolved = listView.modify(addArray, removeArray);
      synchronized (lock) {
         // Only the snapshot taken above is cleared; entries queued meanwhile stay pending.
         pendingAdds.removeAll(add);
         pendingRemoves.removeAll(remove);
      }
      // Morefs the server cannot resolve are reported as deleted, which also drops their
      // per-object listeners.
      if (unresolved != null) {
         sendDeleteEventForMorefs(unresolved);
      }
   }

   /**
    * Creates the filter to monitor.
    */
   private void initializeFilter(VimServiceInstanceContentAccessor vimAccessor) {
      // The caller must hold lock, because this reads propertyMap and the listener maps and
      // iterates vcConnectListeners; the assert checks this only when assertions are enabled.
      assert Thread.holdsLock(lock);
      // Reset version.
      propertyCollectorVersion = INITIAL_VERSION;

      // At first, create a new property collector
      PropertyCollector mainPropertyCollector = vimAccessor.getPropertyCollector();
      // A separate collector is created so the filter and version below belong to it alone;
      // getPropertyCollector binds to this ref from now on.
      propertyCollectorRef = mainPropertyCollector.createPropertyCollector();

      PropertyCollector propertyCollector = getPropertyCollector(vimAccessor);
      ViewManager viewManager = vimAccessor.getViewManager();
      // The list view starts empty and is filled by reset below, after the filter exists.
      listViewRef = viewManager.createListView(new ManagedObjectReference[] {});
      Collection<SelectionSpec> traversalSpecs = new ArrayList<>();

      TraversalSpec traversalSpec = new TraversalSpec();
      // The hash code only makes the name distinct; no SelectionSpec in this code refers to it.
      traversalSpec.setName("view_ListView" + traversalSpec.hashCode());
      // The ListView's "view" property holds the listed morefs, so following it brings every
      // listed object into the filter, and the select set continues from compute resources down to
      // pools and VMs.
      traversalSpec.setPath("view");
      traversalSpec.setType(typeName(ListView.class));
      // With skip false the listed objects themselves are matched against the property specs, not
      // only the objects reached beyond them.
      traversalSpec.setSkip(false);
      traversalSpec.setSelectSet(createClusterTraversalSpecs());
      traversalSpecs.add(traversalSpec);
      List<ObjectSpec> objectSpecs = new ArrayList<>();
      ObjectSpec listViewObjectSpec = new ObjectSpec();
      listViewObjectSpec.setObj(listViewRef);
      listViewObjectSpec.setSkip(false);
      listViewObjectSpec.setSelectSet(traversalSpecs.toArray(new SelectionSpec[traversalSpecs.size()]));
      objectSpecs.add(listViewObjectSpec);
      FilterSpec filterSpec = new FilterSpec();
      PropertySpec[] propertySpecs = createPropertySpecs();
      filterSpec.setPropSet(propertySpecs);
      filterSpec.setObjectSet(objectSpecs.toArray(new ObjectSpec[objectSpecs.size()]));

      try {
         // An InvalidProperty, such as a registered path the type lacks, becomes an unchecked
         // exception that executeInLoop logs before waiting and retrying.
         propertyCollector.createFilter(filterSpec, true);
      } catch (InvalidProperty e) {
         throw new RuntimeException("Failed to create property filter");
      }

      ListView listView = getListView(vimAccessor);
      // Replaces the view's contents with every moref that currently has a per-object listener,
      // which restores monitoring after a new session or collector.
      ManagedObjectReference[] unresolved = listView.reset(getAllMoRefs());
      if (unresolved != null) {
         sendDeleteEventForMorefs(unresolved);
      }

      // Connect listeners run on every rebuild, the first and each one after a session loss; an
      // exception in one is logged and the rest still run.
      for (VcConnectListener vcConnectListener : vcConnectListeners) {
         try {
            vcConnectListener.onVcConnected();
         } catch (Exception ex) {
            logger.error("Exception in listener: {}", vcConnectListener, ex);
         }
      }
   }

   /**
    * Builds the recursion ComputeResource → resourcePool → (ResourcePool → resourcePool again,
    * ResourcePool → vm), so a cluster in the list view reaches VMs under any depth of nested
    * pools. For a cluster with root pool, child pool and a VM, the path is computeRes2resPool,
    * resPool2resPool, then resPool2vm; skip is false at each step so pools and VMs are matched
    * against the property specs.
    */
   private SelectionSpec[] createClusterTraversalSpecs() {
      SelectionSpec[] noSpecs = new SelectionSpec[] {};
      SelectionSpec[] visitResPoolSpecs =
         new SelectionSpec[] {new SelectionSpec(RESOURCE_POOL_TO_RESOURCE_POOL_TRAVERSAL_SPEC),
                              new SelectionSpec(RESOURCE_POOL_TO_VM_TRAVERSAL_SPEC) };
      TraversalSpec resPool2resPool =
         new TraversalSpec(RESOURCE_POOL_TO_RESOURCE_POOL_TRAVERSAL_SPEC,
                           typeName(ResourcePool.class),
                           "resourcePool",
                           Boolean.FALSE,
                           visitResPoolSpecs);
      TraversalSpec resPool2Vm =
         new TraversalSpec(RESOURCE_POOL_TO_VM_TRAVERSAL_SPEC,
                           typeName(ResourcePool.class),
                           "vm",
                           Boolean.FALSE,
                           noSpecs);
      TraversalSpec computeRes2ResPool =
         new TraversalSpec(COMPUTE_RESOURCE_TO_RESOURCE_POOL_TRAVERSAL_SPEC,
                           typeName(ComputeResource.class),
                           "resourcePool",
                           Boolean.FALSE,
                           new SelectionSpec[] {resPool2resPool, resPool2Vm});
      // The two name-only SelectionSpecs refer to TraversalSpecs that appear only inside this
      // spec's select set, so those names must resolve within the one filter.
      return new SelectionSpec[] { computeRes2ResPool };
   }

   private TypeName typeName(Class<?> cls) {
      // The class must carry the wsdlName annotation; otherwise getAnnotation returns null and
      // value() throws NullPointerException.
      return new TypeNameImpl(cls.getAnnotation(wsdlName.class).value());
   }

   /**
    * Reads the listener maps without taking lock itself, so callers hold it, as initializeFilter
    * does; the HashSet removes morefs present in both maps.
    */
   private ManagedObjectReference[] getAllMoRefs() {
      Collection<ManagedObjectReference> morefs = new HashSet<>();
      morefs.addAll(modifyListeners.keySet());
      morefs.addAll(deleteListeners.keySet());
      return morefs.toArray(new ManagedObjectReference[morefs.size()]);
   }

   private ListView getListView(VimServiceInstanceContentAccessor vimAccessor){
      return vimAccessor.getListView(listViewRef);
   }

   /**
    * One spec per registered class with all set to false, so only the listed paths are reported; a
    * class with an empty set gets no pathSet. For {VirtualMachine:[name], Datastore:[]} this
    * yields two specs, the second naming no paths.
    */
   @SuppressWarnings("boxing")
   private PropertySpec[] createPropertySpecs() {
      // Sized from the map and filled in one pass, so every slot is used; the caller's lock keeps
      // the map from changing in between.
      PropertySpec[] propertySpecs = new PropertySpec[propertyMap.size()];
      int index = 0;
      for (Entry<Class<?>,Set<String>> entry : propertyMap.entrySet()) {
         PropertySpec propertySpec = new PropertySpec();
         Class<?> vimClass = entry.getKey();
         String typeName = vimClass.getAnnotation(wsdlName.class).value();
         propertySpec.setType(new TypeNameImpl(typeName));
         propertySpec.setAll(false);
         Set<String> properties = entry.getValue();
         if (!properties.isEmpty()) {
            propertySpec.setPathSet(properties.toArray(new String[properties.size()]));
         }
         logger.debug("On {} listening for {}", vimClass, properties);
         propertySpecs[index++] = propertySpec;
      }
      return propertySpecs;
   }

   /**
    * Synchronized on this instance, not on lock; the returned stub is bound to whatever
    * propertyCollectorRef holds at the moment of the call.
    */
   private synchronized PropertyCollector getPropertyCollector(VimServiceInstanceContentAccessor vimAccessor) {
      return vimAccessor.getPropertyCollector(propertyCollectorRef);
   }

   /**
    * Double-checked: the fast path returns when the adapter's current session id equals the one
    * recorded at the last successful setup. Otherwise, under lock, it logs in if needed, then
    * either builds the collector for the first time or probes the existing one with getFilter,
    * rebuilding when it is gone.
    */
   private void ensurePropertyCollectorInitialized() throws InvalidLogin {
      if (sessionId != null && sessionId.equals(getSessionId())) {
         return;
      }
      synchronized (lock) { // Check again under the lock
         if (sessionId != null && sessionId.equals(getSessionId())) {
            return;
         }
         // Log in if there is no adapter yet
         if (vimServiceAdapter == null) {
            // The adapter is created only when none exists. The loops null it after a failure,
            // so this is where a new login happens.
            vimServiceAdapter = vimServiceAdapterFactory.createAuthenticated(solutionUser);
         }

         // Read after the adapter exists, so this is the session of the adapter just created or
         // reused.
         String id = getSessionId();
         VimServiceInstanceContentAccessor vimAccessor = vimServiceAdapter.getVimAccessor();
         if (propertyCollectorRef == null) {
            // No property collector has been created yet.
            logger.info("Property collector initialized for the first time for session {} (SHA1)",
                        SHA1HashGenerator.generate(id));
            initializeFilter(vimAccessor);
         } else {
            try {
               PropertyCollector propertyCollector = getPropertyCollector(vimAccessor);
               // Detect whether the property collector we created still exists in this session.
               propertyCollector.getFilter();
               logger.info("VLSI connection changed but user session have not changed. " +
                           "The property collector we created still exists.");
            } catch (ManagedObjectNotFound e) {
               // The collector belonged to a session that no longer exists; create a new one.
               logger.warn("The property collector we previously created no longer exists. " +
                           "The shared session {} used no longer exists and we create a new property " +
                           "collector in the new session {} (SHA1)",
                           sessionId,
                           SHA1HashGenerator.generate(id));
               initializeFilter(vimAccessor);
            }
         }
         // Recorded only after setup succeeds: if initializeFilter throws, sessionId keeps its old
         // value and the next call runs this block again.
         sessionId = id;
      }
   }

   /**
    * Returns null when no adapter exists, so after a loop has disposed it, sessionId.equals(null)
    * is false and the next ensure call logs in again.
    */
   private String getSessionId() {
      if (vimServiceAdapter == null) {
         return null;
      }
      VimServiceInstanceContentAccessor vimAccessor = vimServiceAdapter.getVimAccessor();
      return vimAccessor.getClient().getBinding().getSession().getId();
   }

   /**
    * Returns the version for the next poll. A null update set, which waitForUpdatesEx gives when
    * maxWaitSeconds pass without changes, keeps the old version; otherwise the update set's
    * version is used even when it carries no filter set. Each ObjectUpdate is dispatched by kind
    * on the vpc-updates thread.
    */
   private String processUpdates(UpdateSet updateSet, String version, VimServiceInstanceContentAccessor vimAccessor) {
      if (logger.isTraceEnabled()) {
         logger.trace("Processing updates cf. version {}...", version);
      }
      if (updateSet == null) {
         if (logger.isTraceEnabled()) {
            logger.trace("Null update-set, will keep version {}", version);
         }
         return version;
      }

      String nextVersion = updateSet.getVersion();
      if (updateSet.getFilterSet() == null) {
         if (logger.isTraceEnabled()) {
            logger.trace("Null filter-set, next version will be {}", nextVersion);
         }
         return nextVersion;
      }
      for (FilterUpdate filterUpdate : updateSet.getFilterSet()) {
         ObjectUpdate[] objectSet = filterUpdate.getObjectSet();
         if (objectSet == null) {
            continue;
         }
         for (ObjectUpdate objectUpdate : objectSet) {
            if (logger.isTraceEnabled()) {
               logger.trace("Handling update {}...", objectUpdate);
            }
            ObjectUpdate.Kind kind = objectUpdate.getKind();
            ManagedObjectReference moRef = objectUpdate.getObj();
            String morefType = moRef.getType();
            if (morefType.equals(VM_MOREF_TYPE)) {
            }

            // Add listeners receive the version the wait started from, not nextVersion.
            switch (kind) {
               case enter:
                  if (hasTypeListener(morefType)) {
                     sendAddEventForMorefs(version, moRef);
                     break;
                  }
                  // Objects without a type listener are handled like a modification.
               case modify:
                  sendModifyEvent(objectUpdate);
                  break;
               // A leave sends the delete event and drops the moref's per-object listeners.
               case leave:
                  sendDeleteEventForMorefs(moRef);
                  break;
               default:
                  // Thrown AssertionError is caught by executeInLoop, which logs it and waits
                  // before retrying.
                  throw new AssertionError("Unknown ObjectUpdate.Kind: " + kind);
            }
            if (logger.isTraceEnabled()) {
               logger.trace("Handled update {}", objectUpdate);
            }
         }
      }

      if (logger.isTraceEnabled()) {
         logger.trace("Processed updates cf. version {}, next version will be {}", version, nextVersion);
      }
      return nextVersion;
   }

   /**
    * True only for VirtualMachine, which is why other types entering the filter fall through to a
    * modify event.
    */
   private boolean hasTypeListener(String objectType) {
      return VM_MOREF_TYPE.equals(objectType);
   }

   /**
    * Listeners come from a copy made under lock, and the calls run without it. Each change goes to
    * each listener in change-set order: two changes and two listeners make four calls, both
    * listeners for the first change, then both for the second. A failing listener is logged and
    * the others still run; a slow one delays the next waitForUpdatesEx.
    */
   private void sendModifyEvent(ObjectUpdate objectUpdate) {
      ManagedObjectReference moref = objectUpdate.getObj();
      Collection<ModifyListener> listeners = modificationListenersFor(moref);
      if (listeners.isEmpty()) {
         return;
      }

      Change[] changeSet = objectUpdate.getChangeSet();
      if (changeSet == null || changeSet.length <= 0) {
         return;
      }

      if (logger.isTraceEnabled()) {
         logger.trace("Sending object modified event for {} to {}", moref, listeners);
      }

      for (Change change : changeSet) {
         String property = change.getName();
         Op op = change.getOp();
         Object value = change.getVal();
         for (ModifyListener listener : listeners) {
            try {
               long beginTime = System.nanoTime();
               listener.objectModified(moref, property, value, op);
               long endTime = System.nanoTime();

               if (logger.isTraceEnabled()) {
                  logger.trace("Executed objectModified method on listener {} for object{} in {} ms",
                              listener.getClass().getSimpleName(), moref, TimeUnit.NANOSECONDS.toMillis(endTime - beginTime));
               }
            } catch (Exception e) {
               logger.error("Exception in listener: {}", listener, e);
            }
         }
      }
   }

   /**
    * Non-VM morefs get an empty set from addListenersFor, so they produce no calls.
    */
   private void sendAddEventForMorefs(String version, ManagedObjectReference... morefs) {
      for (ManagedObjectReference moref : morefs) {
         // Use moref's type rather than object type to determine
         // add listener
         Collection<AddListener> listeners = addListenersFor(moref);
         if (logger.isTraceEnabled()) {
            logger.trace("Sending object add event for {} to {}", moref, listeners);
         }
         for (AddListener listener : listeners) {
            try {
               long beginTime = System.nanoTime();
               listener.objectAdded(moref, version);
               long endTime = System.nanoTime();

               if (logger.isTraceEnabled()) {
                  logger.trace("Executed objectAdded method on listener {} for object {} in {} ms",
                              listener.getClass().getName(), moref, TimeUnit.NANOSECONDS.toMillis(endTime - beginTime));
               }
            } catch (Exception e) {
               logger.error("Exception in listener: {}", listener, e);
            }
         }
      }
   }

   /**
    * Called from both loop threads and from initializeFilter; after the listeners run, the
    * per-object entries are dropped, so later updates for the same moref reach only the type-wide
    * listeners.
    */
   private void sendDeleteEventForMorefs(ManagedObjectReference... morefs) {
      for (ManagedObjectReference moref : morefs) {
         Collection<DeleteListener> listeners = deleteListenersFor(moref);
         if (logger.isTraceEnabled()) {
            logger.trace("Sending object delete event for {} to {}", moref, listeners);
         }
         for (DeleteListener listener : listeners) {
            try {
               long beginTime = System.nanoTime();
               listener.objectDeleted(moref);
               long endTime = System.nanoTime();

               if (logger.isTraceEnabled()) {
                  logger.trace("Executed objectDeleted method on listener {} for object {} in {} ms",
                              listener.getClass().getSimpleName(), moref, TimeUnit.NANOSECONDS.toMillis(endTime - beginTime));
               }
            } catch (Exception e) {
               logger.error("Exception in listener: {}", listener, e);
            }
         }
         synchronized (lock) {
            modifyListeners.remove(moref);
            deleteListeners.remove(moref);
         }
      }
   }

   /**
    * Unlike the other lookups this returns vmAddListeners itself rather than a copy; that set no
    * longer changes once started, since addListener throws then.
    */
   private Collection<AddListener> addListenersFor(ManagedObjectReference moref) {
      synchronized (lock) {
         Collection<AddListener> listeners = new HashSet<>();
         String type = moref.getType();
         if (type.equals(VM_MOREF_TYPE)) {
            listeners = vmAddListeners;
         }

         return listeners;
      }
   }

   /**
    * The per-object set may be null when only type-wide listeners exist; union treats null as
    * empty.
    */
   private Collection<DeleteListener> deleteListenersFor(ManagedObjectReference moref) {
      synchronized (lock) {
         Set<DeleteListener> listeners1 = deleteListeners.get(moref);
         Collection<DeleteListener> listeners2 = null;
         String type = moref.getType();
         if (type.equals(VM_MOREF_TYPE)) {
            listeners2 = vmDeleteListeners;
         }

         return union(listeners1, listeners2);
      }
   }

   private Collection<ModifyListener> modificationListenersFor(ManagedObjectReference moref) {

      synchronized (lock) {
         Set<ModifyListener> listeners1 = modifyListeners.get(moref);
         Collection<ModifyListener> listeners2 = null;
         String type = moref.getType();
         if (type.equals(VM_MOREF_TYPE)) {
            listeners2 = vmModificationListeners;
         }

         return union(listeners1, listeners2);
      }
   }

   /**
    * Builds a list, not a set, so duplicates are kept: a listener registered both for a moref and
    * type-wide is called twice for the same event.
    */
   private <T> Collection<T> union(Collection<T> coll1, Collection<T> coll2) {
      Collection<T> result = new ArrayList<>();
      if (coll1 != null) {
         result.addAll(coll1);
      }
      if (coll2 != null) {
         result.addAll(coll2);
      }
      return result;
   }

   /**
    * Blocks on the server for up to maxWaitSeconds. InvalidCollectorVersion and connection
    * failures propagate to executeInLoop, where a socket timeout is retried at once and anything
    * else is logged before a 15 second wait.
    */
   private UpdateSet waitForUpdates(VimServiceInstanceContentAccessor vimAccessor, String version)
   throws InvalidCollectorVersion {
      PropertyCollector propertyCollector = getPropertyCollector(vimAccessor);
      WaitOptions waitOptions = new WaitOptions();
      waitOptions.setMaxWaitSeconds(maxWaitSeconds);
      // At most 1000 object updates per waitForUpdatesEx call
      waitOptions.setMaxObjectUpdates(MAX_OBJECTS_UPDATES);
      if (logger.isTraceEnabled()) {
         logger.trace("waitForUpdatesEx on version {} for {}", version, propertyCollector._getRef());
      }
      return propertyCollector.waitForUpdatesEx(version, waitOptions);
   }

   @Override
   public void onApplicationEvent(ContextRefreshedEvent event) {
      // A repeated refresh event is harmless, since start returns once isStarted is set.
      springContextInited = true;
      start();
   }

   /**
    * Starts only when all three gates pass under lock. If a listener is registered before the
    * context refresh, its call returns at the Spring check and onApplicationEvent starts the loops
    * later; if the refresh comes first with nothing monitored, the first listenForModifications or
    * listenForDelete starts them.
    */
   private void start() {
      synchronized (lock) {
         if (isStarted) {
            return;
         }
         // No reason to monitor anything until a listener is registered.
         if (objectsMonitored.size() == 0) {
            return;
         }

         // No reason to monitor anything if spring is not finished initializing.
         if (!springContextInited) {
            return;
         }

         isStarted = true;
      }
      logger.info("Starting {}", getClass().getSimpleName());

      executeInLoop("vpc-updates", new LoopBody() {
         @Override
         public void execute(VimServiceInstanceContentAccessor vimAccessor) throws Exception {
            // The version is threaded through: the stored value is sent, and the value
            // processUpdates returns is stored for the next wait.
            UpdateSet updateSet = waitForUpdates(vimAccessor, propertyCollectorVersion);
            propertyCollectorVersion = processUpdates(updateSet, propertyCollectorVersion, vimAccessor);
         }
      });

      executeInLoop("vpc-view", new LoopBody() {
         @Override
         public void execute(VimServiceInstanceContentAccessor vimAccessor) throws Exception {
            updateListView(vimAccessor);
         }
      });
   }

   public int getMaxWaitSeconds() {
      return maxWaitSeconds;
   }

   public void setMaxWaitSeconds(int maxWaitSeconds) {
      // Non-positive values are ignored with a warning: setting 0 keeps the current value, 300 by
      // default.
      if (maxWaitSeconds <= 0) {
         logger.warn("Attempting to set maxWaitSeconds to {}, it must be positive. Keeping {} as value.",
                     maxWaitSeconds,
                     this.maxWaitSeconds);
      } else {
         this.maxWaitSeconds = maxWaitSeconds;
      }
   }

   /**
    * Runs the body in an inner loop per session and an outer loop per setup attempt. Each pass
    * calls ensurePropertyCollectorInitialized while holding lock, so only one of the two threads
    * logs in and builds the filter; the other then finds a matching session id and returns
    * quickly.
    */
   private void executeInLoop(final String opId,final LoopBody body) {
      Runnable runnable = new Runnable() {
         @Override
         public void run() {
            while (!Thread.currentThread().isInterrupted()) {
               // Captured so the finally block can tell whether the shared adapter is still the
               // one this thread was using.
               VimServiceAdapter adapter = null;
               boolean timedOut = false;
               try {
                  synchronized (lock) {
                     // Already inside lock, so the lock taken inside
                     // ensurePropertyCollectorInitialized re-enters.
                     ensurePropertyCollectorInitialized();
                     adapter = vimServiceAdapter;
                  }
                  VimServiceInstanceContentAccessor vimAccessor = adapter.getVimAccessor();
                  // Exits normally only when the thread is interrupted; otherwise only an exception
                  // leaves this loop, which then re-checks the session before resuming.
                  while (!Thread.currentThread().isInterrupted()) {
                     body.execute(vimAccessor);
                  }
               } catch (AssertionError | Exception e) {
                  // A client socket timeout restarts the outer loop right away, with no sleep, and
                  // timedOut keeps the adapter in the finally block.
                  if (e instanceof ConnectionException && e.getCause() instanceof SocketTimeoutException) {
                     timedOut = true;
                     continue;
                  }
                  logger.error("Internal exception caught while waiting for properties", e);
                  logger.info("Waiting {} seconds",
                              15);
                  try {
                     // Any other failure waits 15 seconds before the next attempt; an interrupt
                     // during the sleep is restored so the outer loop ends.
                     Thread.sleep(15000);
                  } catch (InterruptedException e1) {
                     Thread.currentThread().interrupt();
                  }
               } finally {
                  // The shared adapter is kept on a socket timeout, and is disposed otherwise only
                  // if it is still the one this thread used; the next pass logs in again
                  // through ensurePropertyCollectorInitialized.
                  synchronized (lock) {
                     // With adapter still null, setup failed before capture and whatever adapter
                     // is shared gets disposed. Otherwise only this thread's own adapter is
                     // disposed: if vpc-view already disposed adapter A and a new adapter B was
                     // created, vpc-updates failing on A finds A != B and leaves B in place. A
                     // normal exit on interrupt also reaches here and disposes the adapter.
                     if (!timedOut && vimServiceAdapter != null
                         && (adapter == null || adapter == vimServiceAdapter)) {
                        vimServiceAdapter.dispose();
                        vimServiceAdapter = null;
                     }
                  }
               }
            }
         }
      };
      // Each submitted runnable keeps a pool thread until it is interrupted, which destroy does
      // through shutdownNow.
      executor.execute(runnable);
   }
}
