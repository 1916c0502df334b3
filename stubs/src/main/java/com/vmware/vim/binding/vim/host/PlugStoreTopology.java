// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class PlugStoreTopology extends DataObject {
   private static final long serialVersionUID = 1L;

   /**
    * These are bare public fields with no getters or setters here, unlike the library class, which
    * has both for each property.
    */
   public PlugStoreTopology.Adapter[] adapter;
   public PlugStoreTopology.Path[] path;
   public PlugStoreTopology.Target[] target;
   public PlugStoreTopology.Device[] device;
   public PlugStoreTopology.Plugin[] plugin;

   public static class Adapter extends DataObject {
      private static final long serialVersionUID = 1L;

      public String key;
      public String adapter;
      public String[] path;
   }

   public static class Device extends DataObject {
      private static final long serialVersionUID = 1L;

      public String key;
      public String lun;
      public String[] path;
   }

   public static class Path extends DataObject {
      private static final long serialVersionUID = 1L;

      public String key;
      public String name;
      public Integer channelNumber;
      public Integer targetNumber;
      public Integer lunNumber;
      public String adapter;
      public String target;
      public String device;
   }

   public static class Plugin extends DataObject {
      private static final long serialVersionUID = 1L;

      public String key;
      public String name;
      public String[] device;
      public String[] claimedPath;
   }

   public static class Target extends DataObject {
      private static final long serialVersionUID = 1L;

      public String key;
      public TargetTransport transport;
   }
}
