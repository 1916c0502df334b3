package com.vmware.vsphere.client.h5.storage.data.host;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.host.CacheConfigurationManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

public class HostSwapToSsdData {

   public boolean hasAdvancedConfigPrivilege;

   public DatastoreItem[] ssdDatastores;

   public static class DatastoreItem {

      public ManagedObjectReference dsRef;

      public String formattedName;

      public long capacity;

      public long freeSpace;

      public Long hostCacheSpaceInMb;

      public boolean canBeUsedForCache;

      /**
       * Creates instance of datastore item
       * 
       * @param dsRef
       *           datastore reference
       * @param dsName
       *           datastore name
       * @param capacity
       *           datastore capacity
       * @param freeSpace
       *           datastore free space
       * @param accessible
       *           is datastore accessible
       * @param host
       *           mount info of the datastore on the host
       * @param cacheManagerInfo
       *           cache configuration info of the datastore
       * @return the created instance
       */
      public static DatastoreItem newInstance(ManagedObjectReference dsRef, String dsName,
            long capacity, long freeSpace, boolean accessible, Datastore.HostMount host,
            CacheConfigurationManager.CacheConfigurationInfo cacheManagerInfo) {
         DatastoreItem item = new DatastoreItem();
         item.dsRef = dsRef;
         item.formattedName = dsName;
         // Starts as usable. An inaccessible datastore or an unmounted one turns this off.
         item.canBeUsedForCache = true;
         if (!accessible) {
            item.formattedName =
                  ModulesApiUtil.getString("datastore.inaccessible", item.formattedName);
            item.canBeUsedForCache = false;
         }
         // This check runs after the accessibility check, so an inaccessible and unmounted
         // datastore gets both labels, with the unmounted label wrapping the inaccessible one.
         if (!isDatastoreMounted(host)) {
            item.formattedName =
                  ModulesApiUtil.getString("datastore.unmounted", item.formattedName);
            item.canBeUsedForCache = false;
         }
         item.freeSpace = freeSpace;
         item.capacity = capacity;
         // Without cache info, hostCacheSpaceInMb stays null.
         if (cacheManagerInfo != null) {
            item.hostCacheSpaceInMb = cacheManagerInfo.swapSize;
         }

         return item;
      }

      /**
       * Missing host or mount info counts as unmounted. A null mounted flag counts as mounted;
       * only an explicit false does not.
       */
      private static boolean isDatastoreMounted(Datastore.HostMount host) {
         return host != null
               && host.mountInfo != null
               && (host.mountInfo.mounted == null || Boolean.TRUE
                     .equals(host.mountInfo.mounted));
      }
   }

}
