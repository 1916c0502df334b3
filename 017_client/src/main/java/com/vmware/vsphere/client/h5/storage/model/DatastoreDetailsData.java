/*
 * Maps Datastore query properties onto fields and derives display values from them.
 * getFormattedNfsServers joins the remote host list or falls back to the single remote host.
 * getFormattedType localizes the specific type through H5StorageUtil. getVmCount subtracts
 * templates from the total VM count, so both counters must be filled by the query before it is
 * called.
 */
package com.vmware.vsphere.client.h5.storage.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.storage.util.H5StorageUtil;

/**
 * Data source for Datastore details view.
 */
@Dto
@QueryBinding("Datastore")
public class DatastoreDetailsData extends IdentifiableQueryBinding {

   @Property("Datastore/specificType")
   private String specificType;

   /** Datastore type */
   @Property("Datastore/summary/type")
   public String dsType;

   @Property("Datastore/info/url")
   public String location;

   /**
    * Uses nfsServer only when nfsServers is null or empty, so a null result is possible. Otherwise
    * it joins entries with ", ", so {"a", "b"} gives "a, b".
    */
   public String getFormattedNfsServers() {
      if (nfsServers == null || nfsServers.length == 0) {
         return nfsServer;
      } else {
         StringBuilder sb = new StringBuilder(nfsServers[0]);
         for (int i=1; i<nfsServers.length; ++i) {
            sb.append(", ").append(nfsServers[i]);
         }
         return sb.toString();
      }
   }

   public String getFormattedType() {
      return H5StorageUtil.localizeDatastoreSpecificType(specificType);
   }

   /**
    * The VM count from the vm list length includes templates, so 10 VMs with 3 templates gives 7.
    */
   public int getVmCount() {
      return totalVmCount - vmTemplateCount;
   }

   @Property("Datastore/vm/length")
   private int totalVmCount;
   @Property("Datastore/vmTemplateCount")
   public int vmTemplateCount;

   @Property("Datastore/host/length")
   public int hostCount;

   @Property("Datastore/info/nas/remoteHostNames")
   private String[] nfsServers;

   @Property("Datastore/info/nas/remoteHost")
   public String nfsServer;

   @Property("Datastore/info/nas/remotePath")
   public String nfsFolder;

   @Property("Datastore/info/nas/type")
   private String nasType;

   @Property("Datastore/device")
   public String storageDevice;
}
