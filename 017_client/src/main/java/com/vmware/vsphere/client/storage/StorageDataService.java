/*
 * Declares the host-level lookups used by the storage client code. Each method takes a host
 * managed object reference and returns one vSphere binding object or info record for that host:
 * its storage, datastore, cache, diagnostic or firewall system, its device and multipath state,
 * its mount table, or its network and firewall info. Every method declares throws Exception, so
 * callers must handle a failed retrieval.
 */
package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.vim.host.CacheConfigurationManager;
import com.vmware.vim.binding.vim.host.DatastoreSystem;
import com.vmware.vim.binding.vim.host.DiagnosticSystem;
import com.vmware.vim.binding.vim.host.FileSystemMountInfo;
import com.vmware.vim.binding.vim.host.FirewallInfo;
import com.vmware.vim.binding.vim.host.FirewallSystem;
import com.vmware.vim.binding.vim.host.HostBusAdapter;
import com.vmware.vim.binding.vim.host.MultipathStateInfo;
import com.vmware.vim.binding.vim.host.NetworkInfo;
import com.vmware.vim.binding.vim.host.StorageDeviceInfo;
import com.vmware.vim.binding.vim.host.StorageSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface StorageDataService {
   public StorageSystem getHostStorageSystem(ManagedObjectReference hostRef) throws Exception;

   public StorageDeviceInfo getHostStorageDeviceInfo(ManagedObjectReference hostRef) throws Exception;

   public MultipathStateInfo getHostMultipathStateInfo(ManagedObjectReference hostRef) throws Exception;

   /**
    * Returns device info and multipath state together in one holder, whose two fields are both
    * marked required.
    */
   public StorageDeviceAndMultipathStateInfoData getStorageDeviceAndMultipathStateInfoData(ManagedObjectReference hostRef) throws Exception;

   public FileSystemMountInfo[] getHostMountInfo(ManagedObjectReference hostRef) throws Exception;

   /**
    * Takes a StorageDeviceInfo as well as the host and key, so a caller that already holds that
    * info can pass it in for the adapter lookup.
    */
   public HostBusAdapter getHostBusAdapterByKey(ManagedObjectReference hostRef, String adapterKey, StorageDeviceInfo storageInfo) throws Exception;

   public DatastoreSystem getHostDatastoreSystem(ManagedObjectReference hostRef) throws Exception;

   public CacheConfigurationManager getHostCacheConfigurationManager(ManagedObjectReference hostRef) throws Exception;

   public DiagnosticSystem getHostDiagnosticSystem(ManagedObjectReference hostRef) throws Exception;

   public NetworkInfo getHostNetworkInfo(ManagedObjectReference hostRef) throws Exception;

   public FirewallSystem getHostFirewallSystem(ManagedObjectReference hostRef) throws Exception;

   public FirewallInfo getHostFirewallInfo(ManagedObjectReference hostRef) throws Exception;

   /**
    * Holder for the pair returned by getStorageDeviceAndMultipathStateInfoData. Its public fields
    * are set directly, since it has no constructor logic.
    */
   public static class StorageDeviceAndMultipathStateInfoData {
      /* Required */ public StorageDeviceInfo storageDeviceInfo;
      /* Required */ public MultipathStateInfo multipathStateInfo;
   }
}
