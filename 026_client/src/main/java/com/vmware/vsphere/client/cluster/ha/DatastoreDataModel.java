/*
 * Maps Datastore properties fetched through the data query layer onto public fields: the summary
 * type, the host mounts, the name and the parent pod reference. Following the parentPod
 * relationship, it also reads the pod's name. Two public constants hold the vsan and vsanD type
 * strings.
 */
package com.vmware.vsphere.client.cluster.ha;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.commands.DataModel;
import com.vmware.vise.data.query.commands.Property;
import com.vmware.vise.data.query.commands.Relationship;
import com.vmware.vise.data.query.type;

@type("Datastore")
public class DatastoreDataModel extends DataModel {
   private static final String     DATASTORE_TYPE_PROP   = "summary.type";

   public static final String      VSAN_DATASTORE_TYPE   = "vsan";
   public static final String      VSAND_DATASTORE_TYPE  = "vsanD";

   @Property(name=DATASTORE_TYPE_PROP)
   public String type;

   @Property(name="host")
   public Datastore.HostMount[] hostMounts;

   @Property(name="name")
   public String name;

   /**
    * The datastore cluster the datastore is in, null when it is in none.
    */
   @Property(name="parentPod")
   public ManagedObjectReference dsClusterRef;

   @Relationship(name="parentPod")
   @Property(name="name")
   public String dsClusterName;
}
