package com.vmware.vsphere.client.vm.api.model.provisioning;

import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

/**
 * Class representing a virtual disk format.
 * The label is looked up from the modules resources using the format value.
 */
public class VirtualDiskFormat {
   /**
    * Default disk formats
    */
   public static VirtualDiskFormat sameAsSource = new VirtualDiskFormat("sameAsSource");
   /**
    * Each constant runs the label lookup when the class loads, so the resources must be reachable
    * by then.
    */
   public static VirtualDiskFormat sameAsPrimary = new VirtualDiskFormat("sameAsPrimary");
   public static VirtualDiskFormat asDefinedInProfile = new VirtualDiskFormat("asDefinedInProfile");
   public static VirtualDiskFormat flat = new VirtualDiskFormat("flat");
   public static VirtualDiskFormat thick = new VirtualDiskFormat("thick");
   public static VirtualDiskFormat nativeThick = new VirtualDiskFormat("nativeThick");
   public static VirtualDiskFormat thin = new VirtualDiskFormat("thin");

   public String value;
   public String label;

   public VirtualDiskFormat(String val) {
      value = val;
      // The key is "VirtualDiskFormat." plus the value, e.g. "VirtualDiskFormat.thin". Reassigning
      // value later leaves label stale.
      label = ModulesApiUtil.getString("VirtualDiskFormat." + value);
   }

   /**
    * Returns the raw value, not the label, so string joins and logs show e.g. "thin".
    */
   @Override
   public String toString() {
      return value;
   }
}
