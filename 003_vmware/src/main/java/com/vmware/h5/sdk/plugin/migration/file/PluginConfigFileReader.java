package com.vmware.h5.sdk.plugin.migration.file;

import com.vmware.h5.sdk.plugin.migration.config.Configuration;
import com.vmware.h5.sdk.plugin.migration.model.Manifest;
import com.vmware.h5.sdk.plugin.migration.model.PluginPackage;
import com.vmware.h5.sdk.plugin.migration.utils.XmlUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Plugin files reader class to read various files
 */
public class PluginConfigFileReader {

   private Path pluginXmlFilePath;
   private Path pluginPkgFilePath;
   private Path manifestFilePath;
   private Configuration configuration;
   // list of folders to exclude from traversing
   // when searching for a file name in the project
   private static final List<String> EXCLUDE_FOLDERS_LIST =
         Arrays.asList("target", "dist", "node_modules");

   /**
    * Constructor to create PluginConfigFileReader
    * @param configuration - Transformer configuration
    *
    * @throws Exception
    */
   public PluginConfigFileReader(Configuration configuration)
         throws Exception {
      this.configuration = configuration;
      // The paths are resolved once, here; a missing plugin.xml or MANIFEST.MF makes construction
      // throw, and duplicates prompt on the console.
      initializePaths();
   }

   /**
    * Returns plugin.xml file handler
    * @return plugin.xml file
    */
   public File getPluginXmlFile(){
      File pluginXmlFile = pluginXmlFilePath.toFile();
      return pluginXmlFile;
   }

   /**
    * Returns plugin-package.xml file if present
    * @return plugin-package.xml file
    */
   public File getPluginPackageXmlFile(){
      File pluginPkgXmlFile = null;
      // Null when no plugin-package.xml was found under the project directory.
      if (pluginPkgFilePath != null) {
         pluginPkgXmlFile = pluginPkgFilePath.toFile();
      }

      return pluginPkgXmlFile;
   }

   /**
    * Returns MANIFEST.MF file
    * @return MANIFEST.MF file
    */
   public File getManifestFile() {
      File manifestFile = manifestFilePath.toFile();
      return manifestFile;
   }

   /**
    * Returns {@link Manifest} object
    * @return - Object representation of MANIFEST.MF file
    */
   public Manifest getManifest() {
      BufferedReader bufferedReader = null;
      Manifest manifest = new Manifest();
      try {

         File manifestFile = getManifestFile();
         bufferedReader = new BufferedReader(new FileReader(manifestFile));
         String line = bufferedReader.readLine();
         while (line != null){
            // Lines without a colon are skipped, and keys must match exactly and are not trimmed;
            // the value is the trimmed text between the first colon and any second colon.
            String [] contents = line.split(":");
            if (contents != null && contents.length > 1) {
               switch (contents[0]) {
                  case "Manifest-Version":
                     manifest.setManifestVersion(contents[1].trim());
                     break;
                  case "Web-ContextPath":
                     manifest.setWebContextPath(contents[1].trim());
                     break;
                  default:
                     break;
               }
            }

            line = bufferedReader.readLine();
         }
      } catch (IOException ex) {
         // On a read error the manifest is still returned with whatever fields were read so far.
         System.out.println(String.format("Error reading MANIFEST.MF file %s", ex.getMessage()));
      } finally {
         try {
            if (bufferedReader != null) {
               bufferedReader.close();
            }
         } catch (IOException ex) {
            System.out.println(String.format("Error closing reader %s", ex.getMessage()));
         }
      }

      return manifest;
   }

   /**
    * Returns PluginPackage object
    * @return - Object representation of plugin-package.xml
    * @throws Exception
    */
   public PluginPackage getPluginPackage() throws Exception{
      PluginPackage pluginPackage = new PluginPackage();
      File pluginPackageFile = getPluginPackageXmlFile();

      // Without plugin-package.xml an empty PluginPackage is returned rather than null.
      if (pluginPackageFile != null) {
         Document document = XmlUtils.getDocumentForFile(pluginPackageFile);
         Element rootElement = document.getDocumentElement();

         pluginPackage.setPluginPackageName(XmlUtils.getAttributeValue(
                   rootElement,"name"));

         // The client version is taken from the last pluginPackage under dependencies; if there is
         // none, it stays unset.
         Element pluginPackageElement = XmlUtils.getLastChildElementNode(
               rootElement,  "dependencies", "pluginPackage");

         if (pluginPackageElement != null) {
            pluginPackage.setVsphereClientVersion(XmlUtils.getAttributeValue(
                  pluginPackageElement,"version"));

         }
      }

      return pluginPackage;
   }

