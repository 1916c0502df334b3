package com.vmware.vsphere.eclipse.config;

/**
 * Virgo runtime data transfer object: the runtime type id, its install path and its name.
 */
public class VirgoRuntime {

   private final String type;
   private final String path;
   private final String name;

   /**
    * Unset fields stay null. No validation is done: an unknown type only surfaces when the runner
    * logs and stops.
    */
   public static class Builder {
      private String type;
      private String path;
      private String name;

      public Builder type(String type) {
         this.type = type;
         return this;
      }

      public Builder path(String path) {
         this.path = path;
         return this;
      }

      public Builder name(String name) {
         this.name = name;
         return this;
      }

      public VirgoRuntime build() {
         return new VirgoRuntime(this);
      }
   }

   private VirgoRuntime(Builder builder) {
      this.type = builder.type;
      this.path = builder.path;
      this.name = builder.name;
   }

   public String getType() {
      return this.type;
   }

   public String getPath() {
      return this.path;
   }

   public String getName() {
      return this.name;
   }
}
