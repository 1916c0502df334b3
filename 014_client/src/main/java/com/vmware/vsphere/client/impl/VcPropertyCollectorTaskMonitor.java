/*
 * Turns vCenter tasks into futures that are completed from property-collector change
 * notifications. A caller either passes a known task reference to monitorTask, or takes a
 * VcTaskFuture from createVcTaskFuture, whose first set() receives the task reference from the
 * call that started the task. On both paths the future is stored in taskFutures with a placeholder
 * TaskInfo, and listening for that task begins. objectModified copies state, result and error
 * updates into the TaskInfo, then completes and removes the future once the state is success or
 * error and the matching value has arrived. afterPropertiesSet registers the three watched Task
 * paths with the collector at bean initialization.
 */
package com.vmware.vsphere.client.impl;

import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vsphere.client.SolutionUser;
import com.vmware.vsphere.client.VcTaskMonitor;
import com.vmware.vsphere.client.VimServiceAdapter;
import com.vmware.vsphere.client.VimServiceAdapterFactory;
import com.vmware.vsphere.client.propertycollector.ModifyListener;
import com.vmware.vsphere.client.propertycollector.VcPropertyCollector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Monitors VC tasks using PropertyCollector modifies and caches the
 * future per task in a wait map. When a change notify arrives for the task, it
 * notifies the future and removes it from the wait map.
 * 
 */
