package com.vmware.vise.plugin.manifest.model.object.menu;

/**
 * The actions the plug-in adds to an object type's menu.
 */
public class Menu {
   public Action[] actions;
}
