/*
 * Storage pod entry that adds the pod's drsEnabled flag to the shared item fields.
 */
package com.vmware.vsphere.client.vm.model.provisioning;

public class StorageLocatorStoragePodItem extends StorageLocatorBaseItem {
   public boolean drsEnabled;
}
