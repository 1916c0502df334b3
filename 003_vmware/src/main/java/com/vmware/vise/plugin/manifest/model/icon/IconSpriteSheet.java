package com.vmware.vise.plugin.manifest.model.icon;

import java.util.Map;

/**
 * One sprite image and the position of each named icon in it.
 */
public class IconSpriteSheet {
   public String uri;
   public Map<String, SpriteSheetIconDefinition> definitions;

   public IconSpriteSheet(Map<String, SpriteSheetIconDefinition> definitions) {
      this.definitions = definitions;
   }
}
