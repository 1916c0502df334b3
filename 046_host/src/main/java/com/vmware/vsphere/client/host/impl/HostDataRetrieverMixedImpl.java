/*
 * Reads configuration values for a single host by turning managed object references into live
 * managed objects through ManagedObjectUtil; only the parent lookup for the environment browser
 * goes through the data service. The host reference and data service are fixed at construction and
 * shared by every method. Each method starts from the host, reaches a subsystem of its config
 * manager or config, and reads one value. Any exception raised on the way is wrapped as the cause
 * of a new HostDataRetrieverException, so callers handle a single checked type.
 */
package com.vmware.vsphere.client.host.impl;

import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.BootDeviceSystem;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.CpuSchedulerSystem;
import com.vmware.vim.binding.vim.host.DateTimeSystem;
import com.vmware.vim.binding.vim.host.DnsConfig;
import com.vmware.vim.binding.vim.host.FileSystemMountInfo;
import com.vmware.vim.binding.vim.host.FileSystemVolumeInfo;
import com.vmware.vim.binding.vim.host.ImageConfigManager;
import com.vmware.vim.binding.vim.host.MemoryManagerSystem;
import com.vmware.vim.binding.vim.host.NetworkSystem;
import com.vmware.vim.binding.vim.host.StorageSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.host.HostDataRetriever;
import com.vmware.vsphere.client.host.HostDataRetrieverException;
import com.vmware.vsphere.client.host.util.Util;

class HostDataRetrieverMixedImpl implements HostDataRetriever {

   private ManagedObjectReference host;
   private DataService dataService;

   public HostDataRetrieverMixedImpl(
         DataService dataService,
         ManagedObjectReference host) {
      super();
      this.host = host;
      this.dataService = dataService;
   }

   /**
    * Walks host, then config manager, then network system, and returns the DNS config read from
    * that live object; if the network system does not resolve, the call on it throws and the
    * exception is wrapped.
    */
   @Override
   public DnsConfig getDnsConfig() throws HostDataRetrieverException {
      try {
         ConfigManager configMgr =
             Util.getHostConfigManager(host);
         NetworkSystem networkSystem =
            (NetworkSystem) ManagedObjectUtil.getManagedObject(
                  configMgr.networkSystem);
         return networkSystem.getDnsConfig();
      } catch (Exception e) {
         // initCause returns Throwable, so the result is cast back; the original exception stays
         // reachable as the cause.
         throw (HostDataRetrieverException) new HostDataRetrieverException()
         .initCause(e);
      }
   }

   @Override
   public EnvironmentBrowser getEnvironmentBrowser()
         throws HostDataRetrieverException {
      // The environment browser is taken from the compute resource that holds the host, so the
      // host's parent is read first and resolved as a ComputeResource before its browser reference
      // is resolved.
      try {
         // Get the ComputeResource containing this specific host
         ManagedObjectReference computeResourceRef =
               (ManagedObjectReference)QueryUtil.getProperty(dataService, host, "parent");
         ComputeResource cr =
               (ComputeResource)ManagedObjectUtil.getManagedObject(computeResourceRef);
         // Get the EnvironmentBrowser for that ComputeResource
         ManagedObjectReference environmentBrowserRef =
               cr.getEnvironmentBrowser();
         EnvironmentBrowser environmentBrowser =
               (EnvironmentBrowser)ManagedObjectUtil.getManagedObject(environmentBrowserRef);
         return environmentBrowser;
      } catch (Exception e) {
         throw (HostDataRetrieverException) new HostDataRetrieverException()
         .initCause(e);
      }
   }

   /**
    * Returns null instead of throwing when either the host or its CPU scheduler does not resolve;
    * any other failure is wrapped.
    */
   @Override
   public CpuSchedulerSystem.HyperThreadScheduleInfo getHyperThreadScheduleInfo()
         throws HostDataRetrieverException {
      try {
         HostSystem hostSystem =
            (HostSystem) ManagedObjectUtil.getManagedObject(host);
         if (hostSystem == null) {
            return null;
         }
         CpuSchedulerSystem cpuSheduler =
               (CpuSchedulerSystem) ManagedObjectUtil.getManagedObject(
                     hostSystem.getConfigManager().cpuScheduler);
         if (cpuSheduler == null) {
            return null;
         }
         return cpuSheduler.getHyperthreadInfo();
      } catch (Exception e) {
         throw (HostDataRetrieverException) new HostDataRetrieverException()
         .initCause(e);
      }
   }

