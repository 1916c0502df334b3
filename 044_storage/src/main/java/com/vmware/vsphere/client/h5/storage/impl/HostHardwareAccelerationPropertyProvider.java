/*
 * Summarizes, for one datastore, whether hardware acceleration (vStorage) is supported by the
 * hosts that mount it. It fetches HardwareAccelerationData through the query binding service. For
 * each host mount it finds that host's mount data by provider reference, then the file system
 * mount with the same path. The vStorage string becomes an enum, and hosts reporting support are
 * counted. The count then picks the summary: supported on all, some or no hosts, alongside a
 * per-host item list.
 */
package com.vmware.vsphere.client.h5.storage.impl;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.host.FileSystemMountInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vsphere.client.h5.storage.data.datastore.HardwareAccelerationData;
import com.vmware.vsphere.client.h5.storage.data.datastore.HardwareAccelerationItem;
import com.vmware.vsphere.client.h5.storage.data.datastore.HostFileSystemMountsData;
import com.vmware.vsphere.client.h5.storage.data.datastore.HostHardwareAccelerationItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HostHardwareAccelerationPropertyProvider implements PropertyProviderBean {

   private static final Log _logger = LogFactory.getLog(HostHardwareAccelerationPropertyProvider.class);

   private final QueryBindingService _queryBindingService;

   public HostHardwareAccelerationPropertyProvider(QueryBindingServiceFactory queryBindingServiceFactory) {
      // The binding service is obtained once here and reused for every fetch.
      _queryBindingService = queryBindingServiceFactory.getQueryBindingService();
   }

   @ModelMetadata(type = "Datastore",
                  propertyNamespace = "storage",
                  property = "hostHardwareAccelerationForDatastore")
   public HardwareAccelerationItem getHostHardwareAccelerationForDatastore(ManagedObjectReference datastoreRef) {
      HardwareAccelerationData dataserviceResponse = (HardwareAccelerationData) _queryBindingService
            .prepare(HardwareAccelerationData.class)
            .fetch(datastoreRef);

      HardwareAccelerationItem result = new HardwareAccelerationItem();
      // Stays the summary when data is missing, so a datastore without host mounts returns this
      // default with an empty host list.
      result.summary = HardwareAccelerationItem.HardwareAccelerationSummary.SUPPORTED_ON_ALL_HOSTS;

      if ((dataserviceResponse == null) || (dataserviceResponse.hostMounts == null)
            || (dataserviceResponse.hostMounts.length == 0)
            || (dataserviceResponse.hostFileSystemMounts == null)) {
         result.hostHardwareAccelerationItems = new HostHardwareAccelerationItem[0];
         return result;
      }

      List<HostHardwareAccelerationItem> hostItems = new ArrayList<>();
      int hostSupportingHardwareAccelerationCount = 0;

      // Hosts skipped below appear neither in the list nor in the count, so the summary reflects
      // only hosts that were matched.
      for (Datastore.HostMount hostMount : dataserviceResponse.hostMounts) {
         HostFileSystemMountsData hostFileSystemMounts = findHostData(hostMount.key,
               dataserviceResponse.hostFileSystemMounts);

         if ((hostFileSystemMounts == null) || (hostFileSystemMounts.fileSystemMountInfos == null)) {
            _logger.warn("Failed find hostMountInfo for host");
            continue;
         }

         // A host counts only if one of its own mounts has exactly the datastore's mount path.
         FileSystemMountInfo fileSystemMountInfo = findFileSystemInfo(hostMount.mountInfo.path,
               hostFileSystemMounts);
         if (fileSystemMountInfo == null) {
            _logger.warn(String.format("Host '%s' does not see mount point '%s'",
                  hostMount.key.getValue(),
                  hostMount.mountInfo.path));
            continue;
         }

         HostHardwareAccelerationItem currentHostItem = new HostHardwareAccelerationItem();
         currentHostItem.hardwareAccelerationSupport = getvStorageSupportStatus(fileSystemMountInfo);
         if (currentHostItem.hardwareAccelerationSupport == FileSystemMountInfo.VStorageSupportStatus.vStorageSupported) {
            hostSupportingHardwareAccelerationCount++;
         }
         currentHostItem.hostName = hostFileSystemMounts.name;
         currentHostItem.hostRef = hostMount.key;

         hostItems.add(currentHostItem);
      }

      // Example: three matched hosts, two supported gives SOME; zero supported gives NONE; three
      // of three keeps ALL. If every host was skipped, the count is zero and the result is NONE.
      if (hostSupportingHardwareAccelerationCount == 0) {
         result.summary = HardwareAccelerationItem.HardwareAccelerationSummary.NOT_SUPPORTED_ON_ANY_HOST;
      } else if (hostSupportingHardwareAccelerationCount < hostItems.size()) {
         result.summary = HardwareAccelerationItem.HardwareAccelerationSummary.SUPPORTED_ON_SOME_HOSTS;
      }

      result.hostHardwareAccelerationItems = hostItems.toArray(new HostHardwareAccelerationItem[hostItems.size()]);

      return result;
   }

   /**
    * A null or empty string counts as unsupported; any other value must exactly match an enum
    * constant name, or valueOf throws IllegalArgumentException.
    */
   private FileSystemMountInfo.VStorageSupportStatus getvStorageSupportStatus(FileSystemMountInfo fileSystemMountInfo) {
      if (StringUtils.isEmpty(fileSystemMountInfo.vStorageSupport)) {
         return FileSystemMountInfo.VStorageSupportStatus.vStorageUnsupported;
      } else {
         return FileSystemMountInfo.VStorageSupportStatus
               .valueOf(fileSystemMountInfo.vStorageSupport);
      }
   }

   /**
    * Returns the first mount with an equal path, or logs an error and returns null, after which
    * the caller also logs a warning.
    */
   private FileSystemMountInfo findFileSystemInfo(String path, HostFileSystemMountsData currentData) {
      for (FileSystemMountInfo fileSystemMountInfo : currentData.fileSystemMountInfos) {
         // If this check is successful then the host has access to the specific mount.
         if (fileSystemMountInfo.mountInfo.path.equals(path)) {
            return fileSystemMountInfo;
         }
      }
      _logger.error("Failed find fileSystemMountInfo for host");
      return null;
   }

   /**
    * Linear match on provider reference equality; returns null when no host data matches.
    */
   private HostFileSystemMountsData findHostData(ManagedObjectReference key,
         HostFileSystemMountsData[] hostsData) {
      for (HostFileSystemMountsData currentData : hostsData) {
         if (currentData.provider.equals(key)) {
            return currentData;
         }
      }

      return null;
   }
}
