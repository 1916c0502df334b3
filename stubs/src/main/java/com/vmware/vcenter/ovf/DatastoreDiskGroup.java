// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.ovf;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

/** A group of disks that go to the same datastore. */
public class DatastoreDiskGroup implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   /**
    * Groups with the same values are not equal in this stub, which compares by identity, unlike
    * generated vAPI structures, which compare their fields.
    */
   private String id;
   private String name;
   private String description;
   private String targetDatastore;
   private String targetProfile;
   private String targetProvisioningType;

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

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
}
