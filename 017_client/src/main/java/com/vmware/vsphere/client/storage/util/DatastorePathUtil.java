/*
 * Rewrites datastore paths of the form "[name] folder/.../file". The spec helpers send every path
 * field through escapeDatastoreNameInPath, and search results go back through
 * unescapeDatastoreNameInPath. Both change only the bracketed name and leave the rest of the path
 * as it is. getDestinationPath and replacePathTrail use the same regex groups to build a copy or
 * move target, or to swap the last path component. Both throw IllegalArgumentException when a path
 * does not fit the format, whereas escaping and unescaping return an unmatched path unchanged.
 */
package com.vmware.vsphere.client.storage.util;

import com.vmware.vim.binding.vim.host.DatastoreBrowser;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.common.storage.FileSpec;
import com.vmware.vsphere.client.storage.DatastoreCreateFolderSpec;
import com.vmware.vsphere.client.storage.DatastoreDeleteFileSpec;
import com.vmware.vsphere.client.storage.DatastoreFileCopySpec;
import com.vmware.vsphere.client.storage.DatastoreFileMoveSpec;
import com.vmware.vsphere.client.storage.DatastoreFileRenameSpec;
import com.vmware.vsphere.client.storage.InflateDiskSpec;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatastorePathUtil {

   private static final Log _logger = LogFactory.getLog(DatastorePathUtil.class);

   /**
    * Group 1 is the bracketed name, group 2 is every folder segment ending in "/", and group 3 is
    * the remainder. For "[ds1] vm/disks/a.vmdk" this gives "ds1", "vm/disks/" and "a.vmdk". The
    * space after "]" is optional.
    */
   private static Pattern DATASTORE_PATH_PATTERN = Pattern.compile("\\[(.*?)\\] ?((?:.*?/)*)(.*)");
   /**
    * The {path} placeholder is replaced by getUnableToMatchPathErrorMessage.
    */
   private static String UNABLE_TO_MATCH_PATH_ERROR_MESSAGE_TEMPLATE = "Unable to match {path} "
         + "to datastore path format.";

   public static void escapeDatastoreNameInFileSpec(FileSpec spec) {
      spec.datastorePath = escapeDatastoreNameInPath(spec.datastorePath);
   }

   public static void escapeDatastoreNameInDatastoreCreateFolderSpec(DatastoreCreateFolderSpec spec) {
      spec.folderName = escapeDatastoreNameInPath(spec.folderName);
   }

   public static void escapeDatastoreNameInDatastoreDeleteFileSpec(DatastoreDeleteFileSpec spec) {
      // Elements are rewritten in place, and the array itself must be non-null.
      for (int i = 0; i < spec.targetFiles.length; i += 1) {
         spec.targetFiles[i] = escapeDatastoreNameInPath(spec.targetFiles[i]);
      }
   }

   public static void escapeDatastoreNameInInflateDiskSpec(InflateDiskSpec spec) {
      spec.targetFile = escapeDatastoreNameInPath(spec.targetFile);
   }

   public static void escapeDatastoreNameInDatastoreFileCopySpec(DatastoreFileCopySpec spec) {
      for (int i = 0; i < spec.sourcePaths.length; i += 1) {
         spec.sourcePaths[i] = escapeDatastoreNameInPath(spec.sourcePaths[i]);
      }
      spec.destinationPath = escapeDatastoreNameInPath(spec.destinationPath);
   }

   public static void escapeDatastoreNameInDatastoreFileMoveSpec(DatastoreFileMoveSpec spec) {
      for (int i = 0; i < spec.sourcePaths.length; i += 1) {
         spec.sourcePaths[i] = escapeDatastoreNameInPath(spec.sourcePaths[i]);
      }
      spec.destinationPath = escapeDatastoreNameInPath(spec.destinationPath);
   }

   public static void escapeDatastoreNameInDatastoreFileRenameSpec(DatastoreFileRenameSpec spec) {
      spec.sourcePath = escapeDatastoreNameInPath(spec.sourcePath);
   }

   /**
    * Accepts an array, a single result, or anything else, including null. Anything else becomes an
    * empty array, so nothing is changed. Each folderPath is updated in place.
    */
   public static void unescapeDatastoreNameInSearchResults(Object results) {
      // Ensure the search results are in an array
      DatastoreBrowser.SearchResults[] typedResults = null;
      if (results instanceof DatastoreBrowser.SearchResults[]) {
         typedResults = (DatastoreBrowser.SearchResults[]) results;
      } else if (results instanceof DatastoreBrowser.SearchResults) {
         typedResults = new DatastoreBrowser.SearchResults[1];
         typedResults[0] = (DatastoreBrowser.SearchResults) results;
      } else {
         typedResults = new DatastoreBrowser.SearchResults[0];
      }

      for (DatastoreBrowser.SearchResults result : typedResults) {
         result.folderPath = unescapeDatastoreNameInPath(result.folderPath);
      }
   }

   public static String escapeDatastoreNameInPath(String datastorePath) {
      return escapeOrUnescapeDatastoreNameInPath(datastorePath, true);
   }

   public static String unescapeDatastoreNameInPath(String datastorePath) {
      return escapeOrUnescapeDatastoreNameInPath(datastorePath, false);
   }

   /**
    * The source datastore name is dropped, and the source's folders and file are appended under
    * the full destination path. For source "[a] vm/x.vmdk" and destination "[b] t", the result is
    * "[b] t/vm/x.vmdk" when preserving structure and "[b] t/x.vmdk" otherwise.
    */
   public static String getDestinationPath(String sourcePath, String destinationPath,
         boolean preserveSourceDirectoryStructure)
         throws IllegalArgumentException
   {
      Matcher sourcePathMatcher = DATASTORE_PATH_PATTERN.matcher(sourcePath);
      if (!sourcePathMatcher.matches()) {
         String errorMessage = getUnableToMatchPathErrorMessage(sourcePath);
         _logger.error(errorMessage);
         throw new IllegalArgumentException(errorMessage);
      }

      Matcher destinationPathMatcher = DATASTORE_PATH_PATTERN.matcher(destinationPath);
      if (!destinationPathMatcher.matches()) {
         String errorMessage = getUnableToMatchPathErrorMessage(destinationPath);
         _logger.error(errorMessage);
         throw new IllegalArgumentException(errorMessage);
      }

      String sourcePrefix = sourcePathMatcher.group(2);
      String sourceTrail = sourcePathMatcher.group(3);
      String destinationPrefix = destinationPathMatcher.group(2);
      String destinationTrail = destinationPathMatcher.group(3);

      StringBuilder destination = new StringBuilder(destinationPath);
      // A destination that is only a bracketed name, such as "[b]", first gets a space. With the
      // source above it becomes "[b] /x.vmdk". "[b] " does not end with "]", so it gets no extra
      // space.
      if (destinationPrefix.equals("") && destinationTrail.equals("") &&
            destinationPath.endsWith("]")) {
         destination.append(' ');
      }

      if (preserveSourceDirectoryStructure) {
         destination.append('/').append(sourcePrefix).append(sourceTrail);
      } else {
         destination.append('/').append(sourceTrail);
      }

      return destination.toString();
   }

   /**
    * Swaps the last component and keeps the name and folders. For "[a] vm/x.vmdk" with trail
    * "y.vmdk", the result is "[a] vm/y.vmdk".
    */
   public static String replacePathTrail(String sourcePath, String trail)
         throws IllegalArgumentException {
      Matcher sourcePathMatcher = DATASTORE_PATH_PATTERN.matcher(sourcePath);
      if (!sourcePathMatcher.matches()) {
         String errorMessage = getUnableToMatchPathErrorMessage(sourcePath);
         _logger.error(errorMessage);
         throw new IllegalArgumentException(errorMessage);
      }

      int trailGroupStartIndex = sourcePathMatcher.start(3);
      int trailGroupEndIndex = sourcePathMatcher.end(3);
      String trailPrefix = sourcePath.substring(0, trailGroupStartIndex);
      // Because matches() must consume the whole string, group 3 ends at the string's end, so this
      // suffix is always empty.
      String trailSuffix = sourcePath.substring(trailGroupEndIndex);

      return trailPrefix + trail + trailSuffix;
   }

   private static String escapeOrUnescapeDatastoreNameInPath(String datastorePath,
         boolean escape) {
      Matcher datastorePathMatcher = DATASTORE_PATH_PATTERN.matcher(datastorePath);
      // A path that does not match is returned unchanged instead of raising an error.
      if (datastorePathMatcher.matches()) {
         int datastoreNameGroupStartIndex = datastorePathMatcher.start(1);
         int datastoreNameGroupEndIndex = datastorePathMatcher.end(1);
         String datastoreName = datastorePath.substring(datastoreNameGroupStartIndex,
               datastoreNameGroupEndIndex);
         if (escape) {
            // Only the group 1 substring is escaped, so brackets, folders and file names keep
            // their original characters.
            datastoreName = MixedUtil.escapeVimEntityNameSpecialChars(datastoreName);
         } else {
            datastoreName = MixedUtil.unescapeVimEntityNameSpecialChars(datastoreName);
         }
         String datastoreNamePrefix = datastorePath.substring(0, datastoreNameGroupStartIndex);
         String datastoreNameSuffix = datastorePath.substring(datastoreNameGroupEndIndex);
         datastorePath = datastoreNamePrefix + datastoreName + datastoreNameSuffix;
      }
      return datastorePath;
   }

   private static String getUnableToMatchPathErrorMessage(String path) {
      // quoteReplacement makes any "$" or "\" in the path literal, so replaceAll does not read
      // them as group references.
      return UNABLE_TO_MATCH_PATH_ERROR_MESSAGE_TEMPLATE.replaceAll("\\{path\\}",
            Matcher.quoteReplacement(path));
   }
}
