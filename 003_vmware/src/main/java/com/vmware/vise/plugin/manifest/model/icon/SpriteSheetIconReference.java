package com.vmware.vise.plugin.manifest.model.icon;

/**
 * Refers to an icon of the sprite sheet by its name.
 */
public class SpriteSheetIconReference {
   public String name;
}
