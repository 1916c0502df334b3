package com.vmware.vise.plugin.manifest.model.object.size;

/**
 * A size in pixels; a side that was never set stays null.
 */
public class PixelSize {
   public Integer width;
   public Integer height;

   public void changeWidth(int width) {
      this.width = width;
   }

   public void changeHeight(int height) {
      this.height = height;
   }
}
