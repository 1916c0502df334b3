/*
 * Turns the properties queried for one virtual machine into the data for its summary view:
 * labelled summary items, usage figures with icons, and badges. Annotated fields hold the raw
 * values, and the host name is reached through the VM's runtime host. getSummaryItems builds the
 * items in a fixed order from private helpers that turn missing values into empty strings or
 * arrays and look up display text by resource key through ModulesApiUtil. The same encryption test
 * drives both the encryption item and the encryption badge. Templates get different output: only a
 * storage figure, and library details in place of checked-out details.
 */
package com.vmware.vsphere.client.h5.vm.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.encryption.CryptoKeyId;
import com.vmware.vim.binding.vim.encryption.KmipClusterInfo;
import com.vmware.vim.binding.vim.vm.GuestInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vise.util.Pair;
import com.vmware.vsphere.client.common.model.BaseSummaryData;
import com.vmware.vsphere.client.common.model.ResourceIconData;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;
import com.vmware.vsphere.client.vm.tools.util.VmToolsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@QueryBinding("VirtualMachine")
public final class VmSummaryData extends BaseSummaryData implements ResourceIconData {

   private static final Log _logger = LogFactory.getLog(VmSummaryData.class);
   /**
    * These family keys are compared with guestOsFamilyKey, and the icon names are shared by
    * getBadges and getGuestOSIconClass so both always pick the same icon.
    */
   private static final String WINDOWS_GUEST = "windowsGuest";
   private static final String LINUX_GUEST = "linuxGuest";
   private static final String WINDOWS_ICON = "vm-ui-icon-guestOsWindows";
   private static final String LINUX_ICON = "vm-ui-icon-guestOsLinux";

   @Property("VirtualMachine/name")
   public String name;

   /**
    * Raw value; getDnsName turns null into an empty string.
    */
   @Property("VirtualMachine/guest/hostName")
   private String dnsNameInternal;

   /**
    * Raw list; getIpAddress decides when it counts as empty.
    */
   @Property("VirtualMachine/vmIpAddressList")
   private String[] ipAddressesInternal;

   @Property("VirtualMachine/runtime/powerState")
   public VirtualMachine.PowerState powerState;

   /**
    * Preferred over the config name below whenever it is non-empty.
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
    * Taken from the name of the host the VM currently runs on, and passed through to the summary
    * unchanged, including null.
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
   public CryptoKeyId cryptoKeyId;

   @Property("VirtualMachine/encryptionProviderManagementType")
   public String encryptionProviderManagementType;

   @Property("VirtualMachine/runtime/connectionState")
   private VirtualMachine.ConnectionState connectionState;

   @Property("VirtualMachine/runtime/cryptoState")
   private String cryptoState;

   @Property("VirtualMachine/vsanFaultDomainName")
   private String vsanFaultDomain;

   /**
    * Maps a template name to its reference; only the first key returned by the map's iterator is
    * ever read.
    */
   @Property("VirtualMachine/checkedOutFromVmTemplate")
   private Map<String, ManagedObjectReference> checkedOutFromVmTemplate;

   /**
    * Only the keys libraryName, libraryUri and libraryItemUri are read, and only for templates.
    */
   @Property("VirtualMachine/managedByLibrary")
   private Map<String, Object> managedByLibrary;

   @Property("VirtualMachine/isClusterVM")
   public boolean isClusterVM;

   /**
    * Used only by getToolsInfo to work out the headline tools status.
    */
   private VmToolsUtil toolsUtil = new VmToolsUtil();

   /**
    * Getter for the virtual machine ipAddress
    */
   private String[] getIpAddress() {
      // The list counts as empty when it is null, has no entries, or has a null first entry; later
      // null entries are kept as they are.
      if (ipAddressesInternal == null || ipAddressesInternal.length == 0
            || ipAddressesInternal[0] == null) {
         return new String[] { };
      }

      return ipAddressesInternal;
   }

   private String getDnsName() {
      if (dnsNameInternal == null || dnsNameInternal.length() == 0) {
         return "";
      }

      return dnsNameInternal;
   }

