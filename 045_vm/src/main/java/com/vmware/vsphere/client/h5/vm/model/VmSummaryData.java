/*
 * Turns the queried properties of one virtual machine into what its summary view shows:
 * label/value rows, usage icons and badges. Each annotated field holds the value at the property
 * path it names; fields under a relationship are read from the host the machine runs on.
 * getSummaryItems calls private helpers that turn null or empty values into empty strings or fall
 * back from guest data to config data, and getToolsInfo builds the nested rows for VMware Tools.
 * getResourceIcons formats the usage numbers, and getBadges picks badges from the OS family, EVC,
 * fault tolerance, HA and encryption fields.
 */
package com.vmware.vsphere.client.h5.vm.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.encryption.CryptoKeyId;
import com.vmware.vim.binding.vim.vm.GuestInfo;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.feature.names.Feature;
import com.vmware.vsphere.client.common.model.BaseSummaryData;
import com.vmware.vsphere.client.common.model.ResourceIconData;
import com.vmware.vsphere.client.commonservice.util.Util;
import com.vmware.vsphere.client.commonservice.util.VmToolsUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@QueryBinding("VirtualMachine")
public final class VmSummaryData extends BaseSummaryData implements ResourceIconData {
   
   /**
    * Used only to record, at debug level, a tools version that cannot be parsed.
    */
   private static final Log _logger = LogFactory.getLog(VmSummaryData.class);
   
   /**
    * Predefined OS families.
    */
   private static final String WINDOWS_GUEST = "windowsGuest";
   /**
    * Family keys compared with guestOsFamilyKey in getBadges and getGuestOSIconClass; any other
    * family gets no OS badge and an empty icon class.
    */
   private static final String LINUX_GUEST = "linuxGuest";

   /**
    * CSS classes for OS icons.
    */
   private static final String WINDOWS_ICON = "vm-ui-icon-guestOsWindows";
   /**
    * Paired one-to-one with the family keys above.
    */
   private static final String LINUX_ICON = "vm-ui-icon-guestOsLinux";

   @Property("VirtualMachine/name")
   public String name;

   @Property("VirtualMachine/guest/hostName")
   private String dnsNameInternal;

   @Property("VirtualMachine/vmIpAddressList")
   private String[] ipAddressesInternal;

   @Property("VirtualMachine/runtime/powerState")
   public VirtualMachine.PowerState powerState;

   /**
    * Preferred over the config value below whenever it is non-empty.
    */
   @Property("VirtualMachine/guest/guestFullName")
   private String guestFullNameFromGuestInfo;

   @Property("VirtualMachine/config/guestFullName")
   private String guestFullNameFromConfigInfo;
   
   @Property("VirtualMachine/config/flags/vbsEnabled")
   private boolean vbsEnabledFromConfigInfo;

   @Property("VirtualMachine/effectiveGuestOsFamily")
   public String guestOsFamilyKey;

   @Property("VirtualMachine/config/version")
   private String hwVersion;

   /**
    * Read through the runtime host relationship, so it is the host's name and not the machine's.
    */
   @Relationship("VirtualMachine/runtime/host")
   @Property("HostSystem/name")
   private String hostName;

   @Property("VirtualMachine/toolsRunningStatus")
   private String toolsRunningStatus;

   @Property("VirtualMachine/detailedToolsVersionStatus")
   private String detailedToolsVersionStatus;

   @Property("VirtualMachine/toolsVersionStatus")
   private String toolsVersionStatus;

   @Property("VirtualMachine/guest/toolsVersion")
   private String toolsVersion;

   @Property("VirtualMachine/guest/toolsInstallType")
   private String toolsInstallType;

   /**
    * Held in megabytes; getResourceIcons passes it with a 1024 * 1024 multiplier, while
    * storageUsageB below is passed with 1.
    */
   @Property("VirtualMachine/summary/quickStats/guestMemoryUsage")
   public long memoryUsageMb;

   @Property("VirtualMachine/summary/quickStats/overallCpuUsage")
   public int cpuUsageMhz;

   @Property("VirtualMachine/summary/storage/committed")
   public long storageUsageB;

   @Property("VirtualMachine/config/template")
   public boolean isTemplate;

