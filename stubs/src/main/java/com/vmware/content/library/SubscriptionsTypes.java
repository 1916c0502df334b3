// Stands in for the maker's library: only what this project calls.
package com.vmware.content.library;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

public class SubscriptionsTypes {

   public static class CreateSpec implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private CreateSpecSubscribedLibrary subscribedLibrary;

      public CreateSpecSubscribedLibrary getSubscribedLibrary() {
         return subscribedLibrary;
      }

      public void setSubscribedLibrary(CreateSpecSubscribedLibrary subscribedLibrary) {
         this.subscribedLibrary = subscribedLibrary;
      }
   }

   /** The subscribed library a new subscription is made for (as the client sends it). */
   public static class CreateSpecSubscribedLibrary implements Structure, Serializable {
      /**
       * The library's class describes the subscribed library that a subscription is made for; this
       * stub holds no fields, so a create spec built from it carries none of that.
       */
      private static final long serialVersionUID = 1L;
   }

   public static class UpdateSpec implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private UpdateSpecPlacement subscribedLibraryPlacement;

      public UpdateSpecPlacement getSubscribedLibraryPlacement() {
         return subscribedLibraryPlacement;
      }

      public void setSubscribedLibraryPlacement(UpdateSpecPlacement subscribedLibraryPlacement) {
         this.subscribedLibraryPlacement = subscribedLibraryPlacement;
      }
   }

   /** Where the subscribed library places its content (as the client sends it). */
   public static class UpdateSpecPlacement implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String folder;
      private String cluster;
      private String resourcePool;
      private String host;
      private String network;

      public String getFolder() {
         return folder;
      }

      public void setFolder(String folder) {
         this.folder = folder;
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

      public String getHost() {
         return host;
      }

      public void setHost(String host) {
         this.host = host;
      }

      public String getNetwork() {
         return network;
      }

      public void setNetwork(String network) {
         this.network = network;
      }
   }
}
