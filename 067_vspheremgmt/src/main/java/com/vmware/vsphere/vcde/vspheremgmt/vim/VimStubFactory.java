/*
 * Wraps a single vmomi Client and hands out typed stubs for managed object references, with one
 * method per managed-object interface plus a generic createStub. Each method makes a new stub from
 * the same client on every call and keeps no state besides that client. None of the methods
 * compares the reference's type with the requested interface, so a reference of another kind still
 * yields a stub of the asked-for type.
 */
package com.vmware.vsphere.vcde.vspheremgmt.vim;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskHistoryCollector;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.alarm.Alarm;
import com.vmware.vim.binding.vim.host.DatastoreBrowser;
import com.vmware.vim.binding.vim.host.NetworkSystem;
import com.vmware.vim.binding.vim.view.ListView;
import com.vmware.vim.binding.vim.view.View;
import com.vmware.vim.binding.vim.vm.Snapshot;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.client.Client;

/**
 * Utility class to obtain vim managed object stubs from m-o-refs.
 */
public class VimStubFactory {
   /**
    * Every stub comes from this client, so all of them use its connection.
    */
   private final Client client;

   public VimStubFactory(Client client) {
      this.client = client;
   }

   /**
    * Generic form for interfaces without a dedicated getter; the class argument fixes both the
    * stub's interface and the return type.
    */
   public <T extends ManagedObject> T createStub(Class<T> type, ManagedObjectReference moRef) {
      return client.createStub(type, moRef);
   }

   /**
    * Returns the base View interface; getListView below gives the ListView subtype when the
    * reference names a list view.
    */
   public View getView(ManagedObjectReference viewRef) {
      View view = client.createStub
            (View.class, viewRef);
      return view;
   }

   public ListView getListView(ManagedObjectReference viewRef) {
      ListView view = client.createStub
            (ListView.class, viewRef);
      return view;
   }

   public Folder getFolder(final ManagedObjectReference folderRef) {
      Folder folder = client.createStub
            (Folder.class, folderRef);
      return folder;
   }

   public HostSystem getHostSystem(final ManagedObjectReference hostRef) {
      HostSystem host = client.createStub
            (HostSystem.class, hostRef);
      return host;
   }

   public VirtualMachine getVirtualMachine(final ManagedObjectReference virtualMachineMoRef) {
      VirtualMachine virtualMachine = client.createStub
            (VirtualMachine.class, virtualMachineMoRef);
      return virtualMachine;
   }


   public Alarm getAlarm(final ManagedObjectReference alarmMoref) {
      Alarm alarm = client.createStub
            (Alarm.class, alarmMoref);
      return alarm;
   }

   /**
    * The stub is typed as a vm.Snapshot, so the reference must name a snapshot rather than the
    * virtual machine that owns it.
    */
   public Snapshot getVirtualMachineSnapshot(final ManagedObjectReference snapshotMoRef) {
      Snapshot snapshot = client.createStub
            (Snapshot.class, snapshotMoRef);
      return snapshot;
   }

   public ClusterComputeResource getClusterComputeResource
         (final ManagedObjectReference clusterComputeResourceMoref) {
      ClusterComputeResource ccr = client.createStub
            (ClusterComputeResource.class, clusterComputeResourceMoref);
      return ccr;
   }

   public NetworkSystem getNetworkSystem(final ManagedObjectReference networkSystemMoref) {
      NetworkSystem networkSystem = client.createStub
            (NetworkSystem.class, networkSystemMoref);
      return networkSystem;
   }

   public Datacenter getDatacenter(final ManagedObjectReference datacenterMoref) {
      Datacenter dc = client.createStub
            (Datacenter.class, datacenterMoref);
      return dc;
   }

   public ResourcePool getResourcePool(final ManagedObjectReference resourcePoolMoref) {
      ResourcePool rp = client.createStub
            (ResourcePool.class, resourcePoolMoref);
      return rp;
   }

   public VirtualApp getVirtualApp(final ManagedObjectReference virtualAppMoref) {
      VirtualApp vApp = client.createStub
            (VirtualApp.class, virtualAppMoref);
      return vApp;
   }

   public EnvironmentBrowser getEnvironmentBrowser(final ManagedObjectReference environmentBrowserMoref) {
      EnvironmentBrowser environmentBrowser = client.createStub
            (EnvironmentBrowser.class, environmentBrowserMoref);
      return environmentBrowser;
   }

   /**
    * Returns only the ManagedEntity base interface, so just the operations common to all entities
    * are available; the typed getters give the full interface when the entity kind is known.
    */
   public ManagedEntity getManagedEntity(final ManagedObjectReference managedEntityMoref) {
      ManagedEntity managedEntity = client.createStub
            (ManagedEntity.class, managedEntityMoref);
      return managedEntity;
   }

   /**
    * Filter is the interface nested in PropertyCollector; the reference must name a filter, not
    * the collector that created it.
    */
   public PropertyCollector.Filter getPropertyFilter(final ManagedObjectReference filterMoref) {
      PropertyCollector.Filter filter = client.createStub
            (PropertyCollector.Filter.class, filterMoref);
      return filter;
   }

   public TaskHistoryCollector getTaskHistoryCollector(final ManagedObjectReference ehcMoref) {
      TaskHistoryCollector thc = client.createStub
            (TaskHistoryCollector.class, ehcMoref);
      return thc;
   }

   /**
    * This and getDatastore return the stub directly and behave the same as the getters above that
    * assign it to a local first.
    */
   public Task getTask(ManagedObjectReference taskMoref) {
      return client.createStub(Task.class, taskMoref);
   }

   public Datastore getDatastore(ManagedObjectReference dsMoref) {
      return client.createStub(Datastore.class, dsMoref);
   }

   /**
    * The stub uses the host package's DatastoreBrowser interface.
    */
   public DatastoreBrowser getDatastoreBrowser(ManagedObjectReference datastoreBrowserMoref) {
      DatastoreBrowser browser = client.createStub(DatastoreBrowser.class, datastoreBrowserMoref);
      return browser;
   }

}
