package com.vmware.vsphere.client.libraryItem.specs;

import java.util.List;

/**
 * This class is used by one of the com.vmware.vsphere.client.library.Library APIs.
 * It delivers the necessary library to that API that allows it to invoke the
 * library item create OVF operation.
 */
public class ExportOVFSpec {
   public String name;
   public String description;
   // Export flags
   public List<String> exportFlags;
   /**
    * Unlike the other fields, sessionID has no getter.
    */
   public String sessionID;

   /**
    * Returns the list itself, so changes made by the caller show up in this spec.
    */
   public List<String> getExportFlags() {
      return exportFlags;
   }

   public String getDescription() {
      return description;
   }

   public String getName() {
      return name;
   }
}