   @Override
   public DateTimeSystem getDateTimeSystem() throws HostDataRetrieverException {
      try {
         // Unlike the hyperthread lookup, a host that does not resolve here is not checked, so the
         // call on it fails and comes back as a wrapped exception.
         HostSystem hs =  (HostSystem) ManagedObjectUtil.getManagedObject(host);
         ConfigManager manager = hs.getConfigManager();
         DateTimeSystem dtSystem = (DateTimeSystem) ManagedObjectUtil.getManagedObject(manager.dateTimeSystem);
         return dtSystem;
      } catch (Exception e) {
         throw (HostDataRetrieverException) new HostDataRetrieverException()
         .initCause(e);
      }
   }

   @Override
   public ImageConfigManager getImageConfigManager() throws HostDataRetrieverException {
      try {
         HostSystem hs =  (HostSystem) ManagedObjectUtil.getManagedObject(host);
         ManagedObjectReference imgConfigMgrRef = hs.getConfigManager().getImageConfigManager();
         // A host whose config manager has no image config manager reference gets null, so a null
         // reference is never resolved.
         if (imgConfigMgrRef == null) {
            return null;
         } else {
            return (ImageConfigManager) ManagedObjectUtil.getManagedObject(imgConfigMgrRef);
         }
      } catch (Exception e) {
         throw (HostDataRetrieverException) new HostDataRetrieverException()
         .initCause(e);
      }
   }

   @Override
   public FileSystemMountInfo[] getFileSystemMountInfo() throws HostDataRetrieverException {
      try {
         // Gets the config manager through Util rather than from a resolved HostSystem, as
         // getDnsConfig does.
         ConfigManager cfgManager = Util.getHostConfigManager(host);
         ManagedObjectReference storageSystemRef = cfgManager.getStorageSystem();
         StorageSystem storageSystem =
               (StorageSystem)ManagedObjectUtil.getManagedObject(storageSystemRef);
         FileSystemVolumeInfo fileSystemVolumeInfo = storageSystem.getFileSystemVolumeInfo();
         // Only the mount info array is returned; the rest of the volume info is dropped.
         return fileSystemVolumeInfo.mountInfo;
      } catch (Exception e) {
         throw (HostDataRetrieverException) new HostDataRetrieverException()
         .initCause(e);
      }
   }



   @Override
   public BootDeviceSystem getBootDeviceSystem()
         throws HostDataRetrieverException {
      try {

         ConfigManager configManager = Util.getHostConfigManager(host);
         // When there is no boot device system reference, null is returned instead of an error.
         if (configManager
               .bootDeviceSystem == null) {
            return null;
         }

         BootDeviceSystem bds = (BootDeviceSystem) ManagedObjectUtil.getManagedObject(
               configManager.bootDeviceSystem);
         return bds;
      } catch (Exception e) {
         throw (HostDataRetrieverException) new HostDataRetrieverException()
         .initCause(e);
      }
   }

   @Override
   public MemoryManagerSystem.ServiceConsoleReservationInfo getServiceConsoleReservationInfo()
         throws HostDataRetrieverException {
      try {
         HostSystem hs =  (HostSystem) ManagedObjectUtil.getManagedObject(host);
         // Reads the reservation from the host's config, not its config manager; if the config is
         // null, the call fails and comes back as a wrapped exception.
         MemoryManagerSystem.ServiceConsoleReservationInfo consoleInfo = hs.getConfig().getConsoleReservation();
         return consoleInfo;
      } catch (Exception e) {
         throw (HostDataRetrieverException) new HostDataRetrieverException()
         .initCause(e);
      }
   }

}