   @Property("VirtualMachine/runtime/dasVmProtection/dasProtected")
   public boolean dasProtected;

   @Property("VirtualMachine/runtime/faultToleranceState")
   public VirtualMachine.FaultToleranceState faultToleranceState;
   
   @Property("VirtualMachine/vmEvcEnabled")
   public boolean vmEvcEnabled;
    
   @Property("VirtualMachine/config/keyId")
   private CryptoKeyId cryptoKeyId;
   
   @Property("VirtualMachine/runtime/connectionState")
   private VirtualMachine.ConnectionState connectionState;
   
   @Property("VirtualMachine/runtime/cryptoState")
   private String cryptoState;
   
   /**
    * Both vSAN fields come from the current host; the fault domain row needs vSAN enabled and a
    * non-empty domain name.
    */
   @Relationship("VirtualMachine/runtime/host")
   @Property("HostSystem/config/vsanHostConfig/enabled")
   private boolean vsanEnabled; 
   
   @Relationship("VirtualMachine/runtime/host")
   @Property("HostSystem/config/vsanHostConfig/faultDomainInfo/name")
   private String vsanFaultDomain;
   
   /**
    * Used only to compute the overall tools version status in getToolsInfo.
    */
   private VmToolsUtil toolsUtil = new VmToolsUtil();

   /**
    * Returns an empty array when the list is null or empty or its first entry is null; only the
    * first entry is checked, so later null entries pass through.
    */
   private String[] getIpAddress() {
	  if (ipAddressesInternal == null ||
			  ipAddressesInternal.length == 0 ||
			  ipAddressesInternal[0]==null) {
		  return new String[0];
	  }

      return ipAddressesInternal;
   }

   private String getDnsName() {
	  if (dnsNameInternal==null ||
			  dnsNameInternal.length()==0) {
		  return "";
	  }

      return dnsNameInternal;
   }

   /**
    * Example: guest name empty and config name "Windows 10" gives "Windows 10". If both are null,
    * StringBuilder appends the text "null".
    */
   private String getGuestFullName() {
      StringBuilder guestFullName = new StringBuilder();

      if (guestFullNameFromGuestInfo != null && guestFullNameFromGuestInfo.length() > 0) {
         guestFullName.append(guestFullNameFromGuestInfo);
      } else {
         guestFullName.append(guestFullNameFromConfigInfo);
      }
      
      if (vbsEnabledFromConfigInfo) {
         // This runs only when the flag is true, and %s prints the boolean, so the suffix is
         // always " - VBS true".
         guestFullName.append(String.format(" - VBS %s", vbsEnabledFromConfigInfo));
      }
      
      return guestFullName.toString();
   }

   /**
    * A null version gives "" without a lookup; otherwise the version is appended to the key prefix
    * and the localized text for that key is returned.
    */
   private String getHwVersion() {
      if (hwVersion == null) {
         return "";
      }

      return Util.getLocalizedString("VmHardware.HWVersion.long." + hwVersion);
   }

   @Override
   public LabelValue[] getSummaryItems() {
      List<LabelValue> summaryItems = new ArrayList<LabelValue>();

      summaryItems.add(new LabelValue("summaryView.guestFullName", getGuestFullName()));
      summaryItems.add(new LabelValue("summaryView.vmVersion", getHwVersion()));
      summaryItems.add(new LabelValue("summaryView.tools", getToolsInfo()));
      summaryItems.add(new LabelValue("summaryView.dnsNameLabel", getDnsName()));
      summaryItems.add(new LabelValue("summaryView.ipAddressLabel", (Object[])getIpAddress()));
      summaryItems.add(new LabelValue("summaryView.hostLabel", hostName));

      // The fault domain row is added last and tagged with the UI_Multi_AZ feature value.
      if (vsanEnabled && vsanFaultDomain != null && vsanFaultDomain.length() > 0) {
         LabelValue faultDomainItem = new LabelValue("summaryView.faultDomain", vsanFaultDomain);
         faultDomainItem.feature = Feature.UI_Multi_AZ.value();
         summaryItems.add(faultDomainItem);
      }

      return summaryItems.toArray(new LabelValue[0]);
   }

