/*
 * Describes a dialog an action opens. Each change method overwrites one public field. Until it is
 * set, closable stays false and size and the strings stay null.
 */
package com.vmware.vise.plugin.manifest.model.object.menu;

import com.vmware.vise.plugin.manifest.model.object.size.PixelSize;

/**
 * A modal dialog that an action opens.
 */
public class Modal {
   public String uri;
   public String titleKey;
   public PixelSize size;
   public boolean closable;

   public void changeUri(String uri) {
      this.uri = uri;
   }

   public void changeTitleKey(String titleKey) {
      this.titleKey = titleKey;
   }

   public void changeSize(PixelSize size) {
      this.size = size;
   }

   public void changeClosable(boolean closable) {
      this.closable = closable;
   }
}