   /**
    * Getter for the virtual machine guestFullName.
    */
   private String getGuestFullName() {
      StringBuilder guestFullName = new StringBuilder();

      // A null or empty guest-reported name falls back to the config name.
      if (guestFullNameFromGuestInfo != null
                  && guestFullNameFromGuestInfo.length() > 0) {
         guestFullName.append(guestFullNameFromGuestInfo);
      } else {
         guestFullName.append(guestFullNameFromConfigInfo);
      }

      // The suffix is added only when the flag is true.
      if (vbsEnabledFromConfigInfo) {
         guestFullName.append(String.format(" - VBS %s", vbsEnabledFromConfigInfo));
      }

      return guestFullName.toString();
   }

   private String getHwVersion() {
      // With no version the item is an empty string; otherwise the raw version is appended to the
      // resource key and the text is looked up.
      if (hwVersion == null) {
         return "";
      }
      return ModulesApiUtil.getString("VmHardware.HWVersion.long." + hwVersion);
   }

   @Override
   public LabelValue[] getSummaryItems() {
      // The order of adds is the order in which the items are shown.
      List<LabelValue> summaryItems = new ArrayList<>();
      summaryItems.add(new LabelValue("summaryView.guestFullName",
                  getGuestFullName()));
      summaryItems.add(new LabelValue("summaryView.vmVersion",
                 getHwVersion()));

      summaryItems.add(new LabelValue("summaryView.tools",
            getToolsInfo()));
      summaryItems.add(new LabelValue("summaryView.encryption",
            getEncryptionInfo()));
      summaryItems.add(new LabelValue("summaryView.dnsNameLabel",
                  getDnsName()));
      summaryItems.add(new LabelValue("summaryView.ipAddressLabel",
                  getIpAddress()));
      summaryItems.add(new LabelValue("summaryView.hostLabel",
                  hostName));
      // A fault-domain row appears only when a name is present.
      if (StringUtils.isNotEmpty(vsanFaultDomain)) {
         LabelValue faultDomainItem = new LabelValue("summaryView.faultDomain",
               vsanFaultDomain);
         summaryItems.add(faultDomainItem);
      }

      // Add 'Checked out from VM Template' info if the VM is checked out from a VM Template
      if(!isTemplate && this.checkedOutFromVmTemplate != null){
            // The template's name and reference go into one Pair so the item can show the name and
            // point to the template.
            String templateName = this.checkedOutFromVmTemplate.keySet().iterator().next();
            ManagedObjectReference templateRef = this.checkedOutFromVmTemplate.get(templateName);
            summaryItems.add(new LabelValue("summaryView.checkedOutFromVmTemplate",
                        new Pair<>(templateName, templateRef)));
      }
      // Route arguments for the library's related-templates tab are built from the library and
      // item URIs, with the library name as the visible text.
      if (isTemplate && managedByLibrary != null) {
         String libraryName = (String) managedByLibrary.get("libraryName");
         Map<String, Object> routeArgs = new HashMap<>();
         routeArgs.put("objectId", managedByLibrary.get("libraryUri"));
         routeArgs.put("lvSelectedItemId", managedByLibrary.get("libraryItemUri"));
         routeArgs.put("extensionId", "vsphere.core.library.relatedTemplatesPerTypeTab");

         summaryItems.add(new LabelValue("summaryView.managedByLibrary", new Pair<>(
               libraryName, routeArgs)));
      }

      return summaryItems.toArray(new LabelValue[0]);
   }

   /**
    * Returns the overall status from toolsUtil, paired with detail rows; four rows when tools are
    * reported as installed, otherwise only the version-status row.
    */
   private Pair<String, LabelValue[]> getToolsInfo() {
      ArrayList<LabelValue> additionalInfo = new ArrayList<LabelValue>();
      String toolsStateLabel = formatToolsStateLabel(toolsVersionStatus);
      String toolsStateInfo = getToolsStateInfo(toolsVersionStatus);
      // The separator goes in only when both parts are non-empty, so a label "A" with info "B"
      // gives "A</br>B", but with empty info it gives just "A".
      String separator = StringUtils.isEmpty(toolsStateLabel)
            || StringUtils.isEmpty(toolsStateInfo) ? "" : "</br>";
      String versionStatusLabel = String.format("%s%s%s", toolsStateLabel,
            separator, toolsStateInfo);

      if (showInToolsPanel()) {
         additionalInfo.add(new LabelValue("summaryView.tools.runningStatusLabel",
               ModulesApiUtil.getString(toolsRunningStatus + ".text")));

         // For example, toolsVersion "10346" gives "10346 (10.3.10)"; a value that does not parse
         // gives "10346 " with nothing after the space.
         additionalInfo.add(new LabelValue("summaryView.tools.versionLabel",
               toolsVersion + " " + getXyzVersion()));

         additionalInfo.add(new LabelValue("summaryView.tools.versionStatusLabel",
               versionStatusLabel));

         // A missing install type shows the not-available text instead of building a key from an
         // empty value.
         String installType = StringUtils.isNotEmpty(toolsInstallType)
               ? ModulesApiUtil.getString("guestToolsInstallType." + toolsInstallType)
               : ModulesApiUtil.getString("guestToolsNA");
         additionalInfo.add(new LabelValue("summaryView.tools.installTypeLabel",
               installType));
      } else {
         additionalInfo.add(new LabelValue("summaryView.tools.versionStatusLabel",
               versionStatusLabel));
      }

      // The first part comes from both the running status and the detailed version status; the
      // second part is the rows built above.
      return new Pair<>(
            toolsUtil.getVersionStatus(toolsRunningStatus, detailedToolsVersionStatus),
            additionalInfo.toArray(
                  new LabelValue[additionalInfo.size()]
                  ));
   }

