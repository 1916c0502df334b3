/*
 * Builds the summary view of a distributed virtual switch from properties that the data query
 * fills in. getSummaryItems returns label/value pairs and getBadges returns icons; both read
 * productInfo, so productInfo must be set before either is called. The version entry comes from
 * getVersionInfo, which appends an upgrade warning assembled from the general upgrade flag and the
 * private LACP and NIOC checks. getIsHealthCheckEnabled is public and also drives the health check
 * badge.
 */
package com.vmware.vsphere.client.h5.network.dvs.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.ProductSpec;
import com.vmware.vsphere.client.common.model.BaseSummaryData;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds summary information for the switch
 *
 */
@QueryBinding("AnyDistributedVirtualSwitch")
public final class DvsSummaryData extends BaseSummaryData {

   public DvsSummaryData() {
   }

   /**
    * The lacpApiVersion value that, together with multi-group support, makes
    * isLacpUpgradeAvailable return true.
    */
   private static final String LACP_VERSION_SINGLE_LAG = "singleLag";

   @Property("AnyDistributedVirtualSwitch/name")
   public String name;

   /**
    * Transient fields are skipped by Java's built-in serialization; they are consumed by the
    * methods below.
    */
   @Property("AnyDistributedVirtualSwitch/config/productInfo")
   public transient ProductSpec productInfo;

   @Property("AnyDistributedVirtualSwitch/dvsupgrade:actionAvailable")
   public transient boolean dvsUpgradeAvailable;
   
   @Property("AnyDistributedVirtualSwitch/config/networkResourceManagementEnabled")
   public transient boolean networkResourceManagementEnabled;

   @Property("AnyDistributedVirtualSwitch/capability/featuresSupported/networkResourceManagementCapability/networkResourceManagementSupported")
   public transient  boolean networkResourceManagementSupported;
   
   @Property("AnyDistributedVirtualSwitch/capability/featuresSupported/networkResourceManagementCapability/networkResourceControlVersion3Supported")
   public transient  boolean networkResourceControlVer3Supported;

   @Property("AnyDistributedVirtualSwitch/networkResourceManagementVersion")
   public transient int networkResourceManagementVersion;

   /**
    * Checked by getIsHealthCheckEnabled; a single enabled entry is enough to turn on the health
    * check badge.
    */
   @Property("AnyDistributedVirtualSwitch/config/healthCheckConfig")
   public DistributedVirtualSwitch.HealthCheckConfig[] healtCheckConfig;

   @Property("AnyDistributedVirtualSwitch/capability/dvsOperationSupported")
   public transient boolean dvsOperationSupported;

   @Property("AnyDistributedVirtualSwitch/capability/featuresSupported/lacpCapability/multiLacpGroupSupported")
   public transient boolean multiLacpGroupSupported;

   @Property("AnyDistributedVirtualSwitch/networkOffloadsEnabled")
   public transient boolean isNetworkOffloadEnabled;
   
   @Property("AnyDistributedVirtualSwitch/config/lacpApiVersion")
   public transient String lacpApiVersion;

   @Property("AnyDistributedVirtualSwitch/numberOfAccessiblePortgroups")
   public int numPortgroups;
   
   @Property("AnyDistributedVirtualSwitch/summary/hostMember/length")
   public int numHosts;
   
   @Property("AnyDistributedVirtualSwitch/allNormalVMOrPrimaryFTVM/length")
   public int numVms;

   @Property("AnyDistributedVirtualSwitch/summary/numPorts")
   public int numPorts;

   @Property("AnyDistributedVirtualSwitch/nsxManagerUrl")
   public String nsxManagerUrl;
   
   /**
    * A boxed Boolean that stays null if unset, which getSummaryItems checks before unboxing.
    */
   @Property("AnyDistributedVirtualSwitch/dvs:hasNsxPortgroups")
   public Boolean hasNsxPortgroups;

   private static final String VMWARE_VENDOR = "VMware";
   private static final String VMWARE_VENDOR_INC = "VMware, Inc.";

   @Override
   public LabelValue[] getSummaryItems() {
      // Items are added in display order: manufacturer, version, the four counts, then the NSX
      // manager URL if present. productInfo must be non-null, or the getVendor call throws.
      List<LabelValue> summaryItems = new ArrayList<LabelValue>();

      summaryItems.add(new LabelValue("DvsSummaryView.manufacturer",
            productInfo.getVendor()));
      summaryItems.add(new LabelValue("DvsSummaryView.version",
            getVersionInfo()));

      // Add number of Networks, Hosts, VMs and Ports
      summaryItems.add(new LabelValue("DvsDetailsView.networks", numPortgroups));
      summaryItems.add(new LabelValue("DvsDetailsView.hosts", numHosts));
      summaryItems.add(new LabelValue("DvsDetailsView.vms", numVms));
      summaryItems.add(new LabelValue("DvsDetailsView.ports", numPorts));
      // The null check comes first so that a missing hasNsxPortgroups does not throw on unboxing;
      // the URL row appears only when the flag is true and the URL is non-null.
      if (hasNsxPortgroups != null && hasNsxPortgroups)
         if (nsxManagerUrl != null)
            summaryItems.add(new LabelValue("DvsDetailsView.nsxManager",
                  nsxManagerUrl));

      return summaryItems.toArray(new LabelValue[summaryItems.size()]);
   }

