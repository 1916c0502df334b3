package com.vmware.vsphere.client.h5.network.dvs.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.ProductSpec;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vsphere.client.common.model.BaseSummaryData;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used as a container for DVS summary data received from Queryservice.
 * Most of the members are declared as transient and no getters/setters are in use.
 */
@QueryBinding("AnyDistributedVirtualSwitch")
public final class DvsSummaryData extends BaseSummaryData {

   /**
    * A switch still on this LACP API version, but able to hold multiple LACP groups, gets the LACP
    * upgrade warning.
    */
   private static final String LACP_VERSION_SINGLE_LAG = "singleLag";

   /**
    * Name of the DVS.
    */
   @Property("AnyDistributedVirtualSwitch/name")
   public String name;
   
   /**
    * The product spec data for the switch.
    */
   @Property("AnyDistributedVirtualSwitch/config/productInfo")
   public transient ProductSpec productInfo;

   /**
    * Indicates whether a DVS upgrade is available.
    */
   @Property("AnyDistributedVirtualSwitch/dvsupgrade:actionAvailable")
   public transient boolean dvsUpgradeAvailable;

   /**
    * Indicates whether the NIOC is enabled or disabled.
    */
   @Property("AnyDistributedVirtualSwitch/config/networkResourceManagementEnabled")
   public transient boolean networkResourceManagementEnabled;

   /**
    * Indicates whether NetworkResourceManagement is supported or not for the DVS.
    */
   @Property("AnyDistributedVirtualSwitch/capability/featuresSupported/networkResourceManagementCapability/networkResourceManagementSupported")
   public transient boolean networkResourceManagementSupported;

   /**
    * Indicates whether networkResourceControlVersion3 is supported or not for the DVS.
    */
   @Property("AnyDistributedVirtualSwitch/capability/featuresSupported/networkResourceManagementCapability/networkResourceControlVersion3Supported")
   public transient boolean networkResourceControlVer3Supported;

   /**
    * Network Resource Management Version.
    */
   @Property("AnyDistributedVirtualSwitch/networkResourceManagementVersion")
   public transient int networkResourceManagementVersion;

   /**
    * Health check configuration 
    */
   @Property("AnyDistributedVirtualSwitch/config/healthCheckConfig")
   public DistributedVirtualSwitch.HealthCheckConfig[] healtCheckConfig;

   /**
    * Indicates whether the DVS can accept operations
    */
   @Property("AnyDistributedVirtualSwitch/capability/dvsOperationSupported")
   public transient boolean dvsOperationSupported;

   /**
    * Indicates whether host can support multiple lacp groups.
    */
   @Property("AnyDistributedVirtualSwitch/capability/featuresSupported/lacpCapability/multiLacpGroupSupported")
   public transient boolean multiLacpGroupSupported;

   /**
    * Lacp version
    */
   @Property("AnyDistributedVirtualSwitch/config/lacpApiVersion")
   public transient String lacpApiVersion;


   /**
    * Assumes productInfo is non-null. Items are always manufacturer first, then version.
    */
   @Override
   public LabelValue[] getSummaryItems() {
      List<LabelValue> summaryItems = new ArrayList<>();
      // Manufacturer.
      summaryItems.add(new LabelValue("DvsSummaryView.manufacturer", productInfo.getVendor()));

      // Version.
      summaryItems.add(new LabelValue("DvsSummaryView.version", getVersionInfo()));

      return summaryItems.toArray(new LabelValue[summaryItems.size()]);
   }

   @Override
   public Badge[] getBadges() {
      List<Badge> listBadges = new ArrayList<>();
      // Indicate VMware products manufacturer.
      if (NetworkUtil.isVmwareVendor(productInfo.getVendor())) {
         listBadges.add(new Badge("icon-vSphere-vmwareDvs24", "DvsSummaryView.vmwareDvsTooltip", false));
      }
      // Indicate IORM is enabled.
      if (this.networkResourceManagementEnabled && this.networkResourceManagementSupported) {
         // The badge needs NIOC to be both enabled and supported. Enabled alone is not enough.
         listBadges.add(new Badge("icon-vSphere-iorm24", "DvsSummaryView.iormEnabled", false));
      }
      boolean isHealthCheckEnabled = getIsHealthCheckEnabled();
      // Indicate Health Check is enabled.
      if (isHealthCheckEnabled) {
         listBadges.add(new Badge("icon-vSphere-healthCheck24", "DvsSummaryView.healthcheckTooltip", false));
      }

      return listBadges.toArray(new Badge[listBadges.size()]);
   }

   /**
    * Checks if there is any healthCheckConfig with enabled flag.
    * 
    * @return Boolean value indicating if Health Check is enabled.
    */
   public boolean getIsHealthCheckEnabled() {
      // A null or empty health check array counts as disabled.
      if (ArrayUtil.isNullOrEmpty(healtCheckConfig)) {
         return false;
      }

      for (DistributedVirtualSwitch.HealthCheckConfig config : healtCheckConfig) {
         // One enabled config is enough to report health check as enabled.
         if (config.getEnable()) {
            return true;
         }
      }

      return false;
   }

   private boolean isLacpUpgradeAvailable() {
      // Calling equals on the constant keeps a null lacpApiVersion from throwing; null simply
      // yields false.
      return dvsOperationSupported && multiLacpGroupSupported && LACP_VERSION_SINGLE_LAG.equals(lacpApiVersion);
   }

   private boolean isNiocUpgradeAvailable() {
      // Versions 1 and 2 qualify, and so does an unset version of 0, as long as version 3 is
      // supported.
      return dvsOperationSupported && networkResourceControlVer3Supported && networkResourceManagementVersion < 3;
   }

   /**
    * Returns the product version alone, or the version followed by one combined warning. The DVS,
    * LACP and NIOC texts are joined in that order with no separator added here, then wrapped once
    * in the outer upgrade message. For example, with the LACP and NIOC upgrades both available,
    * the result is [version, upgradeWarning(lacpText + niocText)].
    */
   private String[] getVersionInfo() {
      ArrayList<String> versionInfo = new ArrayList<>();
      versionInfo.add(this.productInfo.getVersion());
      // Starting from an empty string lets the later parts be appended even when no DVS upgrade is
      // available.
      String upgradeWarning = "";
      if (this.dvsUpgradeAvailable) {
         upgradeWarning = NetworkStringUtil.getString("dvsSummary.upgradeDvsWarning");
      }
      if (isLacpUpgradeAvailable()) {
         upgradeWarning += NetworkStringUtil.getString("dvsSummary.upgradeLacpWarning");
      }

      if (isNiocUpgradeAvailable()) {
         upgradeWarning += NetworkStringUtil.getString("dvsSummary.upgradeNiocWarning");
      }

      // The outer message is added only when at least one upgrade applies.
      if (!StringUtil.isNullOrEmpty(upgradeWarning)) {
         versionInfo.add(NetworkStringUtil.getString("dvsSummary.upgradeWarning", upgradeWarning));
      }
      return versionInfo.toArray(new String[versionInfo.size()]);
   }

}
