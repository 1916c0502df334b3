// Stands in for the maker's library: only what this project calls.
package com.vmware.content.library;

import java.io.Serializable;
import java.util.Calendar;

import com.vmware.vapi.bindings.Structure;

/** An item of a library. */
public class ItemModel implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   /**
    * This stub holds only these eleven fields; the binding's ItemModel also has others, such as
    * version and sourceId, which cannot be read or set here.
    */
   private String id;
   private String libraryId;
   private String name;
   private String description;
   private String type;
   private String contentVersion;
   private Boolean cached;
   private Long size;
   private Calendar creationTime;
   private Calendar lastModifiedTime;
   private Calendar lastSyncTime;

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getLibraryId() {
      return libraryId;
   }

   public void setLibraryId(String libraryId) {
      this.libraryId = libraryId;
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

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getContentVersion() {
      return contentVersion;
   }

   public void setContentVersion(String contentVersion) {
      this.contentVersion = contentVersion;
   }

   public Boolean getCached() {
      return cached;
   }

   public void setCached(Boolean cached) {
      this.cached = cached;
   }

   public Long getSize() {
      return size;
   }

   public void setSize(Long size) {
      this.size = size;
   }

   public Calendar getCreationTime() {
      return creationTime;
   }

   public void setCreationTime(Calendar creationTime) {
      this.creationTime = creationTime;
   }

   public Calendar getLastModifiedTime() {
      return lastModifiedTime;
   }

   public void setLastModifiedTime(Calendar lastModifiedTime) {
      this.lastModifiedTime = lastModifiedTime;
   }

   public Calendar getLastSyncTime() {
      return lastSyncTime;
   }

   public void setLastSyncTime(Calendar lastSyncTime) {
      this.lastSyncTime = lastSyncTime;
   }
}
