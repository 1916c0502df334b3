package com.vmware.vise.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads and writes UTF-8 text files.
 */
public final class FileUtil {
   private FileUtil() {
   }

   public static String readTextFile(File file) throws IOException {
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
   }

   /**
    * Writes the text to the file, replacing it, and creates missing folders.
    */
   public static void writeTextFile(File file, String text) throws IOException {
      File parent = file.getAbsoluteFile().getParentFile();
      if (parent != null) {
         Files.createDirectories(parent.toPath());
      }
      Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
   }
}
