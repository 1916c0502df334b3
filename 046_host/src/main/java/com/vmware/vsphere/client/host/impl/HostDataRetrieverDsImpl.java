/*
 * Answers configuration questions about one host by querying the data service, starting from the
 * host reference given at construction. The public methods use two helpers. getHostMoProp reads a
 * host property that holds a managed object reference and resolves it to a managed object.
 * getHostRelatedProp follows a relationship from the host to a related object of a named type and
 * reads one property there. getEnvironmentBrowser and getServiceConsoleReservationInfo query
 * directly instead. Every public method catches any exception, including failed casts and empty
 * query results, and rethrows it as HostDataRetrieverException with the original as cause.
 */
package com.vmware.vsphere.client.host.impl;

import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.host.BootDeviceSystem;
import com.vmware.vim.binding.vim.host.CpuSchedulerSystem;
import com.vmware.vim.binding.vim.host.DateTimeSystem;
import com.vmware.vim.binding.vim.host.DnsConfig;
import com.vmware.vim.binding.vim.host.FileSystemMountInfo;
import com.vmware.vim.binding.vim.host.ImageConfigManager;
import com.vmware.vim.binding.vim.host.MemoryManagerSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.host.HostDataRetriever;
import com.vmware.vsphere.client.host.HostDataRetrieverException;

class HostDataRetrieverDsImpl implements HostDataRetriever {

   /**
    * Host that every query starts from; set once in the constructor.
    */
   private ManagedObjectReference host;
   private DataService dataService;

   public HostDataRetrieverDsImpl(DataService dataService,
         ManagedObjectReference host) {
      this.host = host;
      this.dataService = dataService;
   }

   @Override
   public DnsConfig getDnsConfig() throws HostDataRetrieverException {
      try {
         return getHostRelatedProp("configManager.networkSystem",
               "NetworkSystem", "dnsConfig");
      } catch (Exception e) {
         // initCause returns Throwable, so the cast back to HostDataRetrieverException is needed
         // to throw it with the declared type.
         throw (HostDataRetrieverException) new HostDataRetrieverException().initCause(e);
      }
   }

   @Override
   public EnvironmentBrowser getEnvironmentBrowser()
         throws HostDataRetrieverException {
      try {
         // Follows the host's parent relationship to its ComputeResource and reads
         // environmentBrowser on that object rather than on the host.
         PropertyValue[] props = QueryUtil
               .getPropertiesForRelatedObjects(
                     dataService,
                     host,
                     "parent",
                     "ComputeResource",
                     new String[] { "environmentBrowser" });

         // Only the first related object is used; an empty result throws
         // ArrayIndexOutOfBoundsException, which the catch below wraps.
         ManagedObjectReference ebMor = (ManagedObjectReference) props[0].value;

         return (EnvironmentBrowser) ManagedObjectUtil.getManagedObject(ebMor);
      } catch (Exception e) {
         throw (HostDataRetrieverException) new HostDataRetrieverException().initCause(e);
      }
   }

   @Override
   public CpuSchedulerSystem.HyperThreadScheduleInfo getHyperThreadScheduleInfo()
         throws HostDataRetrieverException {
      try {
         return getHostRelatedProp("configManager.cpuScheduler",
               "CpuSchedulerSystem", "hyperthreadInfo");
      } catch (Exception e) {
         throw (HostDataRetrieverException) new HostDataRetrieverException().initCause(e);
      }
   }

   @Override
   public DateTimeSystem getDateTimeSystem() throws HostDataRetrieverException {
      try {
         return getHostMoProp("configManager.dateTimeSystem");
      } catch (Exception e) {
         throw (HostDataRetrieverException) new HostDataRetrieverException().initCause(e);
      }
   }

   @Override
   public ImageConfigManager getImageConfigManager()
         throws HostDataRetrieverException {
      try {
         return getHostMoProp("configManager.imageConfigManager");
      } catch (Exception e) {
         throw (HostDataRetrieverException) new HostDataRetrieverException().initCause(e);
      }
   }

   @Override
   public FileSystemMountInfo[] getFileSystemMountInfo()
         throws HostDataRetrieverException {
      try {
         return getHostRelatedProp("configManager.storageSystem",
               "StorageSystem", "fileSystemVolumeInfo.mountInfo");
      } catch (Exception e) {
         throw (HostDataRetrieverException) new HostDataRetrieverException().initCause(e);
      }
   }

   @Override
   public BootDeviceSystem getBootDeviceSystem()
         throws HostDataRetrieverException {
      try {
         return getHostMoProp("configManager.bootDeviceSystem");
      } catch (Exception e) {
         throw (HostDataRetrieverException) new HostDataRetrieverException().initCause(e);
      }
   }

   /**
    * Reads a host property path whose value is a managed object reference, e.g.
    * configManager.dateTimeSystem, and resolves it to a managed object. Type is inferred from the
    * caller's return type, so a mismatch shows up as a ClassCastException inside the caller's try
    * block.
    */
   private <Type> Type getHostMoProp(String propertyName)
         throws Exception {
      ManagedObjectReference propMor = (ManagedObjectReference) QueryUtil
            .getProperty(dataService, host, propertyName);
      return (Type) ManagedObjectUtil.getManagedObject(propMor);
   }

   /**
    * relationship is a host property path pointing at another object, targetType is that object's
    * type name, and propName is the property read on it, e.g. configManager.storageSystem,
    * StorageSystem, fileSystemVolumeInfo.mountInfo. Returns the raw value of the first result
    * without conversion; an empty result throws and the caller wraps it.
    */
   private <Type> Type getHostRelatedProp(String relationship,
         String targetType, String propName) throws Exception {
      PropertyValue[] props = QueryUtil.getPropertiesForRelatedObjects(
            dataService, host, relationship, targetType,
            new String[] { propName });
      return (Type) props[0].value;
   }

   @Override
   public MemoryManagerSystem.ServiceConsoleReservationInfo getServiceConsoleReservationInfo() throws HostDataRetrieverException {
	   try {
		   // Read straight from the host's config, not through a related manager object.
		   MemoryManagerSystem.ServiceConsoleReservationInfo consoleInfo = (MemoryManagerSystem.ServiceConsoleReservationInfo)
			   QueryUtil.getProperty(dataService, host, "config.consoleReservation");
		   return consoleInfo;
	   } catch (Exception e) {
		   throw (HostDataRetrieverException) new HostDataRetrieverException().initCause(e);
	   }
   }
}
