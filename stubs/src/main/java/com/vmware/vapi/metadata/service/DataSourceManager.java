// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.metadata.service;

/** Holds the sources (files or services) that metadata is read from, by id. */
public interface DataSourceManager {
   void add(String id, DataSourceSpec spec);

   /** A metadata source: a description and where it is. */
   class DataSourceSpec {
      private final String description;
      private final String location;

      public DataSourceSpec(String description, String location) {
         this.description = description;
         this.location = location;
      }

      public String getDescription() {
         return description;
      }

      public String getLocation() {
         return location;
      }
   }
}