public class VcPropertyCollectorTaskMonitor implements VcTaskMonitor,
ModifyListener, InitializingBean {

   private static final Logger logger = LoggerFactory
         .getLogger(VcPropertyCollectorTaskMonitor.class);

   /**
    * Identity used to log in when cancel has to cancel the task on the server.
    */
   @Autowired
   private SolutionUser solutionUser;

   @Autowired
   private VimServiceAdapterFactory vimServiceAdapterFactory;

   @Autowired
   private VcPropertyCollector vcPropertyCollector;

   /*
    * Future for a call that returns a task reference. The first set() receives
    * the task reference; the final completion is then driven by the task's
    * property updates.
    */
   private class VcTaskFuture<T> extends BlockingFuture<T> {

      /**
       * Null until the first set(ret) accepts a task reference; volatile so a value written by set
       * is visible to cancel and to later set calls made on other threads.
       */
      private volatile ManagedObjectReference taskRef = null;

      @Override
      public void set(T ret) {
         // A second set(ret) comes from objectModified with the task's result, so it completes the
         // future and stops listening for this task.
         if (taskRef != null) {
            super.set(ret);
            // We already have the taskRef, meaning that we are done
            vcPropertyCollector.stopListeningForModifications(
                  VcPropertyCollectorTaskMonitor.this, taskRef);
            return;
         }

         // First call will return the taskRef
         if (!(ret instanceof ManagedObjectReference)) {
            setException(new RuntimeException("call did not return a task"));
            return;
         }

         final ManagedObjectReference moRef = (ManagedObjectReference) ret;
         // Resolves the reference's type name through the VMODL type map and rejects any managed
         // object that is not a Task, failing the future instead of leaving it waiting.
         if (!Task.class.equals(VmodlContext.getContext().getVmodlTypeMap()
               .getVmodlType(moRef.getType()).getTypeClass())) {
            setException(new RuntimeException("call did not return a task"));
            return;
         }

         this.taskRef = moRef;

         // Registered before listening starts, so an update that arrives right after
         // listenForModifications already finds this future; objectModified ignores tasks that
         // have no entry.
         addTaskFuture(this.taskRef, (BlockingFuture) this);

         vcPropertyCollector.listenForModifications(
               VcPropertyCollectorTaskMonitor.this, this.taskRef);
      }

      @Override
      public void set() {
         // The no-argument completion is valid only after a task reference was received; before
         // that, it turns into a failure.
         if (this.taskRef == null) {
            setException(new RuntimeException(
                  "call did not return a task"));
            return;
         }
         super.set();
         vcPropertyCollector.stopListeningForModifications(
               VcPropertyCollectorTaskMonitor.this, taskRef);
      }

      @Override
      public void setException(Exception fault) {
         // Only a future that already received a task reference has a subscription to drop.
         if (this.taskRef != null) {
            vcPropertyCollector.stopListeningForModifications(
                  VcPropertyCollectorTaskMonitor.this, taskRef);
         }
         super.setException(fault);
      }

      @Override
      public boolean cancel(boolean mayInterruptIfRunning) {
         // No task has been started yet, so there is nothing to cancel on the server.
         if (this.taskRef == null) {
            return super.cancel(mayInterruptIfRunning);
         }
         VimServiceAdapter vimServiceAdapter = null;
         try {
            // Opens an authenticated session just for this cancel; the finally block disposes it
            // whether or not the cancel succeeds.
            vimServiceAdapter = vimServiceAdapterFactory
                  .createAuthenticated(solutionUser);
            Task task = vimServiceAdapter.getVimAccessor().getTask(
                  this.taskRef);

            // cancel underlying vc task
            try {
               // A failure to cancel on the server is logged and does not prevent the local cancel
               // below.
               task.cancel();
            } catch (Exception e) {
               logger.error("failed to cancel task: {}",
                     this.taskRef, e);
            }
         } catch (InvalidLogin e) {
            e.printStackTrace();
         } finally {
            if (vimServiceAdapter != null) {
               vimServiceAdapter.dispose();
               vimServiceAdapter = null;
            }
         }

         // The future is cancelled locally even when cancelling on the server failed.
         return super.cancel(mayInterruptIfRunning);
      }

   }

   // Futures waiting for completion of a specific task.
   private final Map<ManagedObjectReference, Pair<BlockingFuture<Object>, TaskInfo>> taskFutures =
         new ConcurrentHashMap<ManagedObjectReference, Pair<BlockingFuture<Object>, TaskInfo>>();

   /**
    * Task property paths registered in afterPropertiesSet and matched in objectModified.
    */
   private static final String TASK_STATE_PATH = "info.state";
   private static final String TASK_RESULT_PATH = "info.result";
   private static final String TASK_ERROR_PATH = "info.error";
   /**
    * Sentinels distinct from any real value: they mark a result or error not yet received, so a
    * task whose real result is null can still complete.
    */
   private static final Object CACHE_NULL_VALUE = new Object();
   private static final Exception CACHE_NULL_ERROR = new Exception();

   @Override
   public Future<Object> monitorTask(
         final ManagedObjectReference taskRef) {

      // A plain BlockingFuture does not stop listening by itself, unlike VcTaskFuture;
      // objectModified does that when it completes the future.
      final BlockingFuture<Object> future = new BlockingFuture<Object>();
      // Stored before listening starts, so the first notification already finds the future.
      addTaskFuture(taskRef, future);
      vcPropertyCollector.listenForModifications(this,
            taskRef);
      return future;
   }

   private void addTaskFuture(ManagedObjectReference taskRef,
         BlockingFuture<Object> future) {
      // Each registration gets a fresh TaskInfo holding both sentinels; a later call for the same
      // task reference replaces the earlier pair in the map.
      TaskInfo taskInfo = new TaskInfo();
      taskInfo.setResult(CACHE_NULL_VALUE);
      taskInfo.setError(CACHE_NULL_ERROR);
      this.taskFutures.put(taskRef, ImmutablePair.of(future, taskInfo));
   }

   @Override
   public BlockingFuture<ManagedObjectReference> createVcTaskFuture() {
      return new VcTaskFuture<ManagedObjectReference>();
   }

   @Override
   public void objectModified(final ManagedObjectReference taskRef,
         final String path, final Object value,
         final PropertyCollector.Change.Op op) {
      // Notifications without a path, for tasks with no waiting future, or for other properties
      // are ignored.
      if (path == null) {
         return;
      }

      Pair<BlockingFuture<Object>, TaskInfo> futureInfo = this.taskFutures
            .get(taskRef);
      if (futureInfo == null) {
         return;
      }

      TaskInfo taskInfo = (TaskInfo) futureInfo.getRight();
      switch (path) {
      case TASK_STATE_PATH:
         taskInfo.setState((TaskInfo.State) value);
         break;
      case TASK_RESULT_PATH:
         taskInfo.setResult(value);
         break;
      case TASK_ERROR_PATH:
         taskInfo.setError((Exception) value);
         break;
      default:
         return;
      }

      // Now when we got a change in one of the properties in TaskInfo object
      // We need to check its state and in case of success or error act
      // accordingly.
      TaskInfo.State state = taskInfo.getState();
      BlockingFuture<Object> future = futureInfo.getLeft();
      assert future != null;
      if (state == TaskInfo.State.success) {
         // Example: state success arrives before info.result, so the result still holds
         // CACHE_NULL_VALUE and the method returns. When info.result arrives, even with value
         // null, the state is success and the sentinel is gone, so the future completes with that
         // value.
         if (taskInfo.getResult() == CACHE_NULL_VALUE) {
            // result or error not set yet, wait further
            return;
         }

         // For a VcTaskFuture, this call takes its taskRef branch, which completes the future and
         // also stops listening.
         future.set(taskInfo.getResult());
         // With the entry removed, later notifications for this task are dropped by the map lookup
         // above.
         taskFutures.remove(taskRef);
         this.vcPropertyCollector.stopListeningForModifications(this,
               taskRef);
      } else if (state == TaskInfo.State.error) {
         if (taskInfo.getError() == CACHE_NULL_ERROR) {
            // result or error not set yet, wait further
            return;
         }

         // The task's fault object becomes the future's exception.
         future.setException(taskInfo.getError());
         taskFutures.remove(taskRef);
         this.vcPropertyCollector.stopListeningForModifications(this,
               taskRef);
      }
   }

   @Override
   public void afterPropertiesSet() throws Exception {
      // Registers the state, result and error paths of Task with the shared property collector, so
      // listenForModifications reports changes to them.
      this.vcPropertyCollector.registerProperties(Task.class,
            TASK_STATE_PATH, TASK_RESULT_PATH, TASK_ERROR_PATH);
   }
}
