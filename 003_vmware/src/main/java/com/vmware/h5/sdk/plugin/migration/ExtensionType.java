/*
 * Matches extension point ids from a plugin.xml against a fixed set of extension kinds. Each
 * constant pairs a display name, returned by toString, with a regex compiled once when the
 * constant is created. matches tests a given id against that regex.
 */
package com.vmware.h5.sdk.plugin.migration;

import java.util.regex.Pattern;

/**
 * Defines the extension type specified in the plugin.xml for the plugin extensions
 *
 */
public enum ExtensionType {
   GLOBAL_VIEWS("vise.global.views", "vise\\.global\\.views"),
   NAVIGATOR("vise.navigator.nodespecs", "vise\\.navigator\\.nodespecs"),
   SHORTCUTS("vise.home.shortcuts", "vise\\.home\\.shortcuts"),
   ACTIONS("vise.actions.sets","vise\\.actions\\.sets"),
   ACTIONS_SPECS("vise.actions.specs", "vise\\.actions\\.specs"),
   SOLUTION_MENUS("vsphere.core.menus.solutionMenus", "vsphere\\.core\\.menus\\.solutionMenus"),
   /**
    * The four object-specific kinds accept any word-character segment after "vsphere.core.", so
    * "vsphere.core.vm.summarySectionViews" matches SUMMARY_VIEWS; their display name is only the
    * suffix.
    */
   SUMMARY_VIEWS("summarySectionViews", "vsphere\\.core\\.(\\w+)\\.summarySectionViews"),
   MONITOR_VIEWS("monitorViews", "vsphere\\.core\\.(\\w+)\\.monitorViews"),
   CATEGORY_VIEWS("manageViews", "vsphere\\.core\\.(\\w+)\\.manageViews"),
   MANAGE_SETTING_VIEWS("settingsViews", "vsphere\\.core\\.(\\w+)\\.manage\\.settingsViews");

   private String extensionName;
   private Pattern pattern;
   private ExtensionType(String extensionName, String regex){
      this.extensionName = extensionName;
      pattern = Pattern.compile(regex);
   }

   /**
    * The whole id must fit the pattern, so "x.vise.actions.sets" does not match ACTIONS.
    */
   public boolean matches(String extensionPointId) {
      return pattern.matcher(extensionPointId).matches();
   }

   public String toString(){
      return extensionName;
   }
}
