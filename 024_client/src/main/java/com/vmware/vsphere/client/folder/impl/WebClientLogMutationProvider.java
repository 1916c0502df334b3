/*
 * Builds a ZIP support bundle in a temporary file and returns that file's URI in the
 * OperationResult. On a host client it zips the logs directory under catalina.base. Otherwise it
 * zips the working-directory "config" and "serviceability" trees under "server/", plus each
 * directory listed in the logger properties file, which is filed under its own key. addDirToZip
 * walks the trees recursively and hands each file to addFileToZip and writeFile, and
 * getRelativePath turns each disk path into an entry name. An IOException at any step leaves no
 * result and a method fault in the error instead.
 */
package com.vmware.vsphere.client.folder.impl;

import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.io.StreamUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vsphere.client.folder.WebClientLogBundleGenerationSpec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class responsible for generating web client support bundles.
 */
public class WebClientLogMutationProvider implements MutationProvider {
   private static final Log _logger = LogFactory
         .getLog(WebClientLogMutationProvider.class);

   private static final String FILE_SEPARATOR = System
         .getProperty("file.separator");
   /**
    * Size of the copy buffer writeFile uses, 64 KiB, so large log files stream through in chunks
    * instead of being loaded whole.
    */
   private static final int MAX_BYTES_FOR_READ = 64 * 1024;

   private static final String BUNDLE_PREFIX = "wcsupport-";

   private static final String CONFIG_DIR = "config";
   private static final String LOGS_DIR = "logs";
   private static final String CATALINA_BASE_DIR_PROP = "catalina.base";
   private static final String SERVER_PREFIX = "server";
   private static final String CONFIG_FILE_NAME = "com.vmware.vsphere.client.logger.properties";
   private static final String SERVICEABILITY_DIR = "serviceability";


   public OperationResult apply(Object entity, WebClientLogBundleGenerationSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = entity;

      ZipOutputStream zos = null;
      try {
         // The bundle is written to a temp file, not to memory, and its URI becomes the result
         // string on success.
         File tmpFile = File.createTempFile(BUNDLE_PREFIX, ".zip");
         FileOutputStream fos = new FileOutputStream(tmpFile);
         zos = new ZipOutputStream(fos);

         if (VimSessionUtil.isHostClient()) {
            String catelinBasePath = System
                  .getProperty(CATALINA_BASE_DIR_PROP);
            File logDir = new File(catelinBasePath + File.separator
                  + LOGS_DIR);
            // With no prefix, entry names are the file paths exactly as built from catalina.base,
            // with separators turned into '/'.
            addDirToZip(logDir, zos, null, null);
         } else {
            // "config" is relative, so it resolves against the process working directory. Its
            // entries are renamed from "config/..." to "server/config/...".
            String pathPrefix = CONFIG_DIR;
            String prefixReplacement = SERVER_PREFIX + "/" + CONFIG_DIR;
            File currentDir = new File(CONFIG_DIR);
            addDirToZip(currentDir, zos, pathPrefix, prefixReplacement);

            pathPrefix = SERVICEABILITY_DIR;
            prefixReplacement = SERVER_PREFIX + "/" + SERVICEABILITY_DIR;
            currentDir = new File(SERVICEABILITY_DIR);
            addDirToZip(currentDir, zos, pathPrefix, prefixReplacement);

            // A missing properties file gives an empty Properties, so the loop below then adds
            // nothing.
            Properties configuration = readConfigFile();
            // The TreeSet is case-insensitive, so keys are visited in alphabetical order ignoring
            // case, and keys that differ only in case are merged.
            Set<String> keySet = getIgnoreCaseKeySet(configuration.keySet());

            for (String key : keySet) {
               pathPrefix = configuration.getProperty(key);
               currentDir = new File(pathPrefix);
               // Example: key "logs2" with value "/var/log/foo" gives the prefix "logs2/foo", so
               // "/var/log/foo/a.log" becomes the entry "logs2/foo/a.log". A key "server" is
               // renamed so it cannot mix with the "server/" entries above.
               String keyPrefix = generateKeyPrefix(keySet, key);
               prefixReplacement = keyPrefix + "/" + currentDir.getName();

               addDirToZip(currentDir, zos, pathPrefix, prefixReplacement);
            }
         }

         URI resultURI = tmpFile.toURI();
         result.result = resultURI.toString();
      } catch (IOException e) {
         _logger.warn("The web client log bundles generation task failed. ", e);
         result.error = MixedUtil.getMethodFault(e);
      } finally {
         // Closing writes the ZIP's central directory. If that fails the archive is unusable, so
         // the result is cleared, and an earlier error is kept in preference to this one.
         if (zos != null) {
            try {
               zos.close();
            } catch (IOException e) {
               _logger.warn("IO error while closing zip stream.", e);
               result.result = null;
               if (result.error == null) {
                  result.error = MixedUtil.getMethodFault(e);
               }
            }
         }
      }
      return result;
   }

   /**
    * If the file is missing, this logs at debug level and returns empty properties. Any other
    * IOException propagates to apply after the reader is closed.
    */
   private Properties readConfigFile() throws IOException {
      Properties configuration = new Properties();
      Reader reader = null;
      try {
         reader = new FileReader(CONFIG_DIR + FILE_SEPARATOR + CONFIG_FILE_NAME);
         configuration.load(reader);
         return configuration;
      } catch (FileNotFoundException e) {
         _logger.debug(e);
      }
      finally {
         StreamUtil.close(reader);
      }
      return configuration;
   }