   public Badge[] getBadges() {
      // Badges are appended in a fixed order: VMware vendor, network resource management, network
      // offloads, health check. Each is decided independently of the others.
      List<Badge> listBadges = new ArrayList<>();

      if (isVmwareVendor(productInfo.getVendor())) {
         listBadges.add(new Badge("icon-vSphere-vmwareDvs24",
               "DvsSummaryView.vmwareDvsTooltip", false));
      }      
      if (this.networkResourceManagementEnabled
            && this.networkResourceManagementSupported) {
         listBadges.add(new Badge("icon-vSphere-iorm24",
               "DvsSummaryView.iormEnabled", false));
      }
      if(this.isNetworkOffloadEnabled){
         listBadges.add(new Badge("icon-vSphere-networkOffloads26",
                 "DvsSummaryView.networkOffloads", false));
      }
      boolean isHealthCheckEnabled = getIsHealthCheckEnabled();
      if (isHealthCheckEnabled) {
         listBadges.add(new Badge("icon-vSphere-healthCheck24",
               "DvsSummaryView.healthcheckTooltip", false));
      }
      return listBadges.toArray(new Badge[listBadges.size()]);
   }

   public boolean getIsHealthCheckEnabled() {
      // Returns false for a null or empty array, true as soon as one entry is enabled, and false
      // if none is.
      if (ArrayUtils.isEmpty(healtCheckConfig)) {
         return false;
      } else {
         for (DistributedVirtualSwitch.HealthCheckConfig config : healtCheckConfig) {
            if (config.getEnable()) {
               return true;
            }
         }
         return false;
      }
   }

   /**
    * Check if LACP multiple group upgrade is available.
    *
    * @return true if upgrade available, false if not
    */
   private boolean isLacpUpgradeAvailable() {
      // Example: operations supported, multi-group supported and lacpApiVersion equal to the
      // constant gives true. A null version gives false without throwing, since equals is called
      // on the constant.
      return dvsOperationSupported && multiLacpGroupSupported
            && LACP_VERSION_SINGLE_LAG.equals(lacpApiVersion);
   }

   /**
    * Check if NIOC v3 upgrade is available.
    *
    * @return true if NIOC v3 upgrade available, false if not
    */
   private boolean isNiocUpgradeAvailable() {
      // Example: with all three flags true, version 2 gives true since 2 < 3, while version 3
      // gives false.
      return dvsOperationSupported && networkResourceManagementSupported
            && networkResourceControlVer3Supported && networkResourceManagementVersion < 3;
   }

   /**
    * Returns the version info.
    *
    * @return An array containing the version and if available, an upgrade
    *         warning
    */
   private String[] getVersionInfo() {
      ArrayList<String> versionInfo = new ArrayList<>();
      versionInfo.add(productInfo.getVersion());

      // Starts empty rather than null so the += lines below append text without producing the word
      // null.
      String upgradeWarning = "";
      if (dvsUpgradeAvailable) {
         upgradeWarning = ModulesApiUtil.getString("dvsSummary.upgradeDvsWarning");
      }

      if (isLacpUpgradeAvailable()) {
         upgradeWarning += ModulesApiUtil.getString("dvsSummary.upgradeLacpWarning");
      }

      if (isNiocUpgradeAvailable()) {
         upgradeWarning += ModulesApiUtil.getString("dvsSummary.upgradeNiocWarning");
      }

      if (StringUtils.isNotEmpty(upgradeWarning)) {
         // Added only when the messages produced text, which is then passed as the argument for
         // the dvsSummary.upgradeWarning message. Example: with LACP and NIOC upgrades only, the
         // argument is the LACP text followed by the NIOC text.
         versionInfo.add(ModulesApiUtil.getString("dvsSummary.upgradeWarning", upgradeWarning));
      }

      return versionInfo.toArray(new String[versionInfo.size()]);
   }

   public static boolean isVmwareVendor(String vendor) {
      // Exact, case-sensitive match against two vendor spellings; null or any other text gives
      // false.
      return VMWARE_VENDOR.equals(vendor) || VMWARE_VENDOR_INC.equals(vendor);
   }
}