   /**
    * Returns a message key and an icon class; an unencrypted VM gets the "none" key with an empty
    * icon.
    */
   private Pair<String, String> getEncryptionInfo() {
      if (!isCryptoKeyEmpty(cryptoKeyId)) {
         // This test comes first because trust-authority is also a non-null type and needs its own
         // icon.
         if (KmipClusterInfo.KmsManagementType.trustAuthority.toString().equals(encryptionProviderManagementType)) {
            return new Pair<>(String.format("summaryView.encryption.%s",
                  encryptionProviderManagementType),
                  "vm-ui-icon-vmEncryptedWithTrustedKey");
         }

         // Any other named provider type is put into the key; with no type the generic encrypted
         // key is used.
         if (encryptionProviderManagementType != null) {
            return new Pair<>(String.format("summaryView.encryption.%s",
                  encryptionProviderManagementType),
                  "vm-ui-icon-vmEncrypted");
         } else {
            return new Pair<>(String.format("summaryView.encryption.encrypted"),
                  "vm-ui-icon-vmEncrypted");
         }
      }

      return new Pair<>("summaryView.encryption.none", "");
   }


   /**
    * Any parse failure, including null, is logged at debug level and gives an empty string, so the
    * version row still shows the raw number.
    */
   private String getXyzVersion() {
      try {
         String ver = toolsVersion;
         int n = Integer.parseInt(ver);
         String retVal = formatXyzVersion(n);
         return retVal;
      } catch (Exception e) {
         _logger.debug("Error while parsing '"+ toolsVersion + "'", e);
      }
      return "";
   }

   private static String formatXyzVersion(int version) {
      // -1 and Integer.MAX_VALUE mark a missing or unreadable version
      if (version == -1 ||
          version == Integer.MAX_VALUE ||
          version <= 0) {
         return "";
      }
      // The number packs three parts: value/1024 is x, the remainder over 1024 divided by 32 is y,
      // and what is left over modulo 32 is z. For 10346: 10346/1024 = 10, remainder 106; 106/32 =
      // 3; 106%32 = 10, giving "(10.3.10)".
      int x = (version / 1024);
      int y = ((version % 1024) / 32);
      int z = ((version % 1024) % 32);
      String format = "(%1$d.%2$d.%3$d)";
      String retVal = String.format(format, x, y, z);
      return retVal;
   }


   /**
    * Tools rows are shown only when a version status is present and is not "not installed".
    */
   private boolean showInToolsPanel() {
      if (StringUtils.isEmpty(toolsVersionStatus)) {
         return false;
      }

      if (GuestInfo.ToolsVersionStatus.guestToolsNotInstalled.toString().equals(
            toolsVersionStatus)) {
         return false;
      }

      return true;
   }

   /**
    * An empty status gives an empty label, which also stops the "</br>" separator in getToolsInfo.
    */
   private String formatToolsStateLabel(String toolsStatus) {
      if (StringUtils.isEmpty(toolsStatus)) {
         return "";
      }

      return ModulesApiUtil.getString(toolsStatus + ".text");
   }

   /**
    * Reads the ".info" text for the same status key whose ".text" is used as the label.
    */
   private String getToolsStateInfo(String toolsStatus) {
      if (StringUtils.isEmpty(toolsStatus)) {
         return "";
      }

      return ModulesApiUtil.getString(toolsStatus + ".info");
   }

