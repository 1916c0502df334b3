package com.vmware.vise.plugin.manifest.model.icon;

/**
 * The pixel position of one icon in the sprite image.
 */
public class SpriteSheetIconDefinition {
   public int x;
   public int y;
}
