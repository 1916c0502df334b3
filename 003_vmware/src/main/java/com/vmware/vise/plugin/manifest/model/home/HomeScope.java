package com.vmware.vise.plugin.manifest.model.home;

/**
 * The plug-in's global (home) scope.
 */
public class HomeScope {
   public HomeView view;
}
