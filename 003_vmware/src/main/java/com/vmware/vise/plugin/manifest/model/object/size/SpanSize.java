package com.vmware.vise.plugin.manifest.model.object.size;

/**
 * A size in grid cells (spans).
 */
public class SpanSize {
   public Integer width;
   public Integer height;

   public void changeWidth(int width) {
      this.width = width;
   }

   public void changeHeight(int height) {
      this.height = height;
   }
}
