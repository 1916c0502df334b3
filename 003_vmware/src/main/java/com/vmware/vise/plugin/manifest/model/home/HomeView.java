package com.vmware.vise.plugin.manifest.model.home;

/**
 * The plug-in's global view.
 */
public class HomeView {
   public String navigationId;
   public String uri;
   public boolean navigationVisible;
}
