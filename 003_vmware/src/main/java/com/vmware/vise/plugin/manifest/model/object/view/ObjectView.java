package com.vmware.vise.plugin.manifest.model.object.view;

/**
 * One view of a category: its label, navigation id and content uri.
 */
public class ObjectView {
   public String navigationId;
   public String labelKey;
   public String uri;

   public void setNavigationId(String navigationId) {
      this.navigationId = navigationId;
   }

   public void setLabelKey(String labelKey) {
      this.labelKey = labelKey;
   }

   public void setUri(String uri) {
      this.uri = uri;
   }
}
