package com.vmware.vsphere.vcde.vspheremgmt.session;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.vcde.common.services.AutoCloseableFutureAware;
import com.vmware.vcde.common.services.AutoCloseableFutureCallback;
import com.vmware.vcloud.activity.toolkit.simple.executor.ListenableFutureFactory;
import com.vmware.vcloud.vlsi.vim.VimServiceInstanceContentAccessor;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vsphere.vcde.vspheremgmt.util.FutureInvocationInterceptor;
import com.vmware.vsphere.vcde.vspheremgmt.vim.TaskProgressListener;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VcInventory;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VcInventoryImpl;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VcServiceStubFactory;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VcTaskMonitor;

import java.util.concurrent.Future;

/**
 * Contains the VMOMI stubs required to communicate with a VC and useful shared
 * resources.
 */
public class VcVimHandle implements AutoCloseableFutureAware {

   protected SvcConnection svcConnection;
   protected VcInventory inventory;
   private VcTaskMonitor vcTaskMonitor;
   private boolean closed = false;
   private AutoCloseableFutureCallback autoCloseableFutureCallback;

   /**
    * @param svcConnection
    * @param listenableFutureFactory
    */
   public VcVimHandle(SvcConnection svcConnection, ListenableFutureFactory listenableFutureFactory) {
      this.svcConnection = svcConnection;
      this.inventory = new VcInventoryImpl(this);
      this.vcTaskMonitor = null;
      this.autoCloseableFutureCallback = new AutoCloseableFutureCallback(this, listenableFutureFactory);
      // A PersistSvcConnection is shared by every handle borrowed for the same endpoint. Its
      // client is therefore not tied to this handle, so only dedicated connections register this
      // handle with the interceptor.
      if( !( svcConnection instanceof PersistSvcConnection ) ){
          FutureInvocationInterceptor.setClientInterceptor( getSvc().getClient(), this );
      }
   }

   /**
    * @param svcConnection
    * @param listenableFutureFactory
    * @param vcTaskMonitor
    */
   public VcVimHandle(SvcConnection svcConnection, ListenableFutureFactory listenableFutureFactory, VcTaskMonitor vcTaskMonitor) {
      // vcTaskMonitor may be null, because the factory autowires it as optional.
      this(svcConnection, listenableFutureFactory);
      this.vcTaskMonitor = vcTaskMonitor;
   }

   public SvcConnection getSvc() {
      return this.svcConnection;
   }

   public VimServiceInstanceContentAccessor getServiceStubFactory() {
      return getSvc().getServiceStubFactory();
   }

   public <T extends ManagedObject> T getManagedObject( Class<T> clazz, final ManagedObjectReference moRef) {
      return getServiceStubFactory().getClient().createStub( clazz , moRef);
   }

   public VcServiceStubFactory getVcStubFactory() {
      return getSvc().getVcStubFactory();
   }

   public VcInventory getInventory() {
      return this.inventory;
   }

   /**
    * Monitor the evolving progress of a VirtualCenter task, returning a
    * future which is signaled upon completion.
    * @param taskMoRef Task object reference
    * @return {@link ListenableFuture} that contains Task result
    */
   public <T> ListenableFuture<T> monitorTask(final ManagedObjectReference taskMoRef) {
      return monitorTask(taskMoRef, null);
   }

   /**
    * Monitor the evolving progress of a VirtualCenter task, returning a
    * future which is signaled upon completion.
    * @param taskMoRef Task object reference
    * @param progressListener {@link TaskProgressListener}
    * @return {@link ListenableFuture} that contains Task result
    */
   public <T> ListenableFuture<T> monitorTask(final ManagedObjectReference taskMoRef, TaskProgressListener progressListener) {
      // Without a VcTaskMonitor no task can be tracked, so the call fails fast rather than
      // returning a future that never completes.
      if (vcTaskMonitor == null) {
         throw new RuntimeException("No configured VcTaskMonitor");
      }
      // The server guid is required on the task reference before it is handed to the monitor.
      if (taskMoRef.getServerGuid() == null) {
         throw new RuntimeException("No server guid in task: " + taskMoRef);
      }
      return vcTaskMonitor.monitorTask(taskMoRef, progressListener);
   }

   /**
    * Create a VcTask BlockingFuture which can be used with manually coded task updaters, instead
    * of using VcTaskMonitor.monitorTask()
    */
   public BlockingFuture<ManagedObjectReference> createVcTaskFuture() {
      if (vcTaskMonitor == null) {
         throw new RuntimeException("No configured VcTaskMonitor");
      }
      return vcTaskMonitor.createVcTaskFuture();
   }


   /**
    * @return the vSphere server guid
    */
   public String getServerGuid() {
      // Requires an open connection; doClose sets it to null.
      return getSvc().getAboutinfo().getInstanceUuid();
   }

   /**
    * Close and clean up all the resources.
    */
   public void close() {
      // Handles the registered futures and sets the flag only. The connection stays open until
      // doClose.
      autoCloseableFutureCallback.close();
      closed = true;
   }

   /**
    * Disconnects the service connection and releases the inventory.
    */
   public void doClose() {
      // The null check makes repeated doClose calls harmless. On a borrowed handle this
      // disconnects the connection shared with every other handle.
      if (this.svcConnection != null) {
         this.svcConnection.disconnect();
         this.svcConnection = null;
      }
      this.inventory = null;
   }

   public boolean isClosed() {
      return closed;
   }

   public <T extends ManagedObject> T createStub(ManagedObjectReference moRef) {
      // The moRef's type name selects the binding class. T is unchecked, so a mismatch shows up as
      // a ClassCastException where the caller assigns the result.
      VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
      VmodlType vmodlType = typeMap.getVmodlType(moRef.getType());
      Class<T> clazz = (Class<T>) vmodlType.getTypeClass();

      return svcConnection.getStubFactory().createStub(clazz, moRef);
   }

   @Override
   public void registerFuture(Future<?> future) {
      // Futures registered here are handed to the callback that close() shuts down.
      autoCloseableFutureCallback.registerFuture(future);
   }
}
