package com.vmware.vise.plugin.manifest.model.object.view;

/**
 * A group of views under an object's Monitor or Configure tab.
 */
public class Category {
   public ObjectView[] views;

   public ObjectView[] getViews() {
      return views;
   }

   public void changeViews(ObjectView[] views) {
      this.views = views;
   }
}
