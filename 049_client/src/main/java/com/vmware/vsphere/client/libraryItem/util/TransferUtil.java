package com.vmware.vsphere.client.libraryItem.util;

import com.vmware.vsphere.client.libraryItem.model.FileType;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class TransferUtil {
   /**
    * A set which contains all transfer schemes which can be used to create a
    * session using source from URL.
    */
   private static final Set<String> _supportedSchemes =
         Collections.unmodifiableSet(
               new HashSet<>(
                     Arrays.asList("file", "http", "https",
                           "ds")));

   /**
    * Gets the detected file type using the file extension in the URL path.
    */
   public static FileType getFileType(URI source) {
      if (source == null) {
         return FileType.UNKNOWN;
      }
      String path = source.getPath();
      // A trailing '/' in the source URI path has to be stripped.
      if (path.endsWith("/")) {
         // Trailing slashes and backslashes are both removed, e.g. "/a/b.OVA/" gives "/a/b.OVA"
         // and then the extension "ova".
         path = org.apache.commons.lang.StringUtils.stripEnd(path, "/\\");
      }
      // A path without '.' gives an empty extension.
      String fileExt =
            org.apache.commons.lang.StringUtils.substringAfterLast(path, ".")
                  .toLowerCase();
      return FileType.fromExtension(fileExt);
   }

   /**
    * Returns the last path segment, e.g. "/lib/disk.vmdk/" gives "disk.vmdk". A null source or a
    * path without '/' gives "".
    */
   public static String getSourceFileName(URI source) {
      String name = "";
      if (source != null) {
         String path = source.getPath();
         if (path.endsWith("/")) {
            path = org.apache.commons.lang.StringUtils.stripEnd(path, "/");
         }
         name =
               org.apache.commons.lang.StringUtils.substringAfterLast(path, "/");
      }
      return name;
   }

   /**
    * Returns source file name without it's extension
    * @param source
    * @return file name
    */
   public static String getSourceFileNameWithoutExt(URI source) {
      String fileName = getSourceFileName(source);
      String name = "";
      if (fileName != null) {
         // Only the last extension is removed, e.g. "disk.tar.gz" gives "disk.tar".
         if (fileName.contains(".")) {
            name =
                  org.apache.commons.lang.StringUtils.substringBeforeLast(
                        fileName, ".");
         } else {
            name = fileName;
         }
      }
      return name;
   }

   /**
    * Gets the library item type decided by the file type.
    */
   public static String getLibraryItemType(FileType sourceType) {
      // Every type not listed here maps to "file".
      if (sourceType == FileType.OVF) {
         return "ovf";
      } else if (sourceType == FileType.ISO) {
         return "iso";
      } else if (sourceType == FileType.SCRIPT) {
         return "script";
      } else {
         return "file";
      }
   }

   /**
    * Checks is a specific source URI scheme is supported.
    * @param source the source URI.
    * @return true if URI scheme is supported otherwise false.
    */
   public static boolean isSourceSchemeSupported(URI source) {
      if (source == null) {
         return false;
      }
      // The scheme is looked up exactly as it appears in the URI. A URI with no scheme gives null,
      // which is not in the set.
      return _supportedSchemes.contains(source.getScheme());
   }
}
