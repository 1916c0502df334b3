package com.vmware.vise.plugin.manifest.model;

import com.vmware.vise.plugin.manifest.model.i18n.LocalizationData;
import com.vmware.vise.plugin.manifest.model.icon.IconSpriteSheet;

/**
 * The localized strings and the icon sprite sheet that the rest of the manifest refers to by key.
 */
public class Definitions {
   public LocalizationData localizationData;
   public IconSpriteSheet iconSpriteSheet;
}