   /**
    * The pair's first part is the overall status that toolsUtil derives from the running and
    * detailed version statuses; the second part is the detail rows.
    */
   private Pair<String, LabelValue[]> getToolsInfo() {
      ArrayList<LabelValue> additionalInfo = new ArrayList<LabelValue>();
      String toolsStateLabel = formatToolsStateLabel(toolsVersionStatus);
      String toolsStateInfo = getToolsStateInfo(toolsVersionStatus);
      // The line break goes in only when both parts are non-empty, so no break is left dangling; a
      // missing status gives an empty label.
      String separator = (!StringUtil.isNullOrEmpty(toolsStateLabel) && !StringUtil.isNullOrEmpty(toolsStateInfo))
            ? "</br>" : "";
      String versionStatusLabel = String.format("%s%s%s", toolsStateLabel, separator, toolsStateInfo);

      // Installed tools with a known status get four rows (running status, version, version
      // status, install type); otherwise only the version status row is added.
      if (showInToolsPanel()) {
         additionalInfo.add(new LabelValue("summaryView.tools.runningStatusLabel",
               Util.getLocalizedString(toolsRunningStatus + ".text")));
         // Shows the raw number followed by its dotted form, e.g. "10338 (10.3.2)"; if parsing
         // fails, only a trailing space follows the number.
         additionalInfo.add(new LabelValue("summaryView.tools.versionLabel",
               toolsVersion + " " + getXyzVersion()));

         additionalInfo.add(new LabelValue("summaryView.tools.versionStatusLabel", versionStatusLabel));

         // A missing install type shows the localized "guestToolsNA" text.
         String installType = !StringUtil.isNullOrEmpty(toolsInstallType) ?
               Util.getLocalizedString("guestToolsInstallType." + toolsInstallType)
               : Util.getLocalizedString("guestToolsNA");
         additionalInfo.add(new LabelValue("summaryView.tools.installTypeLabel", installType));
      } else {
         additionalInfo.add(new LabelValue("summaryView.tools.versionStatusLabel", versionStatusLabel));
      }

      return new Pair<String, LabelValue[]>(toolsUtil.getVersionStatus(toolsRunningStatus,
            detailedToolsVersionStatus),
            additionalInfo.toArray(new LabelValue[additionalInfo.size()]));
   }

   /**
    *
    * @return formatted string for the default tools version
    */
   private String getXyzVersion() {
      // A null or non-numeric version throws inside the try; it is logged and yields "", so the
      // tools rows are still built.
      try {
         String ver = toolsVersion;
         int n = Integer.parseInt(ver);
         String retVal = formatXyzVersion(n);
         return retVal;
      } catch (Exception e) {
         _logger.debug("Error while parsing '" + toolsVersion + "'", e);
         return "";
      }
   }

   /**
    * Formats int to xyz format: (major.minor.base)
    */
   private static String formatXyzVersion(int version) {
      // Zero, negative values and Integer.MAX_VALUE give "".
      if (version == -1 || version == Integer.MAX_VALUE || version <= 0)
         return "";

      // The number packs three fields: major is value / 1024, minor the next 5 bits, base the low
      // 5 bits. Example 10338: 10338 / 1024 = 10 with remainder 98, 98 / 32 = 3 and 98 % 32 = 2,
      // giving "(10.3.2)".
      int major = version/1024;
      int minor = ((version%1024)/32);
      int base = ((version % 1024) %32);

      final String format = "(%1$d.%2$d.%3$d)";
      String retVal = String.format(format, major, minor, base);
      return retVal;
   }

   /**
    * Both a missing status and guestToolsNotInstalled return false.
    */
   private boolean showInToolsPanel() {
      if (StringUtil.isNullOrEmpty(toolsVersionStatus)) {
         return false;
      }

      if (GuestInfo.ToolsVersionStatus.guestToolsNotInstalled.toString().equals(toolsVersionStatus)) {
         return false;
      }

      return true;
   }

   /**
    * The status string itself forms the key: status + ".text" here and status + ".info" in
    * getToolsStateInfo.
    */
   private String formatToolsStateLabel(String toolsStatus) {
      if (StringUtil.isNullOrEmpty(toolsStatus)) {
         return "";
      }

      return Util.getLocalizedString(toolsStatus + ".text");
   }

