package com.vmware.vise.plugin.manifest.model.object;

import java.util.Collections;
import java.util.Map;

/**
 * The inventory object types a plug-in can extend. Each has the managed object type name that
 * plugin.xml metadata uses, the short name of its extension points (as in
 * "vsphere.core.vm.monitorViews"), and metadata: the folder kinds of "Folder" carry their
 * "folderType".
 */
public enum ObjectType {
   VIRTUAL_MACHINE("VirtualMachine", "vm"),
   VIRTUAL_MACHINE_TEMPLATE("VirtualMachine", "vmtemplate"),
   HOST("HostSystem", "host"),
   CLUSTER("ClusterComputeResource", "cluster"),
   DATACENTER("Datacenter", "datacenter"),
   DATASTORE("Datastore", "datastore"),
   DATASTORE_CLUSTER("StoragePod", "dscluster"),
   NETWORK("Network", "network"),
   DISTRIBUTED_SWITCH("DistributedVirtualSwitch", "dvs"),
   DISTRIBUTED_PORTGROUP("DistributedVirtualPortgroup", "dvPortgroup"),
   RESOURCE_POOL("ResourcePool", "resourcePool"),
   VAPP("VirtualApp", "vApp"),
   VM_FOLDER("Folder", "folder", "VirtualMachineFolder"),
   HOST_FOLDER("Folder", "folder", "HostFolder"),
   DATASTORE_FOLDER("Folder", "folder", "DatastoreFolder"),
   NETWORK_FOLDER("Folder", "folder", "NetworkFolder"),
   DATACENTER_FOLDER("Folder", "folder", "DatacenterFolder");

   private final String vSphereName;
   private final String extensionName;
   private final Map<String, Object> metadata;

   private ObjectType(String vSphereName, String extensionName) {
      this.vSphereName = vSphereName;
      this.extensionName = extensionName;
      this.metadata = Collections.emptyMap();
   }

   private ObjectType(String vSphereName, String extensionName, String folderType) {
      this.vSphereName = vSphereName;
      this.extensionName = extensionName;
      this.metadata = Collections.singletonMap("folderType", folderType);
   }

   public String getVSphereName() {
      return vSphereName;
   }

   public String getExtensionName() {
      return extensionName;
   }

   public Map<String, Object> getMetadata() {
      return metadata;
   }
}
