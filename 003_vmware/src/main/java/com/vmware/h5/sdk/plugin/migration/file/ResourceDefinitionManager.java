/*
 * Finds plugin resources under the configured project directory and turns them into migration
 * data: locale Properties keyed by language tag, a map of CSS class bodies, and a vertical PNG
 * sprite of 32x32 icons written to the output directory. Every lookup goes through getPaths. It
 * walks the project tree for directories named like the first segment of a slash-separated path,
 * skipping build and dependency folders, and then appends the remaining segments. When several
 * folders match, getResourceFolderContainingFilesWithSuffix picks one. SVG icons are transcoded to
 * PNG through a temporary file before scaling. Most failures are printed to standard output and
 * give empty or null results instead of exceptions.
 */
package com.vmware.h5.sdk.plugin.migration.file;

import com.vmware.h5.sdk.plugin.migration.config.Configuration;
import com.vmware.h5.sdk.plugin.migration.model.ImageProperty;
import com.vmware.h5.sdk.plugin.migration.model.PluginBuilderConfig;
import com.vmware.h5.sdk.plugin.migration.utils.PluginMigrationUtils;
import com.vmware.vise.plugin.manifest.model.i18n.LanguageTag;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;

public class ResourceDefinitionManager {

   /**
    * Directories with these names are pruned from the tree walk together with their whole subtree,
    * so a resource folder with one of these names can never be matched.
    */
   private static final List<String> EXCLUDE_FOLDERS_LIST = Arrays.asList("target", "META-INF", "WEB-INF", "dist", "node_modules");

   /**
    * Name of the sprite file written into the output directory; buildSpriteImage returns it on
    * success.
    */
   private static final String SPRITE_IMAGE = "sprite-image.png";

   /**
    * Supplies the project directory that is searched for resources and the output directory for
    * the sprite and the temporary PNG files.
    */
   private Configuration configuration;

   public ResourceDefinitionManager(Configuration configuration) {
      this.configuration = configuration;
   }

   /**
    * Loads each .properties file in the chosen folder whose name starts with baseResourceFileName,
    * keyed by the text between the base name and the first dot. For base "messages",
    * "messages.properties" gives an empty suffix and the key "en-US". "messages_de.properties"
    * gives "-de"; the dash is dropped and "de" is matched against LanguageTag. Files whose suffix
    * matches no tag are skipped, and a later file with the same key replaces an earlier one.
    */
   public Map<String, Properties> getLocalePropertiesMap(String resourceFolderName, String baseResourceFileName) {
      Map<String, Properties> propertiesMap = new HashMap<>();
      try {

         //Get the paths of the resource folder
         List<Path> paths = getResourceFolderPaths(resourceFolderName);

         //Get the Path containing the .properties files
         Path resourceFolderPath = getResourceFolderContainingFilesWithSuffix(paths, "properties");
         // Null when no candidate folder holds .properties files; the map is then returned empty.
         if (resourceFolderPath != null) {
            File localesDir = resourceFolderPath.toFile();

            if (localesDir.isDirectory()) {
               File[] files = localesDir.listFiles();

               for (File file : files) {

                  try {

                     if (file.getName().endsWith(".properties") && file.getName().startsWith(baseResourceFileName)) {
                        Properties properties = new Properties();
                        try (FileReader reader = new FileReader(file)) {
                           properties.load(reader);
                        }
                        String fileName = file.getName();
                        String locale = fileName.substring(baseResourceFileName.length(), fileName.indexOf(".")).replace("_", "-");
                        String localePropertiesName = PluginMigrationUtils.isStringEmpty(locale) ? "en-US" : getFullLocaleString(locale.substring(1));
                        if (localePropertiesName != null) {
                           propertiesMap.put(localePropertiesName, properties);
                        }


                     }

                  } catch (IOException ex) {
                     System.out.println(String.format("Unable to read file %s", file.getName()));
                  }

               }
            }

         }

      } catch (IOException ex) {
         System.out.println(String.format("Unable to find resource folder %s", resourceFolderName));
      }

      return propertiesMap;

   }

