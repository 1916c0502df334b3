/*
 * Checked exception that buildSpriteImage throws when the computed sprite would have zero width or
 * height.
 */
package com.vmware.h5.sdk.plugin.migration.file;

public class SpriteImageCreationException extends Exception {

   public SpriteImageCreationException(String message) {
      super(message);
   }

   public SpriteImageCreationException(String message, Throwable ex) {
      super(message, ex);
   }
}
