package com.vmware.vsphere.client.vm.summary.model;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vise.data.query.commands.DataModel;
import com.vmware.vise.data.query.commands.Property;
import com.vmware.vise.data.query.commands.Relationship;
import com.vmware.vise.data.query.type;
import com.vmware.vsphere.client.vm.util.Util;

import org.apache.commons.lang3.StringUtils;

@type("VirtualMachine")
public class VmSummaryData extends DataModel {

   /**
    * To extract version information from toolsVersionStatus string.
    */
   private static final String VM_TOOLS_STATUS_VERSION_DELIMITER = "\\|";

   /**
    * Status values compared against the parts of detailedToolsVersionStatus and against
    * toolsRunningStatus.
    */
   private static final String GUEST_TOOLS_NOT_INSTALLED = "guestToolsNotInstalled";
   private static final String GUEST_TOOLS_NOT_RUNNING = "guestToolsNotRunning";
   /**
    * Prefix of localization keys: a status "X" is looked up as "tools.X.text".
    */
   private static final String VM_TOOLS_STATE_PREFIX = "tools.";

   /**
    * Placeholder shown when a value is missing.
    */
   private static final String NO_DATA = "--";

   /**
    * VM name.
    */
   @Property(name="name")
   public String name;

   /**
    * Name of the host where the VM runs.
    */
   @Property(name="name")
   @Relationship(name="runtime.host")
   public String hostName;

   /**
    * Version of the host where the VM runs.
    */
   @Property(name="config.product.version")
   @Relationship(name="runtime.host")
   public String hostVersion;

   /**
    * The IP Addresses of the VM
    */
   @Property(name="vmIpAddressList")
   public transient String[] ipAddressesInternal;

   /**
    * The DNS Name of the VM
    */
   @Property(name="guest.hostName")
   public transient String dnsNameInternal;

   /**
    * Power State of the VM.
    */
   @Property(name="runtime.powerState")
   public VirtualMachine.PowerState powerState;

   /**
    * Guest operating system family.
    */
   @Property(name="effectiveGuestOsFamily")
   public String guestOsFamilyKey;

   /**
    * Full guest operating system name.
    */
   @Property(name="guest.guestFullName")
   public transient String guestFullNameFromGuestInfo;

   /**
    * Full guest operating system name.
    * We will use it as a fallback only in case when guest.guestFullName is empty.
    */
   @Property(name="config.guestFullName")
   public transient String guestFullNameFromConfigInfo;

   /**
    * Host based protection of the VM.
    */
   @Property(name="runtime.dasVmProtection")
   public RuntimeInfo.DasProtectionState dasProtectionState;

   /**
    * VM fault tolerance state.
    */
   @Property(name="runtime.faultToleranceState")
   public VirtualMachine.FaultToleranceState ftState;

   /**
    * Memory used by the VM.
    */
   @Property(name="summary.quickStats.guestMemoryUsage")
   public int memoryUsageMb;

   /**
    * CPU used by the VM.
    */
   @Property(name="summary.quickStats.overallCpuUsage")
   public int cpuUsageMhz;

   /**
    * Storage used by the VM.
    */
   @Property(name="summary.storage.committed")
   public double storageUsageB;

   /**
    * True if the VM is a template.
    */
   @Property(name="config.template")
   public boolean isTemplate;

   /**
    * VM hardware version.
    */
   @Property(name="config.version")
   public transient String hwVersion;

   /**
    * Minimum required EVC mode for the VM.
    */
   @Property(name="runtime.minRequiredEVCModeKey")
   public String minRequiredEVCModeKey;

   /**
    * Set to a non-null value to indicate that the VM runs on a host.
    */
   @Property(name="runtime.host")
   public Object host;

   /**
    * VM tools running state.
    */
   @Property(name="toolsRunningStatus")
   public transient String toolsRunningStatus;

   /**
    * VM tools version status.
    */
   @Property(name="detailedToolsVersionStatus")
   public transient String detailedToolsVersionStatus;

   /**
    * Icon id of the primary icon
    */
   @Property(name="primaryIconId")
   public String primaryIconId;

   /**
    * The screenshot of the vm's console
    */
   @Property(name="vmScreenshot")
   public byte[] vmScreenshot;

   /**
    * Never returns null or an empty array. A null or empty list, or one whose first entry is null,
    * gives {"--"}.
    */
   public String[] getIpAddresses() {
      if (ipAddressesInternal != null && ipAddressesInternal.length != 0 && ipAddressesInternal[0] != null) {
         return ipAddressesInternal;
      } else {
         return new String[]{ NO_DATA };
      }
   }

   /**
    * Null and "" both give the placeholder.
    */
   public String getDnsName() {
      if (StringUtils.isEmpty(dnsNameInternal)) {
         return NO_DATA;
      }

      return dnsNameInternal;
   }

   /**
    * Uses config.guestFullName when the guest-reported name is null or empty. The result is null
    * if both are missing.
    */
   public String getGuestFullName() {
      return StringUtils.isEmpty(guestFullNameFromGuestInfo)
         ? guestFullNameFromConfigInfo
         : guestFullNameFromGuestInfo;
   }

   /**
    * Returns null for an empty hardware version. Otherwise a version v is looked up under
    * "VmHardware.HWVersion.long." + v.
    */
   public String getVmVersion() {
      if (StringUtils.isEmpty(hwVersion)) {
         return null;
      }
      return Util.getLocalizedString("VmHardware.HWVersion.long." + hwVersion);
   }

   public String getToolsStatus() {
      if (StringUtils.isEmpty(detailedToolsVersionStatus)) {
         return "";
      }

      // The trimmed value is split on a literal "|", so "A|B" gives status "A" and version "B". A
      // version is taken only when there are exactly two parts, so "A" or "A|B|C" yield no
      // version.
      String[] toolsVersionData =
         detailedToolsVersionStatus.trim().split(VM_TOOLS_STATUS_VERSION_DELIMITER);
      String toolsVersionStatus = toolsVersionData[0];
      String toolsVersion = null;
      if (toolsVersionData.length == 2) {
         toolsVersion = toolsVersionData[1];
      }

      // special handling for the message when VMware Tools is not running and not installed
      if (GUEST_TOOLS_NOT_RUNNING.equals(toolsRunningStatus) &&
         (toolsVersionStatus == null || GUEST_TOOLS_NOT_INSTALLED.equals(toolsVersionStatus))) {
         return Util.getLocalizedString("guestToolsNotRunningNotInstalled");
      }

      String localizedDetailedToolsVersion =
         localizeDetailedToolsVersionStatus(toolsVersionStatus, toolsVersion);

      // The running status is itself a localization key whose text is a format pattern taking the
      // version label as its argument.
      String result =
         String.format(Util.getLocalizedString(toolsRunningStatus), localizedDetailedToolsVersion);
      return result;
   }

   private String localizeDetailedToolsVersionStatus(String toolsVersionStatus, String toolsVersion) {
      String result = formatToolsStateLabel(toolsVersionStatus);
      if (StringUtils.isNotEmpty(toolsVersion)) {
         // The pattern receives the version first, then the state label.
         result =
            String.format(Util.getLocalizedString("detailedToolsVersionStatus"), toolsVersion, result);
      }
      return result;
   }

   private String formatToolsStateLabel(String toolsStatus) {
      // An empty status yields an empty label without a lookup.
      if (StringUtils.isEmpty(toolsStatus)) {
         return "";
      }

      return Util.getLocalizedString(VM_TOOLS_STATE_PREFIX + toolsStatus + ".text");
   }
}