   /**
    * Initialize plugin files paths including plugin.xml file
    * @throws IOException
    */
   private void initializePaths() throws IOException {
      Path path = Paths.get(configuration.getProjectDir());
      // plugin.xml and MANIFEST.MF are required and throw if absent, while plugin-package.xml is
      // optional.
      pluginXmlFilePath = getPath(path, "plugin.xml");
      // Getting plugin-package.xml file path
      pluginPkgFilePath = getPluginPackageXmlFilePath(path);
      // Getting MANIFEST.MF file path
      manifestFilePath = getPath(path, "MANIFEST.MF");
   }

   /**
    * Returns plugin-package.xml file path if present
    * @param path - base path for the plugin module
    * @return plugin-package.xml file path
    */
   private Path getPluginPackageXmlFilePath(Path path) {
      // Stays null when the file is not found, so callers must check for null.
      Path pluginPackageXmlFilePath = null;
      try {
         // check for the plugin-package.xml file
         pluginPackageXmlFilePath = getPath(path, "plugin-package.xml");
      } catch (IOException e) {
         // Ignore exception as plugin-package.xml file might not be available
      }

      return pluginPackageXmlFilePath;
   }

   /**
    * Returns file path of the given file name
    * @param rootPath - base path for searching the file path
    * @param fileName - file name to search
    * @return file path for the given file name
    * @throws IOException
    */
   private Path getPath(Path rootPath, String fileName) throws IOException {
      // file paths to hold file path for the given file name
      List<Path> paths = new ArrayList<>();

      // Traverse each file in the project directory by excluding given folders
      // when duplicate file found in multiple location, returns required path from the user
      Files.walkFileTree(rootPath, new SimpleFileVisitor<Path>() {
         @Override
         public FileVisitResult preVisitDirectory(Path dir,
                  BasicFileAttributes attrs) throws IOException {
            // Directories are excluded by name at any depth, including the root itself, so a
            // project directory named "target" yields no matches.
            if (EXCLUDE_FOLDERS_LIST.contains(dir.getFileName().toString())) {
               return FileVisitResult.SKIP_SUBTREE;
            }
            return FileVisitResult.CONTINUE;
            }

         @Override
         public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
         {
            String pathFileName = file.getFileName().toString();
            // Names are compared exactly and case-sensitively.
            if (fileName.equals(pathFileName)) {
               paths.add(file);
            }

            return FileVisitResult.CONTINUE;
         }
      });

      // No match throws; more than one match asks the user to choose; a single match is returned
      // directly.
      if (paths.isEmpty()) {
         throw new FileNotFoundException(String.format("Not able to find file - %s",
               fileName));
      } else if (paths.size() > 1) {
         System.out.println(String.format("There are more than one file found with file name %s.", fileName));
         for (int i = 0; i < paths.size(); i++) {
            System.out.println(String.format("%d. File path - %s", (i+1), paths.get(i).toString()));
         }
         System.out.println("Choose one of the options listed above by pressing either 1 or 2 etc.");
         // This blocks until the user types a number; nextInt throws InputMismatchException on
         // non-numeric input.
         Scanner scanner = new Scanner(System.in);
         // Allow users to pick a file path based on the options
         int option = scanner.nextInt();
         // Out-of-range numbers are read again until one falls in 1..paths.size().
         boolean validOption = option >= 1 && option <= paths.size();
         while(!validOption) {
            option = scanner.nextInt();
            validOption = option >= 1 && option <= paths.size();
         }

         // The option is one-based, so it is shifted to the list index.
         Path pathOption = paths.get(option - 1);
         System.out.println(String.format("Selected file path for the option %d is %s", option,
               pathOption.toString()));
         return pathOption;
      } else {
         // exactly one file found
         return paths.get(0);
      }
   }
}
