/*
 * Models a virtual machine's summary view; the data framework fills it from the VirtualMachine
 * properties named in each @Property annotation. Fields that also carry @Relationship are read
 * from the object at the VM's runtime.host instead. Transient fields hold raw values that the
 * public getters turn into display strings by substituting "--", a fallback field or localized
 * text. getToolsStatus combines the tools running status with the detailed version status into one
 * localized sentence.
 */
package com.vmware.vsphere.client.vm.summary.model;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vise.data.query.commands.DataModel;
import com.vmware.vise.data.query.commands.Property;
import com.vmware.vise.data.query.commands.Relationship;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.StringUtil;
import com.vmware.vsphere.client.vm.util.Util;

@type("VirtualMachine")
public class VmSummaryData extends DataModel {

   /**
    * String.split takes a regular expression, so the pipe is escaped; an unescaped pipe would
    * match empty strings and split between every character.
    */
   private static final String VM_TOOLS_STATUS_VERSION_DELIMITER = "\\|";
   private static final String GUEST_TOOLS_NOT_INSTALLED = "guestToolsNotInstalled";
   private static final String GUEST_TOOLS_NOT_RUNNING = "guestToolsNotRunning";
   private static final String VM_TOOLS_STATE_PREFIX = "tools.";
   private static final String NO_DATA = "--";

   @Property(name = "name")
   public String name;

   @Property(name = "guest.hostName")
   public transient String dnsNameInternal;

   @Property(name = "vmIpAddressList")
   public transient String[] ipAddressesInternal;

   @Property(name = "runtime.powerState")
   public VirtualMachine.PowerState powerState;

   @Property(name = "effectiveGuestOsFamily")
   public String guestOsFamilyKey;

   @Property(name = "guest.guestFullName")
   public transient String guestFullNameFromGuestInfo;

   @Property(name = "config.guestFullName")
   public transient String guestFullNameFromConfigInfo;

   @Property(name = "runtime.dasVmProtection")
   public RuntimeInfo.DasProtectionState dasProtectionState;

   @Property(name = "runtime.faultToleranceState")
   public VirtualMachine.FaultToleranceState ftState;

   @Property(name = "summary.quickStats.guestMemoryUsage")
   public int memoryUsageMb;

   @Property(name = "summary.quickStats.overallCpuUsage")
   public int cpuUsageMhz;

   @Property(name = "summary.storage.committed")
   public double storageUsageB;

   @Property(name = "config.template")
   public boolean isTemplate;

   @Property(name = "config.version")
   public transient String hwVersion;

   @Property(name = "runtime.minRequiredEVCModeKey")
   public String minRequiredEVCModeKey;

   @Property(name = "runtime.host")
   public Object host;

   /**
    * Uses the same property name as the VM's own name but is resolved on the host through the
    * runtime.host relationship.
    */
   @Property(name = "name")
   @Relationship(name = "runtime.host")
   public String hostName;

   @Property(name = "config.product.version")
   @Relationship(name = "runtime.host")
   public String hostVersion;

   @Property(name = "toolsRunningStatus")
   public transient String toolsRunningStatus;

   @Property(name = "detailedToolsVersionStatus")
   public transient String detailedToolsVersionStatus;

   @Property(name = "primaryIconId")
   public String primaryIconId;

   @Property(name = "vmScreenshot")
   public byte[] vmScreenshot;

   public String[] getIpAddresses() {
      // A null or empty list, or one whose first entry is null, is shown as a single "--" entry.
      if (ipAddressesInternal == null || ipAddressesInternal.length == 0
            || ipAddressesInternal[0] == null) {
         return new String[] { NO_DATA };
      }
      return ipAddressesInternal;
   }

   public String getDnsName() {
      if (StringUtil.isNullOrEmpty(dnsNameInternal)) {
         return NO_DATA;
      }

      return dnsNameInternal;
   }

   public String getGuestFullName() {
      // Prefers the name reported by the guest; when that is null or empty, the configured name is
      // returned, which may itself be null.
      return StringUtil.isNullOrEmpty(guestFullNameFromGuestInfo) ? guestFullNameFromConfigInfo
            : guestFullNameFromGuestInfo;
   }

   public String getVmVersion() {
      if (StringUtil.isNullOrEmpty(hwVersion)) {
         return null;
      }
      // Looks up a label keyed by the raw version string appended to the prefix; a null return
      // means no version is known.
      return Util.getLocalizedString("VmHardware.HWVersion.long." + hwVersion);
   }

   public String getToolsStatus() {
      if (StringUtil.isNullOrEmpty(detailedToolsVersionStatus)) {
         return "";
      }

      // The input has the form status|version; for example, "guestToolsNotInstalled|10" gives
      // status guestToolsNotInstalled and version 10. Any split length other than two leaves the
      // version null.
      String[] toolsVersionData =
            detailedToolsVersionStatus.trim().split(VM_TOOLS_STATUS_VERSION_DELIMITER);
      String versionStatus = toolsVersionData[0];
      String toolsVersion = null;
      if (toolsVersionData.length == 2) {
         toolsVersion = toolsVersionData[1];
      }

      // When tools are not running and are reported as not installed, one combined message
      // replaces the two-part text.
      if (GUEST_TOOLS_NOT_RUNNING.equals(toolsRunningStatus)
            && (versionStatus == null || GUEST_TOOLS_NOT_INSTALLED.equals(versionStatus))) {
         return Util.getLocalizedString("guestToolsNotRunningNotInstalled");
      }

      String localizedDetailedToolsVersion =
            localizeDetailedToolsVersionStatus(versionStatus, toolsVersion);
      // The localized running status acts as a format string whose placeholder receives the
      // detailed version text.
      String result =
            String.format(Util.getLocalizedString(toolsRunningStatus),
                  localizedDetailedToolsVersion);

      return result;
   }

   private String localizeDetailedToolsVersionStatus(String versionStatus, String toolsVersion) {
      String result = formatToolsStateLabel(versionStatus);
      if (!StringUtil.isNullOrEmpty(toolsVersion)) {
         // When a version is present, the localized pattern receives the version first and the
         // state label second; without one, the label alone is returned.
         result = String.format(Util.getLocalizedString("detailedToolsVersionStatus"), toolsVersion,
               result);
      }

      return result;
   }

   private String formatToolsStateLabel(String toolsStatus) {
      if (StringUtil.isNullOrEmpty(toolsStatus)) {
         return "";
      }
      // The key is tools.<status>.text; for example, status guestToolsNotInstalled looks up
      // tools.guestToolsNotInstalled.text.
      return Util.getLocalizedString(VM_TOOLS_STATE_PREFIX + toolsStatus + ".text");
   }
}
