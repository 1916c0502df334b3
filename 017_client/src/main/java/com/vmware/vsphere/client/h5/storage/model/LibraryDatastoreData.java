/*
 * Binds a datastore's name, status, icon, type, capacity, free space and accessibility from a
 * Datastore query. It exposes status as a string and sizes as formatted storage strings.
 */
package com.vmware.vsphere.client.h5.storage.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vise.util.FormatUtil;

/**
 * Base datastore data source
 */
@QueryBinding("Datastore")
public class LibraryDatastoreData extends IdentifiableQueryBinding {
   @Property("Datastore/name")
   public String name;

   @Property("Datastore/overallStatus")
   protected ManagedEntity.Status overallStatus;

   @Property("Datastore/primaryIconId")
   public String icon;

   @Property("Datastore/summary/type")
   public String dsType; // datastore type

   @Property("Datastore/summary/capacity")
   protected long dsCapacity;

   @Property("Datastore/info/freeSpace")
   protected long dsFreeSpace;

   @Property("Datastore/summary/accessible")
   public boolean accessible;

   /**
    * Returns the enum constant's name, or null when the query gave no status.
    */
   public String getStatus() {
      if (overallStatus != null) {
         return overallStatus.name();
      }
      return null;
   }

   /**
    * Formats the raw capacity with the same FormatUtil arguments as the other storage models.
    */
   public String getCapacity() {
      return FormatUtil.getStorageFormatted(dsCapacity, 1, -1);
   }

   /**
    * Free space gets the same formatting as capacity, so the two read in the same units style.
    */
   public String getFreeSpace() {
      return FormatUtil.getStorageFormatted(dsFreeSpace, 1, -1);
   }
}