   @Override
   public ResourceIcon[] getResourceIcons() {
      // Storage is passed with factor 1 and memory with 1048576, the byte count of a megabyte, to
      // match the units of the two fields.
      String storageUsed = FormatUtil.getStorageFormatted(storageUsageB, 1,
            -1);
      String cpuUsed = FormatUtil.getFrequencyFormatted(cpuUsageMhz,
            2, 1000000L, -1, true);
      String memoryUsed = FormatUtil.getStorageFormatted(
            memoryUsageMb, 1048576L, -1);

      // Templates show storage only, because CPU and memory usage are not shown for them.
      if(isTemplate){
         return new ResourceIcon[] {
            new ResourceIcon("summary.storageUsage", storageUsed,
                  "vsphere-icon-storage-summary"),
         };
      }
      return new ResourceIcon[] {
              new ResourceIcon("summary.cpuUsage", cpuUsed,
            "vsphere-icon-cpu-summary"),
      new ResourceIcon("summary.memoryUsage", memoryUsed,
            "vsphere-icon-memory-summary"),
      new ResourceIcon("summary.storageUsage", storageUsed,
            "vsphere-icon-storage-summary"), };
   }

   /**
    * Badges are added in a fixed order: OS family, EVC, fault tolerance, HA, encryption.
    */
   public Badge[] getBadges() {
      List<Badge> result = new ArrayList<>();

      // Add badge for the vm's guest os family.
      if (WINDOWS_GUEST.equals(guestOsFamilyKey)) {
         result.add(new Badge(WINDOWS_ICON, "VmOptionsView.General.GosFamily.Windows", false));
      } else if (LINUX_GUEST.equals(guestOsFamilyKey)) {
         result.add(new Badge(LINUX_ICON, "VmOptionsView.General.GosFamily.Linux", false));
      }

      // Add EVC badge if the VM is an EVC VM (has EVC enabled)
      if (vmEvcEnabled) {
         result.add(new Badge("icon-vSphere-evcEnabled24", "vmEvc.view.evcEnabledLabel", false));
      }

      // Null states become empty strings, so the string comparisons below cannot throw.
      String ftState = faultToleranceState != null ? faultToleranceState.toString() : "";
      String pState = powerState != null ? powerState.toString() : "";
      // The fault-tolerance badge needs both an FT state of "running" or "enabled" and the
      // "poweredOn" power state; an FT-enabled VM that is powered off gets no badge.
      if ((ftState.equals("running") || ftState.equals("enabled")) && pState.equals("poweredOn")) {
         result.add(new Badge("icon-vSphere-ftEnabled", "summaryView.badge.ft", false));
      }

      if (dasProtected) {
         result.add(new Badge("icon-vSphere-highAvailability24", "summaryView.badge.ha", false));
      }

      // Uses the same key test and trust-authority split as getEncryptionInfo, so the badge and
      // the summary item agree.
      if (!isCryptoKeyEmpty(cryptoKeyId)) {
         if (KmipClusterInfo.KmsManagementType.trustAuthority.toString().equals(encryptionProviderManagementType)) {
            result.add(new Badge("vm-ui-icon-vmEncryptedWithTrustedKey",
                  "VmCryptConfig.vmHomeEncryptedWithTrustedProvider", false));
         } else {
            result.add(new Badge("vm-ui-icon-vmEncrypted", "VmCryptConfig.vmHomeEncrypted", false));
         }
      }

      return result.toArray(new Badge[result.size()]);
   }

   /**
    * Get currently reported guest os icon class name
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
    * True if the VM is with invalid connection state and its crypto state is locked.
    * Otherwise, returns false.
    */
   public boolean getIsVmLocked() {
      // Both conditions must hold; a locked crypto state alone, or an invalid connection alone,
      // returns false.
      return VirtualMachine.ConnectionState.invalid.equals(this.connectionState)
            && VirtualMachine.CryptoState.locked.name().equals(cryptoState);
   }

   private boolean isCryptoKeyEmpty(CryptoKeyId key) {
      // A key counts as empty when the key, its keyId, or the keyId text is missing or empty.
      if (key == null || key.keyId == null || key.keyId.isEmpty()) {
         return true;
      }

      return false;
   }

   /**
    * @return whether the VM is checked out from a VM template
    */
   public boolean getIsCheckedOut() {
      // Matches the condition that adds the checked-out row in getSummaryItems.
      return !this.isTemplate && this.checkedOutFromVmTemplate != null;
   }
}
