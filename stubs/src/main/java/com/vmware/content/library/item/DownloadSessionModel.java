// Stands in for the maker's library: only what this project calls.
package com.vmware.content.library.item;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

/** A session that downloads the content of a library item. */
public class DownloadSessionModel implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private String libraryItemId;

   public String getLibraryItemId() {
      return libraryItemId;
   }

   public void setLibraryItemId(String libraryItemId) {
      this.libraryItemId = libraryItemId;
   }
}
