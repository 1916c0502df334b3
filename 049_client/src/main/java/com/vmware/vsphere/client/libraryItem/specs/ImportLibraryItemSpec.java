package com.vmware.vsphere.client.libraryItem.specs;

import com.vmware.vise.core.model.annotation.optional;

import java.net.URI;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

/**
 * This class is used by one of the com.vmware.vsphere.client.library.Library
 * APIs. It delivers the necessary library to that API that allows it to invoke
 * the library item importItem operation.
 */
public class ImportLibraryItemSpec {
   // The source to pull the item from
   public URI source;

   /**
    * May be null or empty, and toLogString treats both cases as having no extra sources.
    */
   public URI[] multipleSources;

   // Used in the case of a pull transfer
   public String sslThumbprint;

   // The target url to import to
   public URI target;

   /**
    * Specifies to client plugin what kind of transfer to perform, possible
    * values are PUSH/PULL
    */
   public String transferType;

   // Name of the item
   public String itemName;

   @optional
   // Description of the item
   public String itemDescription;

   // Presence of manifest file in the data.
   public boolean addManifest;

   // Presence of certificate file in the data.
   public boolean addCertificate;

   // Flag that denotes we are updating an existing Library Item
   @optional
   public boolean isUpdate = false;

   // Server GUID
   @optional
   public String serverGuid;

   /**
    * Prints the sources as given, user info included, so log through toLogString instead; source
    * must be non-null.
    */
   @Override
   public String toString() {
      return getStringRepresentation(source.toString(), Arrays.toString(multipleSources));
   }

   // Same as toString(), but with the user info of the sources masked
   public String toLogString() {
      // Falls back to toString only when source has no user info and multipleSources is null or
      // empty.
      if (source.getUserInfo() == null && ArrayUtils.isEmpty(multipleSources)) {
         return toString();
      }

      StringBuilder sourceLogBuilder = new StringBuilder();
      if (source.getUserInfo() != null) {
         // Rebuilds the URI without getUserInfo(), so credentials never reach the log string.
         sourceLogBuilder.append(source.getScheme()).append("://")
                  .append("***:***@").append(source.getHost())
                  .append(source.getPort() != -1 ? ":" + source.getPort() : "")
                  .append(source.getPath())
                  .append(source.getQuery() != null ? "?" + source.getQuery() : "")
                  .append(source.getFragment() != null ? "#" + source.getFragment() : "");
      } else {
         sourceLogBuilder.append(source);
      }

      StringBuilder sourcesLogBuilder = new StringBuilder();
      if (!ArrayUtils.isEmpty(multipleSources)) {
         // Every entry is masked whether or not it has user info.
         for (URI sourceUri : multipleSources) {
            if (sourcesLogBuilder.length() > 0) {
               sourcesLogBuilder.append(", ");
            }
            sourcesLogBuilder.append(sourceUri.getScheme())
            .append("://").append("***:***@").append(sourceUri.getHost())
            .append(sourceUri.getPort() != -1 ? ":" + sourceUri.getPort() : "")
            .append(sourceUri.getPath())
            .append(sourceUri.getQuery() != null ? "?" + sourceUri.getQuery() : "")
            .append(sourceUri.getFragment() != null ? "#" + sourceUri.getFragment() : "");
         }
      }

      return getStringRepresentation(sourceLogBuilder.toString(), sourcesLogBuilder.toString());
   }

   /**
    * Shared by toString and toLogString so both list the same fields in the same order;
    * sslThumbprint, isUpdate and serverGuid are left out.
    */
   private String getStringRepresentation(String sourceStr, String multipleSourcesStr) {
      StringBuilder logBuilder = new StringBuilder()
            .append("LibraryItemImportSpec [")
            .append("source=").append(sourceStr)
            .append(", multipleSources=").append(multipleSourcesStr)
            .append(", target=").append(target)
            .append(", itemName=").append(itemName)
            .append(", transferType=").append(transferType)
            .append(", itemDescription=").append(itemDescription)
            .append(", addManifest=").append(addManifest)
            .append(", addCertificate=").append(addCertificate)
            .append("]");

      return logBuilder.toString();
   }
}
