// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.vm_template;

import java.io.Serializable;
import java.util.Map;

import com.vmware.vapi.bindings.Structure;

public class LibraryItemsTypes {

   /** The template a library item holds: the machine behind it and its guest system. */
   public static class Info implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      /**
       * This stub has no setters for these two fields, unlike the library's class, so they stay
       * null unless the object is built by deserialization.
       */
      private String vmTemplate;
      private String guestOsDescription;

      public String getVmTemplate() {
         return vmTemplate;
      }

      public String getGuestOsDescription() {
         return guestOsDescription;
      }
   }

   public static class CreateSpec implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String sourceVm;
      private String name;
      private String description;
      private String library;
      private CreatePlacementSpec placement;
      private CreateSpecVmHomeStorage vmHomeStorage;
      private CreateSpecDiskStorage diskStorage;
      private Map<String, CreateSpecDiskStorage> diskStorageOverrides;

      public String getSourceVm() {
         return sourceVm;
      }

      public void setSourceVm(String sourceVm) {
         this.sourceVm = sourceVm;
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

      public String getLibrary() {
         return library;
      }

      public void setLibrary(String library) {
         this.library = library;
      }

      public CreatePlacementSpec getPlacement() {
         return placement;
      }

      public void setPlacement(CreatePlacementSpec placement) {
         this.placement = placement;
      }

      public CreateSpecVmHomeStorage getVmHomeStorage() {
         return vmHomeStorage;
      }

      public void setVmHomeStorage(CreateSpecVmHomeStorage vmHomeStorage) {
         this.vmHomeStorage = vmHomeStorage;
      }

      public CreateSpecDiskStorage getDiskStorage() {
         return diskStorage;
      }

      public void setDiskStorage(CreateSpecDiskStorage diskStorage) {
         this.diskStorage = diskStorage;
      }

      public Map<String, CreateSpecDiskStorage> getDiskStorageOverrides() {
         return diskStorageOverrides;
      }

      public void setDiskStorageOverrides(Map<String, CreateSpecDiskStorage> diskStorageOverrides) {
         this.diskStorageOverrides = diskStorageOverrides;
      }
   }

   public static class CreatePlacementSpec implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String folder;
      private String host;
      private String cluster;
      private String resourcePool;

      public String getFolder() {
         return folder;
      }

      public void setFolder(String folder) {
         this.folder = folder;
      }

      public String getHost() {
         return host;
      }

      public void setHost(String host) {
         this.host = host;
      }

      public String getCluster() {
         return cluster;
      }

      public void setCluster(String cluster) {
         this.cluster = cluster;
      }

      public String getResourcePool() {
         return resourcePool;
      }

      public void setResourcePool(String resourcePool) {
         this.resourcePool = resourcePool;
      }
   }

   /** (as the client sends it) */
   public static class CreateSpecVmHomeStorage implements Structure, Serializable {
      /**
       * This stub holds no fields, while the library's structure has settings a caller can fill
       * in.
       */
      private static final long serialVersionUID = 1L;
   }

   /** (as the client sends it) */
   public static class CreateSpecDiskStorage implements Structure, Serializable {
      /**
       * This stub holds no fields, while the library's structure has settings a caller can fill
       * in.
       */
      private static final long serialVersionUID = 1L;
   }

   public static class DeploySpec implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String name;
      private String description;
      private DeployPlacementSpec placement;
      private DeploySpecVmHomeStorage vmHomeStorage;
      private DeploySpecDiskStorage diskStorage;
      private Map<String, DeploySpecDiskStorage> diskStorageOverrides;
      private Boolean poweredOn;
      private GuestCustomizationSpec guestCustomization;
      private HardwareCustomizationSpec hardwareCustomization;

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

      public DeployPlacementSpec getPlacement() {
         return placement;
      }

      public void setPlacement(DeployPlacementSpec placement) {
         this.placement = placement;
      }

      public DeploySpecVmHomeStorage getVmHomeStorage() {
         return vmHomeStorage;
      }

      public void setVmHomeStorage(DeploySpecVmHomeStorage vmHomeStorage) {
         this.vmHomeStorage = vmHomeStorage;
      }

      public DeploySpecDiskStorage getDiskStorage() {
         return diskStorage;
      }

      public void setDiskStorage(DeploySpecDiskStorage diskStorage) {
         this.diskStorage = diskStorage;
      }

      public Map<String, DeploySpecDiskStorage> getDiskStorageOverrides() {
         return diskStorageOverrides;
      }

      public void setDiskStorageOverrides(Map<String, DeploySpecDiskStorage> diskStorageOverrides) {
         this.diskStorageOverrides = diskStorageOverrides;
      }

      public Boolean getPoweredOn() {
         return poweredOn;
      }

      public void setPoweredOn(Boolean poweredOn) {
         this.poweredOn = poweredOn;
      }

      public GuestCustomizationSpec getGuestCustomization() {
         return guestCustomization;
      }

      public void setGuestCustomization(GuestCustomizationSpec guestCustomization) {
         this.guestCustomization = guestCustomization;
      }

      public HardwareCustomizationSpec getHardwareCustomization() {
         return hardwareCustomization;
      }

      public void setHardwareCustomization(HardwareCustomizationSpec hardwareCustomization) {
         this.hardwareCustomization = hardwareCustomization;
      }
   }

   public static class DeployPlacementSpec implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String folder;
      private String host;
      private String cluster;
      private String resourcePool;

      public String getFolder() {
         return folder;
      }

      public void setFolder(String folder) {
         this.folder = folder;
      }

      public String getHost() {
         return host;
      }

      public void setHost(String host) {
         this.host = host;
      }

      public String getCluster() {
         return cluster;
      }

      public void setCluster(String cluster) {
         this.cluster = cluster;
      }

      public String getResourcePool() {
         return resourcePool;
      }

      public void setResourcePool(String resourcePool) {
         this.resourcePool = resourcePool;
      }
   }

   /** (as the client sends it) */
   public static class DeploySpecVmHomeStorage implements Structure, Serializable {
      /**
       * This stub holds no fields, while the library's structure has settings a caller can fill
       * in.
       */
      private static final long serialVersionUID = 1L;
   }

   /** (as the client sends it) */
   public static class DeploySpecDiskStorage implements Structure, Serializable {
      /**
       * This stub holds no fields, while the library's structure has settings a caller can fill
       * in.
       */
      private static final long serialVersionUID = 1L;
   }

   /** (as the client sends it) */
   public static class GuestCustomizationSpec implements Structure, Serializable {
      /**
       * This stub holds no fields, while the library's structure has settings a caller can fill
       * in.
       */
      private static final long serialVersionUID = 1L;
   }

   /** (as the client sends it) */
   public static class HardwareCustomizationSpec implements Structure, Serializable {
      /**
       * This stub holds no fields, while the library's structure has settings a caller can fill
       * in.
       */
      private static final long serialVersionUID = 1L;
   }
}
