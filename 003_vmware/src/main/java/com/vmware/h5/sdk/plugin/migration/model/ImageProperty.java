package com.vmware.h5.sdk.plugin.migration.model;

/**
 * One icon of the sprite: its css class name and the css background value that holds its image url.
 */
public class ImageProperty {

   private String cssName;
   private String uri;

   public void setCssName(String cssName) {
      this.cssName = cssName;
   }

   public String getUri() {
      return uri;
   }

   public void setUri(String uri) {
      this.uri = uri;
   }
}
