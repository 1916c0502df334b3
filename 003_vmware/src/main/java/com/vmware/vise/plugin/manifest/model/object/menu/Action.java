package com.vmware.vise.plugin.manifest.model.object.menu;

import com.vmware.vise.plugin.manifest.model.icon.SpriteSheetIconReference;

/**
 * A menu action: its label, icon and what it opens.
 *
 * @param <T> the kind of what the action opens, e.g. {@link Modal}
 */
public class Action<T> {
   public String labelKey;
   public SpriteSheetIconReference icon;
   public T trigger;

   public Action(T trigger) {
      this.trigger = trigger;
   }

   public void changeLabelKey(String labelKey) {
      this.labelKey = labelKey;
   }

   public void changeIcon(SpriteSheetIconReference icon) {
      this.icon = icon;
   }
}