   /**
    * Stacks the icons top to bottom in one ARGB image as wide as the widest icon and as tall as
    * all heights added together. getImages scales each icon to 32x32, so three icons give a 32x96
    * sprite with icons at y = 0, 32 and 64. Returns "" when no image loaded or writing fails, and
    * throws only when the computed size is zero.
    */
   public String buildSpriteImage(List<ImageProperty> imageProperties) throws SpriteImageCreationException {

      List<BufferedImage> images = getImages(imageProperties);
      if (!images.isEmpty()) {
         try {
            int totalHeight = 0, maxWidth = 0;
            for(BufferedImage bufferedImage : images) {
               totalHeight = totalHeight + bufferedImage.getHeight();
               int width = bufferedImage.getWidth();
               if (width > maxWidth) {
                  maxWidth = width;
               }
            }

            // The BufferedImage constructor rejects zero dimensions, so this case is reported as
            // the checked exception instead.
            if (maxWidth == 0 || totalHeight == 0) {
               throw new SpriteImageCreationException(String.format("Unable to create sprite image file with height %d and width %d", totalHeight, maxWidth));
            }

            BufferedImage spriteImage = new BufferedImage(maxWidth, totalHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics graphics = spriteImage.getGraphics();

            // Each image starts where the previous one ended, in the order of imageProperties
            // minus any entries that were skipped.
            int y = 0;
            for (BufferedImage image: images) {
               graphics.drawImage(image, 0, y, null);
               y = y + image.getHeight();
            }

            ImageIO.write(spriteImage, "png", Paths.get(configuration.getOutputDir(), SPRITE_IMAGE).toFile());
            System.out.println(String.format("%s sprite image file is generated in the directory %s", SPRITE_IMAGE, configuration.getOutputDir()));

         } catch (IOException ex) {
            System.out.println("Unable to create final sprite image");
            return "";
         }
         return SPRITE_IMAGE;
      }
      return "";
   }

   /**
    * Maps each CSS class name in one file to its body, with one trimmed line per declaration
    * followed by a newline. The last segment of the web context is removed from the front of
    * cssFilePath before lookup: context "/ui/myplugin" turns "myplugin/css/a.css" into
    * "css/a.css". A line starting with "." opens a rule, lines are collected until one contains
    * "}", and lines outside a rule are ignored. cssFileName appears only in the close-failure
    * message.
    */
   public Map<String, String> getCssClassesMap(String cssFilePath, final String cssFileName, PluginBuilderConfig pluginBuilderConfig) {

      String webContextPath = pluginBuilderConfig.getManifest().getWebContextPath();
      String pluginId = pluginBuilderConfig.getPluginId();

      Map<String, String> cssClassesMap = new HashMap<>();
      BufferedReader bufferedReader = null;

      try {

         //Strip out web context path from css file path
         String [] segments = webContextPath.split("/");
         String webContext = segments[segments.length - 1] + "/";

         String cssPath = cssFilePath;
         if (cssFilePath.startsWith(webContext)) {
            cssPath = cssFilePath.substring(webContext.length());
         }

         List<Path> paths = getResourceFolderPaths(cssPath);

         //Get the Path containing the .css files
         Path resourceFolderPath = getResourceFolderContainingFilesWithSuffix(paths, "css");
         if (resourceFolderPath != null) {
            File cssFile = resourceFolderPath.toFile();
            // The chosen path is read as the CSS file itself, so cssFilePath has to name the file
            // rather than its folder.
            bufferedReader = new BufferedReader(new FileReader(cssFile));
            String line = null;
            String cssClass = null;
            StringBuilder sb = null;
            while ((line = bufferedReader.readLine()) != null) {
               if (line.startsWith(".")) {
                  sb = new StringBuilder();
                  // Removes "{", the surrounding spaces and every "pluginId-" occurrence, but the
                  // leading dot stays: ".myplugin-icon {" with pluginId "myplugin" becomes
                  // ".icon".
                  cssClass = line.replace("{", "").trim().replace(pluginId + "-", "");
               } else if (cssClass != null) {
                  // The line holding "}" ends the rule, and its own text is not added to the body.
                  if (line.contains("}")) {
                     cssClassesMap.put(cssClass, sb.toString());
                     cssClass = null;
                     sb = null;
                  } else {
                     sb.append(line.trim()).append("\n");
                  }
               }
            }
         }

      } catch (IOException ex) {
         System.out.println(String.format("Unable to find css assets %s", cssFilePath));
      } finally {
         try {
            if (bufferedReader != null) {
               bufferedReader.close();
            }

         } catch (IOException ex) {
            System.out.println(String.format("Unable to close css file %s", cssFileName));
         }
      }
      return cssClassesMap;
   }

   /**
    * Renders the SVG with Batik into a temporary file in the output directory, then decodes that
    * file into a BufferedImage. The temporary file is deleted in finally. Any failure returns
    * null, and getImages treats null as an icon to skip.
    */
   public BufferedImage convertSVGToPNG(Path svgPath) {

      File tempFile = null;
      OutputStream outputstream = null;
      ByteArrayOutputStream bos = null;
      try {
         String svgURIInput = svgPath.toUri().toURL().toString();
         TranscoderInput inputSvgImage = new TranscoderInput(svgURIInput);
         tempFile = File.createTempFile("temp", ".png", new File(configuration.getOutputDir()));
         outputstream = new FileOutputStream(tempFile);
         TranscoderOutput outputPngImage = new TranscoderOutput(outputstream);
         PNGTranscoder pngConverter = new PNGTranscoder();
         pngConverter.transcode(inputSvgImage, outputPngImage);

         bos = new ByteArrayOutputStream();
         bos.write(Files.readAllBytes(tempFile.toPath()));
         ByteArrayInputStream input = new ByteArrayInputStream(bos.toByteArray());
         return ImageIO.read(input);

      } catch (Exception ex) {
         System.out.println("Error in creating .png file from .svg file. Please check the version of svg. The svg version should be 1.2");
         return null;

      } finally {
         try {
            if (bos != null) {
               bos.flush();
               bos.close();
            }
            if (outputstream != null) {
               outputstream.flush();
               outputstream.close();
            }
            if (tempFile != null) {
               tempFile.delete();
            }
         } catch (IOException ex) {
            System.out.println("Error in closing streams");
         }
      }
   }

    /**
     * Get full locale string value using locale prefix
     */
    private String getFullLocaleString(String locale) {
       // Returns the first tag in LanguageTag declaration order whose name equals locale or
       // extends it with "-". A bare language therefore resolves to whichever matching region tag
       // is declared first, and the result is null when nothing matches.
       for (LanguageTag tag : LanguageTag.values()) {
          String tagName = tag.getName();
          if (tagName.equals(locale) || tagName.startsWith(locale + "-")) {
             return tagName;
          }
       }
       return null;
    }

    /**
     * Get BufferedImage's from given image properties
     */
    private List<BufferedImage> getImages( List<ImageProperty> imageProperties) {
       // Each URI is reduced to a path, resolved to its first match in the project tree, loaded
       // (SVG through convertSVGToPNG) and redrawn into a 32x32 ARGB image whatever its original
       // size or aspect ratio. Entries that cannot be found or decoded are skipped, so the list
       // can be shorter than the input.
       List<BufferedImage> images = new ArrayList<>();

       for (ImageProperty imageProperty : imageProperties) {
          String path = PluginMigrationUtils.getPathFromCssUri(imageProperty.getUri());
          try {
             Path imagePath = getResourceFolderPath(path);
             File imageFile = imagePath.toFile();
             BufferedImage bufferedImage = null;
             if (imageFile.getName().endsWith(".svg")) {
                bufferedImage = convertSVGToPNG(imagePath);
             } else {
                bufferedImage = ImageIO.read(imageFile);
             }

             if (bufferedImage != null) {
                Image scaledImage = bufferedImage.getScaledInstance(32, 32, Image.SCALE_SMOOTH);
                BufferedImage scaledBufferedImage = new BufferedImage(32, 32,BufferedImage.TYPE_INT_ARGB);
                scaledBufferedImage.getGraphics().drawImage(scaledImage, 0, 0, null);
                images.add(scaledBufferedImage);
             } else {
                System.out.println("Unable to get the buffered images");
             }

          } catch (IOException ex) {
             System.out.println(String.format("Unable to find image asset %s", path));
          }
       }
       return images;
    }

   /**
    * Returns a Path that contains files with given suffix
    */
   private Path getResourceFolderContainingFilesWithSuffix(List<Path> paths, String suffix) {
      // A single candidate is returned without checking its contents. Otherwise the first
      // candidate that is a file with the suffix, or a directory directly holding such a file,
      // wins. A null list, an empty list or no match gives null.
      if (paths != null) {

         if (paths.size() == 1) {
            return paths.get(0);
         }

         for (Path path : paths) {
            File file = path.toFile();
            if (file.isFile() && file.getName().endsWith("." + suffix)) {
               return path;
            }
            if (file.isDirectory()) {
               File[] listOfFiles = file.listFiles();
               for (File propFile : listOfFiles) {
                  if (propFile.getName().endsWith("." + suffix)) {
                     return path;
                  }
               }
            }
         }
      }

      return null;
   }

   /**
    * Get the first Path matching the given file path
    */
   private Path getResourceFolderPath(String filePath) throws IOException {
      // With matchAllPaths false the walk stops at the first directory named like the first
      // segment, and the remaining segments are appended to it.
      String[] filePaths = filePath.split("/");
      return getPath(Paths.get(configuration.getProjectDir()), filePaths, false);
   }

   /**
    * Get the first Path matching the given folder path, failing if none is found
    */
   private Path getPath(Path rootPath, String[] folderPath, boolean matchAllPaths) throws IOException {
      // The message names only the first segment, because that is the only one searched for.
      List<Path> paths = getPaths(rootPath, folderPath, matchAllPaths);
      if (paths.isEmpty()) {
         throw new FileNotFoundException(String.format("Not able to find folder - %s", folderPath[0]));
      }
      return paths.get(0);
   }

   /**
    * Get all Paths matching the given file path
    */
   private List<Path> getResourceFolderPaths(String filePath) throws IOException {
      // Every directory named like the first segment counts. "i18n/locales" returns both
      // projectDir/a/i18n/locales and projectDir/b/i18n/locales if both a and b hold an i18n
      // folder.
      String[] filePaths = filePath.split("/");
      return getPaths(Paths.get(configuration.getProjectDir()), filePaths, true);
   }

   /**
    * Get the List of Paths for the given folder path
    */
   private List<Path> getPaths(Path rootPath, final String[] folderPath, final boolean matchAllPaths) throws IOException {
      // Null only for a null or empty segment array, which "/".split("/") produces.
      if (folderPath != null && folderPath.length != 0) {

         final List<Path> paths = new ArrayList<>();

         // Matches are collected in walk order, and the root directory is itself visited and can
         // match.
         Files.walkFileTree(rootPath, new SimpleFileVisitor<Path>() {

            @Override
            public FileVisitResult  preVisitDirectory(Path path, BasicFileAttributes attrs) throws IOException {
               String fileName = path.getFileName().toString();
               if (EXCLUDE_FOLDERS_LIST.contains(fileName)) {
                  return FileVisitResult.SKIP_SUBTREE;
               }
               // Only directory names are compared, so a file named like the first segment is
               // never matched here.
               if (folderPath[0].equals(fileName)) {
                  paths.add(path);
                  if (!matchAllPaths) {
                     return FileVisitResult.TERMINATE;
                  }
               }

               return FileVisitResult.CONTINUE;
            }
         });

         //append the remaining path segments to each matched folder
         List<Path> resolvedPaths = new ArrayList<>();
         // For ["css","app","main.css"], "app/main.css" is appended to each matched css folder.
         // The joined path is not checked for existence, so callers may get paths that do not
         // exist.
         String[] subPaths = Arrays.copyOfRange(folderPath, 1, folderPath.length);
         for(Path matchedPath : paths) {
            if (folderPath.length > 1) {
               try {
                  Path childPath = Paths.get(matchedPath.toString(), subPaths);
                  if (childPath != null) {
                     resolvedPaths.add(childPath);
                  }
               } catch (InvalidPathException ex) {
                  //ignore
               }
            } else {
               resolvedPaths.add(matchedPath);
            }
         }
         return resolvedPaths;
      }

      return null;
   }

}
