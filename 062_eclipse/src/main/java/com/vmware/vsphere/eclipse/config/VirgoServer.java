/*
 * Descriptor of a server to create, with final fields, assembled through the nested Builder and
 * read by VirgoConfigurationRunner. The extra map is stored by reference, so later changes to the
 * caller's map are visible through getExtra.
 */
package com.vmware.vsphere.eclipse.config;

import java.util.Map;

/**
 * Virgo server data transfer object.
 */
public class VirgoServer  {

   private final String type;
   private final String name;
   private final String host;
   /**
    * When this is null or empty, the launch configuration is left unchanged.
    */
   private final String jvmArgs;
   private final boolean launch;
   /**
    * Passed to IServer.start, but only when launch is true.
    */
   private final String launchMode;
   /**
    * Optional server attributes; when this is null, none are set.
    */
   private final Map<String, String> extra;

   /**
    * Each setter returns the builder for chaining. build accepts any subset of values: unset
    * strings stay null and launch stays false. Each build creates a new VirgoServer from the
    * builder's current values, so one builder can produce several descriptors.
    */
   public static class Builder {
      private String type;
      private String name;
      private String host;
      private String jvmArgs;
      private boolean launch;
      private String launchMode;
      private Map<String, String> extra;

      public Builder type(String type) {
         this.type = type;
         return this;
      }

      public Builder name(String name) {
         this.name = name;
         return this;
      }

      public Builder host(String host) {
         this.host = host;
         return this;
      }

      public Builder jvmArgs(String jvmArgs) {
         this.jvmArgs = jvmArgs;
         return this;
      }
      
      public Builder launch(boolean launch) {
         this.launch = launch;
         return this;
      }
      
      public Builder launchMode(String launchMode) {
         this.launchMode = launchMode;
         return this;
      }

      public Builder extra(Map<String, String> extra) {
         this.extra = extra;
         return this;
      }

      public VirgoServer build() {
         return new VirgoServer(this);
      }
   }

   private VirgoServer(Builder builder) {
      this.type = builder.type;
      this.name = builder.name;
      this.host = builder.host;
      this.jvmArgs = builder.jvmArgs;
      this.launch = builder.launch;
      this.launchMode = builder.launchMode;
      this.extra = builder.extra;
   }

   public String getType() {
      return this.type;
   }

   public String getName() {
      return this.name;
   }

   public String getHost() {
      return this.host;
   }

   public String getJvmArgs() {
      return this.jvmArgs;
   }
   
   /**
    * Reports the launch flag; the runner starts the server only when this returns true.
    */
   public boolean launchServer() {
      return this.launch;
   }

   public String getLaunchMode() {
      return this.launchMode;
   }

   public Map<String, String> getExtra() {
      return this.extra;
   }
}
