// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.vm_template.library_items;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

/**
 * Holds the request bodies for checking a template VM in and out: a check-in message, and a
 * check-out name, placement and power-on flag, each stored as given.
 */
public class CheckOutsTypes {

   public static class CheckInSpec implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String message;

      public String getMessage() {
         return message;
      }

      public void setMessage(String message) {
         this.message = message;
      }
   }

   public static class CheckOutSpec implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String name;
      private PlacementSpec placement;
      private Boolean poweredOn;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public PlacementSpec getPlacement() {
         return placement;
      }

      public void setPlacement(PlacementSpec placement) {
         this.placement = placement;
      }

      public Boolean getPoweredOn() {
         return poweredOn;
      }

      public void setPoweredOn(Boolean poweredOn) {
         this.poweredOn = poweredOn;
      }
   }

   public static class PlacementSpec implements Structure, Serializable {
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
}
