/*
 * Holds named string constants: four inventory tree spec ids, then object type names, then
 * lower-case property names. Because they are interface fields, they are implicitly public static
 * final, so code reads them as Constants.VM or, by implementing the interface, by the bare name.
 */
package com.vmware.vsphere.client.navigator.util;

public interface Constants {
   /**
    * These four tree ids all follow the same vsphere.core.<kind>InventorySpec pattern, so a new
    * tree id added here should keep that form.
    */
   public final String PHYSICAL_TREE_ID = "vsphere.core.physicalInventorySpec";
   public final String VIRTUAL_TREE_ID = "vsphere.core.virtualInventorySpec";
   public final String STORAGE_TREE_ID = "vsphere.core.storageInventorySpec";
   public final String NETWORKING_TREE_ID = "vsphere.core.networkingInventorySpec";

   // Managed Object Reference Types
   public final String VM = "VirtualMachine";
   public final String HOST = "HostSystem";
   public final String FOLDER = "Folder";
   public final String RP = "ResourcePool";
   public final String VAPP = "VirtualApp";
   public final String CLUSTER = "ClusterComputeResource";
   public final String COMPUTE = "ComputeResource";
   public final String DVPG = "DistributedVirtualPortgroup";
   public final String DATACENTER = "Datacenter";
   public final String DATASTORE = "Datastore";
   public final String STORAGE_POD = "StoragePod";
   public final String NETWORK = "Network";
   public final String OP_NETWORK = "OpaqueNetwork";
   public final String DVS = "DistributedVirtualSwitch";
   public final String VMW_DVS = "VmwareDistributedVirtualSwitch";
   /**
    * From here the values are property names, not type names, even though they sit under the type
    * heading above.
    */
   public final String DC_PROP = "dc";
   public final String PARENT = "parent";
   public final String RP_PROP = "resourcePool";
   public final String PARENT_TYPE = "parentType";
   public final String MODEL_KEY = "@modelKey";
   public final String HOST_PROPERTY = "host";
   public final String IS_STANDALONE = "isStandalone";
   public final String CLUSTER_PROPERTY = "cluster";
   public final String PARENT_FOLDER = "parentFolder";

}