   /**
    * Of keys that differ only in case, whichever the Properties key set yields first is kept. The
    * others are only logged and dropped.
    */
   private Set<String> getIgnoreCaseKeySet(Set<Object> keySet) {
      Set<String> ignoreCaseKeySet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
      for (final Object o : keySet) {
         if (ignoreCaseKeySet.contains(o)) {
            _logger.warn(MessageFormat.format("The configuration file {0}, contains two keys which differ only in case. One of them is {1}.", CONFIG_FILE_NAME, o));
         } else {
            ignoreCaseKeySet.add((String)o);
         }
      }
      return ignoreCaseKeySet;
   }

   /**
    * Function that returns appropriate key. Keys that are equal to
    * "server" (case insensitive) are remapped to the first one not already
    * in the key set from "<key>_0", "<key>_1", "<key>_2", ....
    */
   private String generateKeyPrefix(Set<String> keySet, String key) {
      String keyPrefix = key;
      int i = 0;

      // keySet is the case-insensitive TreeSet, so candidates such as "SERVER_0" are checked
      // without regard to case. For example, keys {server, server_0} make "server" map to
      // "server_1".
      if (SERVER_PREFIX.equalsIgnoreCase(keyPrefix)) {
         do {
            keyPrefix = key + "_" + i++;
         } while (keySet.contains(keyPrefix));
      }

      return keyPrefix;
   }

   /**
    * Writes the directory's own entry before its children, so an empty directory still appears in
    * the bundle. A missing directory is skipped without error.
    */
   private void addDirToZip(File dir, ZipOutputStream zos,
         String pathPerefix, String prefixReplacement) throws IOException {
      if (dir == null || !dir.exists()) {
         return;
      }

      String relativePath = getRelativePath(dir, pathPerefix, prefixReplacement);
      ZipEntry dirEntry = new ZipEntry(relativePath);
      dirEntry.setTime(dir.lastModified());
      // A directory entry carries no data, so it is closed right away. The trailing '/' added by
      // getRelativePath marks it as a directory in the ZIP format.
      zos.putNextEntry(dirEntry);
      zos.closeEntry();

      File[] fileList = dir.listFiles();
      // listFiles gives null on an I/O error. The directory entry is then kept but its contents
      // are skipped.
      if (fileList == null) {
         return;
      }
      for (File file : fileList) {
         // Entries that are neither a directory nor a regular file are left out.
         if (file.isDirectory()) {
            addDirToZip(file, zos, pathPerefix, prefixReplacement);
         } else if (file.isFile()) {
            addFileToZip(file, zos, pathPerefix, prefixReplacement);
         }
      }
   }

   private void addFileToZip(File file, ZipOutputStream zos,
         String pathPerefix, String prefixReplacement) throws IOException {
      if (file == null || !file.exists()) {
         return;
      }

      String relativePath = getRelativePath(file, pathPerefix, prefixReplacement);

      ZipEntry fileEntry = new ZipEntry(relativePath);
      fileEntry.setTime(file.lastModified());
      // The entry must be opened before its bytes are written and closed after, or the next
      // putNextEntry would start mid-file.
      zos.putNextEntry(fileEntry);

      writeFile(file, zos);

      zos.closeEntry();
   }

   /**
    * Builds a ZIP entry name. The leading prefix is swapped for its replacement, separators become
    * '/', and directories get a trailing '/'. For example, "config\a.txt" on Windows becomes
    * "server/config\a.txt", then "server/config/a.txt".
    */
   private String getRelativePath(File file, String pathPerefix, String prefixReplacement) {
      String filePath = file.getPath();

      if (!StringUtil.isNullOrEmpty(pathPerefix)) {
         File pathPrefixFile = new File(pathPerefix);
         if (filePath.startsWith(pathPrefixFile.getPath())) {
            // replaceFirst takes a regular expression, so the prefix is quoted to match literally,
            // since a path may hold '.' or '\'.
            String pathRegexp = Pattern.quote(pathPrefixFile.getPath());
            filePath = filePath.replaceFirst(pathRegexp, prefixReplacement);
         }
      }

      if (File.separatorChar != '/') {
         filePath = filePath.replace(File.separatorChar, '/');
      }

         // ZIP readers tell directory entries apart by the trailing '/'.
         if (!filePath.endsWith("/") && file.isDirectory()) {
            filePath += '/';
         }

      return filePath;
   }

   private void writeFile(File file, ZipOutputStream zos) throws IOException {
      FileInputStream fis = null;
      try {
         fis = new FileInputStream(file);
         byte[] buffer = new byte[MAX_BYTES_FOR_READ];
         int bytesRead = 0;
         // read returns -1 at end of file, and only the bytes actually read are copied, so the
         // last partial buffer is written correctly.
         while ((bytesRead = fis.read(buffer)) != -1) {
            zos.write(buffer, 0, bytesRead);
         }
      } finally{
         // The input stream is closed even when reading or writing fails.
         StreamUtil.close(fis);
      }
   }

}
