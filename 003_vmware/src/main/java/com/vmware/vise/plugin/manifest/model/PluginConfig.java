/*
 * Holds the plug-in's name key and icon reference; both change methods overwrite their public
 * field as given, null included.
 */
package com.vmware.vise.plugin.manifest.model;

import com.vmware.vise.plugin.manifest.model.icon.SpriteSheetIconReference;

/**
 * The plug-in's name key and icon.
 */
public class PluginConfig {
   public String nameKey;
   public SpriteSheetIconReference icon;

   public void changeNameKey(String nameKey) {
      this.nameKey = nameKey;
   }

   public void changeIcon(SpriteSheetIconReference icon) {
      this.icon = icon;
   }
}
