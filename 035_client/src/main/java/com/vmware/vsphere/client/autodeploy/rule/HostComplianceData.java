/*
 * Holds, for one host, the host reference, whether it complies with the rules, and a current and a
 * new value for each of four associated items: image profile, host profile, location and script
 * bundle. Each item has a reference field and a display-name field. Names start as placeholders:
 * "--" for current values, and a localized no-change text for new values.
 */
package com.vmware.vsphere.client.autodeploy.rule;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;
import com.vmware.vise.util.i18n.ResourceUtil;

@data
public class HostComplianceData extends DataObjectImpl {

   /**
    * Serial version UID
    */
   private static final long serialVersionUID = 1L;

   /**
    * Looks up the key in the "autodeployservice" resource bundle, loaded through this class's
    * class loader.
    */
   private static String text(String key) {
      return ResourceUtil.getString("autodeployservice", key, HostComplianceData.class.getClassLoader());
   }

   private static final String NO_CHANGE_KEY = "hostCompliance.noChange";
   public static final String EMPTY          = "--";

   public Boolean isHostCompliant            = true;

   public ManagedObjectReference host;
   public ManagedObjectReference currentImageProfile;
   public String currentImageProfileName     = EMPTY;
   public ManagedObjectReference newImageProfile;
   /**
    * Runs once for each new instance, so every object gets a fresh localized string.
    */
   public String newImageProfileName         = text(NO_CHANGE_KEY);

   public ManagedObjectReference currentHostProfile;
   public String currentHostProfileName      = EMPTY;
   public ManagedObjectReference newHostProfile;
   public String newHostProfileName          = text(NO_CHANGE_KEY);


   public ManagedObjectReference currentLocation;
   public String currentLocationName         = EMPTY;
   public ManagedObjectReference newLocation;
   public String newLocationName             = text(NO_CHANGE_KEY);


   public ManagedObjectReference currentScriptBundle;
   public String currentScriptBundleName     = EMPTY;
   public ManagedObjectReference newScriptBundle;
   public String newScriptBundleName         = text(NO_CHANGE_KEY);


}
