/*
 * Pairs a source file name with the URI it is sent to, as a value object whose equality and hash
 * use both fields.
 */
package com.vmware.vsphere.client.libraryItem.model;

import java.net.URI;

/**
 * Encapsulates library item's source file and upload url.
 */
public class LibraryItemEndpointInfo {
   public String sourceFile;
   public URI endpoint;

   public LibraryItemEndpointInfo(String sourceFile, URI endpoint) {
      this.sourceFile = sourceFile;
      this.endpoint = endpoint;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o)
         return true;
      if (o == null || getClass() != o.getClass())
         return false;

      LibraryItemEndpointInfo that = (LibraryItemEndpointInfo)o;

      // This object's sourceFile and endpoint must be non-null, or equals and hashCode throw
      // NullPointerException.
      if (!sourceFile.equals(that.sourceFile))
         return false;
      return endpoint.equals(that.endpoint);

   }

   @Override
   public int hashCode() {
      int result = sourceFile.hashCode();
      // Combining with 31 means objects equal in both fields get the same hash.
      result = 31 * result + endpoint.hashCode();
      return result;
   }

   @Override
   public String toString() {
      return "LibraryItemEndpointInfo{" + "sourceFile='" + sourceFile + '\'' + ", endpoint=" + endpoint
            + '}';
   }
}