   private String getToolsStateInfo(String toolsStatus) {
      if (StringUtil.isNullOrEmpty(toolsStatus)) {
         return "";
      }

      return Util.getLocalizedString(toolsStatus + ".info");
   }
   
   /**
    * Wrapper for checking if crypto key is present i.e. VM is encrypted
    */
   private boolean isCryptoKeyEmpty(final CryptoKeyId key) {
      // Only a present key object with a non-empty keyId counts as encrypted; a null key or a null
      // or empty id counts as empty.
      if (key != null && key.keyId != null && !key.keyId.isEmpty()) {
         return false;
      }
      return true;
   }

   /*
    * (non-Javadoc)
    *
    * @see com.vmware.vsphere.client.common.model.ResourceIconData#getResourceIcons()
    */
   @Override
   public ResourceIcon[] getResourceIcons() {
      String storageUsed = FormatUtil.getStorageFormatted(storageUsageB, 1L, -1L);
      String cpuUsed =
            FormatUtil.getFrequencyFormatted(cpuUsageMhz, 2, FormatUtil.MHz, -1, true);
      String memoryUsed = FormatUtil.getStorageFormatted(memoryUsageMb, 1024 * 1024, -1);

      // Templates get only the storage icon; other machines get CPU, memory and storage, in that
      // order.
      if (isTemplate) {
         return new ResourceIcon[] { new ResourceIcon("summary.storageUsage", storageUsed,
               "vsphere-icon-storage-summary") };
      } else {
         return new ResourceIcon[] {
               new ResourceIcon("summary.cpuUsage", cpuUsed, "vsphere-icon-cpu-summary"),
               new ResourceIcon("summary.memoryUsage", memoryUsed,
                     "vsphere-icon-memory-summary"),
               new ResourceIcon("summary.storageUsage", storageUsed,
                     "vsphere-icon-storage-summary") };
      }
   }

   @Override
   public Badge[] getBadges() {
      List<Badge> result = new ArrayList<Badge>();
      // At most one OS badge is added; badges follow in the order OS, EVC, FT, HA, encryption.
      if (WINDOWS_GUEST.equals(guestOsFamilyKey)) {
         result.add(new Badge(WINDOWS_ICON, "VmOptionsView.General.GosFamily.Windows", false));
      } else if (LINUX_GUEST.equals(guestOsFamilyKey)) {
         result.add(new Badge(LINUX_ICON, "VmOptionsView.General.GosFamily.Linux", false));
      }

      if (vmEvcEnabled) {
         result.add(new Badge("icon-vSphere-evcEnabled24", "vmEvc.view.evcEnabledLabel",false));
      }

      // Null states become "", so the string compares never throw. The FT badge needs FT state
      // running or enabled and power state poweredOn.
      String ftState = faultToleranceState != null ? faultToleranceState.toString() : "";
      String pState = powerState != null ? powerState.toString() : "";
      if ((ftState.equals("running") || ftState.equals("enabled")) && pState.equals("poweredOn")) {
         result.add(new Badge("icon-vSphere-ftEnabled", "summaryView.badge.ft", false));
      }

      if (dasProtected) {
         result.add(new Badge("icon-vSphere-highAvailability24", "summaryView.badge.ha", false));
      }
      
      if (!isCryptoKeyEmpty(cryptoKeyId)) {
         result.add(new Badge("vm-ui-icon-vmEncrypted", "VmCryptConfig.vmHomeEncrypted", false));
      }

      return result.toArray(new Badge[result.size()]);
   }

   /**
    * Same key-to-icon mapping as the OS badge, with "" for any other family.
    */
   public String getGuestOSIconClass() {
      if (WINDOWS_GUEST.equals(guestOsFamilyKey)) {
         return WINDOWS_ICON;
      } else if (LINUX_GUEST.equals(guestOsFamilyKey)) {
         return LINUX_ICON;
      } else {
         return "";
      }
   }
   
   /**
    * True only when the connection state is invalid and the crypto state string equals the name of
    * the locked state; a null in either gives false.
    */
   public boolean getIsVmLocked() {
      return VirtualMachine.ConnectionState.invalid.equals(connectionState) && 
                VirtualMachine.CryptoState.locked.name().equals(cryptoState);
   }
}
