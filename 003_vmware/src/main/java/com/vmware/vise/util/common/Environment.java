package com.vmware.vise.util.common;

import java.io.File;

/**
 * Facts about the machine the server runs on.
 */
public final class Environment {
   private Environment() {
   }

   public static String fileSeparator() {
      return File.separator;
   }
}
