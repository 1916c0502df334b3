/*
 * Holds a summary portlet's title key, icon, content uri and size. The title and icon have set
 * methods and the uri and size have change methods, and all of them only write the field.
 */
package com.vmware.vise.plugin.manifest.model.object.summary;

import com.vmware.vise.plugin.manifest.model.icon.SpriteSheetIconReference;
import com.vmware.vise.plugin.manifest.model.object.size.SpanSize;

/**
 * A summary portlet: title, icon, content uri and size.
 */
public class Portlet {
   public String titleKey;
   public SpriteSheetIconReference icon;
   public String uri;
   /**
    * Measured in grid spans, unlike a modal's pixel size.
    */
   public SpanSize size;

   public void setTitleKey(String titleKey) {
      this.titleKey = titleKey;
   }

   public void setIcon(SpriteSheetIconReference icon) {
      this.icon = icon;
   }

   public void changeUri(String uri) {
      this.uri = uri;
   }

   public void changeSize(SpanSize size) {
      this.size = size;
   }
}
