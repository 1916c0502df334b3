package com.vmware.vsphere.client.h5.poweractions.model;

/**
 * A {@code ScriptLibraryItem} object
 * contains the identifying properties
 * of a powercli content library item
 */

public class ScriptLibraryItem {
   public String name;
   public String id;
   public String description;
   public String libraryName;
   public String version;
   /**
    * Dates and size are kept as unparsed strings; no format is enforced here.
    */
   public String lastModifiedDate;
   public String lastSyncDate;
   public String size;
   public String scriptType;
   public ScriptContent scriptContent;
}
