/*
 * Query binding on HostSystem that turns a host's graphics devices and graphics configuration into
 * GraphicInfo records. getGraphicsInformation maps each device one-to-one, keeping array order. It
 * takes the configured type from the device type whose id matches the device's PCI id. A missing
 * graphicsConfig is tolerated: policy, default type and configured type then become empty strings.
 * The host version string gates whether host settings are reported as enabled.
 */
package com.vmware.vsphere.client.h5.host.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.GraphicsConfig;
import com.vmware.vim.binding.vim.host.GraphicsInfo;
import com.vmware.vise.util.Version;

@QueryBinding("HostSystem")
public class GraphicsData extends IdentifiableQueryBinding {
   /**
    * The threshold that getIsVersion65OrLater compares the host version against.
    */
   private static final Version VERSION_6_1 = new Version("6.1.0");

   @Property("HostSystem/config/graphicsConfig")
   protected transient GraphicsConfig graphicsConfig;

   @Property("HostSystem/config/graphicsInfo")
   protected transient GraphicsInfo[] graphicsInfo;

   @Property("HostSystem/config/product/version")
   protected transient String hostVersion;

   public GraphicInfo[] getGraphicsInformation() {
      // With no device info the result is an empty array, never null.
      if (graphicsInfo == null) {
         return new GraphicInfo[0];
      }

      GraphicInfo[] result = new GraphicInfo[this.graphicsInfo.length];
      for (int i = 0; i < result.length; i++) {
         GraphicsInfo info = graphicsInfo[i];
         GraphicInfo tempInfo = new GraphicInfo();
         tempInfo.deviceName = info.getDeviceName();
         tempInfo.vendor = info.getVendorName();
         tempInfo.defaultType = info.getGraphicsType();
         tempInfo.pciId = info.getPciId();
         tempInfo.configuredType = getConfiguredType(info);
         // Converts KB to bytes. 1024L makes the product long, so large sizes do not wrap as int
         // arithmetic would. Example: 4096 KB becomes 4194304.
         tempInfo.memory = info.getMemorySizeInKB() * 1024L;
         tempInfo.vms = info.getVm();
         // The policy is host-wide, so every record in one call gets the same value.
         tempInfo.sharedPassthruAssignmentPolicy = getSharedPassthruAssignmentPolicy();
         result[i] = tempInfo;
      }

      return result;
   }

   /**
    * Returns an empty string when graphicsConfig is null.
    */
   public String getSharedPassthruAssignmentPolicy() {
      return isGraphicsConfigAvailable()
            ? this.graphicsConfig.getSharedPassthruAssignmentPolicy()
            : "";
   }

   public String getDefaultGraphicsType() {
      return isGraphicsConfigAvailable() ? this.graphicsConfig.getHostDefaultGraphicsType() : "";
   }

   public boolean getIsHostSettingsEnabled() {
      return getIsVersion65OrLater();
   }

   private boolean getIsVersion65OrLater() {
      Version currentHostVersion = new Version(this.hostVersion);
      // compareTo >= 0 accepts the threshold itself. A host at 6.1.0 or later returns true, and
      // one at 6.0.0 returns false.
      return currentHostVersion.compareTo(VERSION_6_1) >= 0;
   }

   private String getConfiguredType(GraphicsInfo info) {
      String configuredType = "";
      // Returns an empty string when there is no configuration or no device-type list.
      if (!isGraphicsConfigAvailable() || graphicsConfig.deviceType == null) {
         return configuredType;
      }

      for (GraphicsConfig.DeviceType deviceType : graphicsConfig.deviceType) {
         // The first device type whose id equals this device's PCI id wins. If none matches, the
         // configured type stays empty.
         if (info.getPciId().equals(deviceType.getDeviceId())) {
            return deviceType.getGraphicsType();
         }
      }

      return configuredType;
   }

   private boolean isGraphicsConfigAvailable() {
      return this.graphicsConfig != null;
   }
}
