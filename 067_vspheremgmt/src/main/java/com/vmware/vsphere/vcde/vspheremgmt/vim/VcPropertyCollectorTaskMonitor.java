/*
 * Tracks vSphere tasks to completion by listening for property-collector updates on each task's
 * state, result, error and progress, and completes a future when the task ends. Callers either
 * pass an existing task reference to monitorTask, or get a VcTaskFuture from createVcTaskFuture,
 * whose first set call carries the task reference returned by a call and starts monitoring. Both
 * paths store a future and a locally cached TaskInfo in taskFutures, then subscribe this object as
 * a ModifyListener on the task server's property collector. objectModified fills the cache and,
 * once the final state and its result or error have both arrived, completes the future, drops the
 * entries and unsubscribes.
 */
package com.vmware.vsphere.vcde.vspheremgmt.vim;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.vmware.vim.binding.impl.vim.TaskInfoImpl;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.propertycollector.ModifyListener;
import com.vmware.vsphere.vcde.vspheremgmt.propertycollector.VcPropertyCollector;
import com.vmware.vsphere.vcde.vspheremgmt.propertycollector.VcPropertyCollectorManager;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class VcPropertyCollectorTaskMonitor implements VcTaskMonitor, ModifyListener,
      InitializingBean {

   private static final Logger logger = LoggerHelper.getLogger(VcPropertyCollectorTaskMonitor.class);

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   @Autowired
   private VcPropertyCollectorManager vcPropertyCollectorManager;

   // Maps a task mo-ref to a pair consisting of:
   // A future which should be notified when the task has ended, and a task info
   // which is a local cache and is updates by the property collector.
   private final Map<ManagedObjectReference, Pair<Future<Object>, TaskInfo>>
                                                        taskFutures = new ConcurrentHashMap<ManagedObjectReference, Pair<Future<Object>,TaskInfo>>();
   // Maps a task mo-ref to a listener which will be called every time the property collector detects
   // a task progress update.
   private final Map<ManagedObjectReference, TaskProgressListener>
                                                        taskListeners = new ConcurrentHashMap<ManagedObjectReference, TaskProgressListener>();

   /**
    * Task property paths watched here; afterPropertiesSet registers them with the collector
    * manager and the switch in objectModified matches them.
    */
   private static final String TASK_STATE_PATH = "info.state";
   private static final String TASK_RESULT_PATH = "info.result";
   private static final String TASK_ERROR_PATH = "info.error";
   private static final String TASK_PROGRESS_PATH = "info.progress";

   //This value is used to be able to cache a null value.
   private static final Object CACHE_NULL_VALUE = new Object();
   /**
    * Marker placed in the error field of a fresh cached TaskInfo; objectModified treats the error
    * as delivered only once the field no longer holds this exact instance, compared by identity.
    */
   private static final Exception CACHE_NULL_ERROR = new Exception();


   // Handles a blocking, but interruptable task future. When this future is
   // cancelled, it calls cancel on the actual vim task.
   private class VcTaskFuture<T> extends BlockingFuture<T> {

      /**
       * Null until the first set call supplies a task reference; after that it decides whether
       * set, set() and setException finish the future or reject it. Volatile so a value written on
       * one thread is seen by other threads calling set or cancel.
       */
      private volatile ManagedObjectReference taskRef = null;

      @Override
      public void set(T ret) {
         // Second phase: the task has ended and its result is being delivered, so the future
         // completes and the subscription is dropped.
         if (taskRef != null) {
            super.set(ret);

            VcPropertyCollector vcPropertyCollector = vcPropertyCollectorManager
                  .getOrCreateVcPropertyCollector(taskRef.getServerGuid());

            vcPropertyCollector.stopListeningForModifications(
                  VcPropertyCollectorTaskMonitor.this, taskRef);
         } else {
            // First phase: the value is the call's return, which must be a task reference. The
            // future is not completed here, so get() keeps blocking until the task itself ends.
            if (!(ret instanceof ManagedObjectReference)) {
               setException(new RuntimeException("call did not return a task"));
               return;
            }
            ManagedObjectReference moRef = (ManagedObjectReference) ret;
            // Resolves the reference's type name through the VMODL type map; any managed object
            // other than a Task is rejected.
            if (!Task.class.equals(VmodlContext.getContext()
                  .getVmodlTypeMap().getVmodlType(moRef.getType()).getTypeClass())) {
               setException(new RuntimeException("call did not return a task"));
               return;
            }
            taskRef = moRef;

            // Registered before subscribing so an update that arrives straight away finds the
            // entry; no progress listener is attached on this path.
            addTaskFuture(taskRef, (Future) this, null);

            VcPropertyCollector vcPropertyCollector = vcPropertyCollectorManager
                  .getOrCreateVcPropertyCollector(taskRef.getServerGuid());

            vcPropertyCollector.listenForModifications(VcPropertyCollectorTaskMonitor.this,
                  taskRef);

         }
      }

      @Override
      public void set() {
         // A void completion is only valid after a task reference was recorded; otherwise the call
         // returned nothing and the future fails.
         if (taskRef == null) {
            setException(new RuntimeException("call did not return a task"));
            return;
         }
         super.set();
         VcPropertyCollector vcPropertyCollector = vcPropertyCollectorManager
               .getOrCreateVcPropertyCollector(taskRef.getServerGuid());
         vcPropertyCollector.stopListeningForModifications(VcPropertyCollectorTaskMonitor.this,
               taskRef);
      }

      @Override
      public void setException(Exception fault) {
         // Unsubscribes only if monitoring started; a failure before any task reference, such as a
         // wrong return type, only fails the future.
         if (taskRef != null) {
            VcPropertyCollector vcPropertyCollector = vcPropertyCollectorManager
                  .getOrCreateVcPropertyCollector(taskRef.getServerGuid());
            vcPropertyCollector.stopListeningForModifications(VcPropertyCollectorTaskMonitor.this,
                  taskRef);
         }
         super.setException(fault);
      }

      @Override
      @SneakyThrows
      public boolean cancel(boolean mayInterruptIfRunning) {
         if (taskRef != null) {
            // Asks the server to cancel the task through a borrowed handle that the try block
            // closes. A failed server cancel is logged and the local future is still cancelled.
            // Checked exceptions from borrowing or closing the handle escape undeclared through
            // @SneakyThrows.
            try (VcVimHandle handle = vcVimHandleFactory.borrow()) {
               Task task = handle.getInventory().getTask(taskRef);
               try {
                  task.cancel();
               } catch (Exception e) {
                  logger.error(e, "failed to cancel task: {0}", taskRef);
               }
            }
         }
         return super.cancel(mayInterruptIfRunning);
      }
   }

   @Override
   public ListenableFuture<Object> monitorTask(
         ManagedObjectReference taskRef, TaskProgressListener listener) {
      SettableFuture<Object> future = SettableFuture.create();

      // Registering before subscribing keeps objectModified from dropping an early update for lack
      // of an entry.
      addTaskFuture(taskRef, future, listener);

      String vcServerGuid = taskRef.getServerGuid();
      VcPropertyCollector vcPropertyCollector = vcPropertyCollectorManager
            .getOrCreateVcPropertyCollector(vcServerGuid);
      vcPropertyCollector.listenForModifications(this, taskRef);
      return future;
   }

   @Override
   public ListenableFuture<Object> monitorTask(ManagedObjectReference taskRef) {
      return monitorTask(taskRef, null);
   }

   private void addTaskFuture(ManagedObjectReference taskRef, Future<Object> future,
         TaskProgressListener listener) {
      TaskInfo taskInfo = new TaskInfoImpl();
      // Sometime the result is a null value so we set the result to an arbitrary
      // value to be able to detect when the task has really finished.
      taskInfo.setResult(CACHE_NULL_VALUE);
      // Since we use the result to detect that the task has finished, we tag the
      // error field as well in order to know when to finalize the local cache
      // taskInfo;
      taskInfo.setError(CACHE_NULL_ERROR);

      // put overwrites, so monitoring the same task reference again replaces the earlier future
      // and cached TaskInfo.
      taskFutures.put(taskRef, ImmutablePair.of(future, taskInfo));
      // Without a listener, updateProgress ignores progress updates for this task.
      if (listener != null) {
         taskListeners.put(taskRef, listener);
      }
   }

   private void removeTaskFuture(ManagedObjectReference taskRef) {
      taskFutures.remove(taskRef);
      taskListeners.remove(taskRef);
   }

   @Override
   public BlockingFuture<ManagedObjectReference> createVcTaskFuture() {
      return new VcTaskFuture<ManagedObjectReference>();
   }

   @Override
   public void objectModified(ManagedObjectReference taskRef, String path, Object value,
         PropertyCollector.Change.Op op) {
      if (path == null) {
         return;
      }
      Pair<Future<Object>, TaskInfo> futureInfo = taskFutures.get(taskRef);
      // Updates for tasks that were never registered, or whose entry was already removed, are
      // ignored.
      if (futureInfo == null) {
         return;
      }
      TaskInfo taskInfo = futureInfo.getRight();

      // This switch builds the TaskInfo object based on the property value that has been
      // modified.
      switch (path) {
      case (TASK_STATE_PATH):
         taskInfo.setState((TaskInfo.State) value);
         break;
      case (TASK_RESULT_PATH):
         taskInfo.setResult(value);
         break;
      case (TASK_ERROR_PATH):
         taskInfo.setError((Exception) value);
         break;
      // Progress has no effect on completion, so it returns before the state check.
      case (TASK_PROGRESS_PATH):
         updateProgress(taskRef, value);
         return;
      default:
         return;
      }

      // Updates may arrive in any order. Example: state success arrives while result still holds
      // CACHE_NULL_VALUE, so nothing completes; a later result update of null stores null, which
      // differs from the marker, and the success branch then completes the future with null.
      TaskInfo.State state = taskInfo.getState();

      Future<Object> future = futureInfo.getLeft();
      // Checked only when assertions are enabled; setFutureResult and setFutureException treat any
      // future that is not a SettableFuture as a BlockingFuture.
      assert (future instanceof SettableFuture || future instanceof BlockingFuture) : "Invalid future type for task:"
            + taskRef;

      VcPropertyCollector vcPropertyCollector = vcPropertyCollectorManager
            .getOrCreateVcPropertyCollector(taskRef.getServerGuid());

      if (state == TaskInfo.State.success) {
         if (taskInfo.getResult() != CACHE_NULL_VALUE) {
            // Listeners see a final 100 even if the last reported progress was lower.
            updateProgress(taskRef, 100);
            setFutureResult(future, taskInfo.getResult());
            // Removing the entry and unsubscribing make any later update for this task return at
            // the lookup above.
            removeTaskFuture(taskRef);
            vcPropertyCollector.stopListeningForModifications(this, taskRef);
         }
      } else if (state == TaskInfo.State.error) {
         if (taskInfo.getError() != CACHE_NULL_ERROR) {
            setFutureException(future, taskInfo.getError());
            removeTaskFuture(taskRef);
            vcPropertyCollector.stopListeningForModifications(this, taskRef);
         }
      }
   }

   private void updateProgress(ManagedObjectReference taskRef, Object value) {
      TaskProgressListener listener = taskListeners.get(taskRef);

      // Progress values that are not Integer, including null, are dropped.
      if (listener != null && value instanceof Integer) {
         listener.progressUpdated(taskRef, (Integer) value);
      }
   }

   private void setFutureException(Future<Object> future, Exception error) {
      // The two future types each have their own setException, so the call is dispatched by
      // runtime type; a VcTaskFuture goes through its override, which also unsubscribes.
      if (future instanceof SettableFuture) {
         SettableFuture<Object> settableFuture = (SettableFuture<Object>) future;
         settableFuture.setException(error);
      } else {
         BlockingFuture<Object> blockingFuture = (BlockingFuture<Object>) future;
         blockingFuture.setException(error);
      }
   }

   private void setFutureResult(Future<Object> future, Object result) {
      // For a VcTaskFuture, taskRef is already set, so its set completes the future instead of
      // treating the result as a new task reference.
      if (future instanceof SettableFuture) {
         SettableFuture<Object> settableFuture = (SettableFuture<Object>) future;
         settableFuture.set(result);
      } else {
         BlockingFuture<Object> blockingFuture = (BlockingFuture<Object>) future;
         blockingFuture.set(result);
      }
   }

   @Override
   public void afterPropertiesSet() throws Exception {
      // Runs once after Spring injection and declares to the manager the four Task paths that
      // objectModified handles.
      vcPropertyCollectorManager.registerProperties(Task.class,
            TASK_STATE_PATH,
            TASK_RESULT_PATH,
            TASK_ERROR_PATH,
            TASK_PROGRESS_PATH);
   }
}
