// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.ovf;

import java.io.Serializable;
import java.util.List;

import com.vmware.vapi.bindings.Structure;

/** Where the disks of a deployment are stored. */
public class DatastoreMappingParams implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private String targetDatastore;
   private String targetProfile;
   private String targetProvisioningType;
   private List<DatastoreDiskGroup> diskGroups;
   private List<DatastoreTarget> availableDatastores;
   private List<String> availableDiskProvisioningTypes;

   public String getTargetDatastore() {
      return targetDatastore;
   }

   public void setTargetDatastore(String targetDatastore) {
      this.targetDatastore = targetDatastore;
   }

   public String getTargetProfile() {
      return targetProfile;
   }

   public void setTargetProfile(String targetProfile) {
      this.targetProfile = targetProfile;
   }

   public String getTargetProvisioningType() {
      return targetProvisioningType;
   }

   public void setTargetProvisioningType(String targetProvisioningType) {
      this.targetProvisioningType = targetProvisioningType;
   }

   public List<DatastoreDiskGroup> getDiskGroups() {
      return diskGroups;
   }

   public void setDiskGroups(List<DatastoreDiskGroup> diskGroups) {
      this.diskGroups = diskGroups;
   }

   public List<DatastoreTarget> getAvailableDatastores() {
      return availableDatastores;
   }

   public void setAvailableDatastores(List<DatastoreTarget> availableDatastores) {
      this.availableDatastores = availableDatastores;
   }

   public List<String> getAvailableDiskProvisioningTypes() {
      return availableDiskProvisioningTypes;
   }

   public void setAvailableDiskProvisioningTypes(List<String> availableDiskProvisioningTypes) {
      this.availableDiskProvisioningTypes = availableDiskProvisioningTypes;
   }
}
