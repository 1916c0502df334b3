/*
 * Holds cluster properties loaded through query bindings on ClusterComputeResource and turns them
 * into summary label/value rows and feature badges. getSummaryItems chooses one of two row layouts
 * from the isAutonomous flag. Traditional clusters show processor and vMotion counts, plus fault
 * domain names when vSAN is on. Autonomous clusters show processors, an enabled label, the virtual
 * IP, a fixed username and the host count. getBadges adds one badge for each feature that is on.
 * The vSAN fields can also be overwritten through the package-private setvSanProperties.
 */
package com.vmware.vsphere.client.cluster.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vsphere.client.common.model.BaseSummaryData;
import com.vmware.vsphere.client.common.model.ProviderSummaryData;
import com.vmware.vsphere.client.commonservice.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * {@link ClusterSummaryData} is the designated POJO class for the
 * Summary Portlet and Context Panel of a cluster. Hence, its scope of
 * application is limited to cluster summary portlet and cluster context
 * panel.
 *
 */
@QueryBinding("ClusterComputeResource")
public final class ClusterSummaryData extends ProviderSummaryData {
   /**
    * Resolved once per instance during construction, so every autonomous summary reuses the
    * localized text for the key "enabled".
    */
   private final String enabledLabel = Util.getLocalizedString("enabled");

   @Property("ClusterComputeResource/summary/numCpuCores")
   private short numProcessors;

   @Property("ClusterComputeResource/summary/numVmotions")
   private int numVMotionMigrations;

   @Property("ClusterComputeResource/configurationEx/drsConfig/enabled")
   private boolean drsEnabled;

   @Property("ClusterComputeResource/configurationEx/dasConfig/enabled")
   private boolean haEnabled;

   @Property("ClusterComputeResource/wcpEnabled")
   private boolean supervisorCluster;

   @Property("ClusterComputeResource/configurationEx/dpmConfigInfo/enabled")
   private boolean dpmEnabled;

   @Property("ClusterComputeResource/summary/currentEVCModeKey")
   private String evcStatus;

   // vSAN properties
   @Property("ClusterComputeResource/configurationEx/vsanConfigInfo/enabled")
   private boolean vsanEnabled;

   @Property("ClusterComputeResource/isAttested")
   private boolean attested;

   /**
    * Read across the host relationship, so it holds one fault-domain name per host. Entries may
    * repeat or be empty, and createTraditionalClusterItems removes duplicates and empty names
    * before display.
    */
   @Relationship("ClusterComputeResource/host")
   @Property("HostSystem/config/vsanHostConfig/faultDomainInfo/name")
   private String[] vsanFaultDomains;

   @Property("ClusterComputeResource/isAutonomous")
   private boolean isAutonomous;

   @Property("ClusterComputeResource/summary/numHosts")
   private int hostsCount;

   @Property("ClusterComputeResource/virtualIP")
   private String autonomousClusterVirtualIP;

   @Override
   protected long getStorageUnit() {
      // Overrides the base unit with 1024 * 1024 = 1,048,576.
      return 1024 * 1024;
   }


   @Override
   public LabelValue[] getSummaryItems() {
      LabelValue[] summaryItemPairs;

      // The two layouts share only the processor row, so any new row must be added to each builder
      // that should show it.
      if (isAutonomous) {
         summaryItemPairs = createAutonomousClusterItems();
      } else {
         summaryItemPairs = createTraditionalClusterItems();
      }

      return summaryItemPairs;
   }

   @Override
   public Badge[] getBadges() {
      List<Badge> result = new ArrayList<>();

      // Autonomous clusters always get the DRS and HA badges, even when drsEnabled or haEnabled is
      // false.
      if (drsEnabled || isAutonomous) {
         result.add(new Badge("icon-vSphere-distributedResourceScheduler24",
                 "clusterSummaryFeatures.DRS", false));
      }
      if (haEnabled || isAutonomous) {
         result.add(new Badge("icon-vSphere-highAvailability24",
                 "clusterSummaryFeatures.HA", false));
      }
      if (dpmEnabled) {
         result.add(new Badge("icon-vSphere-distributedPowerManagement24",
                 "clusterSummaryFeatures.DPM", false));
      }
      if (supervisorCluster) {
        result.add(new Badge("icon-vSphere-supervisorCluster24",
        		"clusterSummaryFeatures.SupervisorCluster", false));
      }
      if (attested) {
        result.add(new Badge("host-ui-icon-hostAttested",
            "clusterSummaryFeatures.attested", false));
      }
      // Any non-empty EVC mode key counts as EVC being on, while a null or "" key adds no badge.
      if (StringUtils.isNotEmpty(evcStatus)) {
         result.add(new Badge("icon-vSphere-evcEnabled24",
                 "clusterSummaryFeatures.EVC", false));
      }

      // Badges come out in the order of the checks above, from DRS to EVC.
      return result.toArray(new Badge[result.size()]);
   }

   /**
    * Replaces whatever the vSAN bindings loaded. A null or empty faultDomains array, or enabled
    * set to false, suppresses the fault-domain row.
    */
   void setvSanProperties(boolean enabled, String[] faultDomains) {
      this.vsanEnabled = enabled;
      this.vsanFaultDomains = faultDomains;
   }

   private LabelValue[] createTraditionalClusterItems() {
      List<LabelValue> itemPairs = new ArrayList<>();

      itemPairs.add(
         new LabelValue("clusterSummaryProperties.NumProcessors", numProcessors));
      itemPairs.add(
         new LabelValue(
            "clusterSummaryProperties.NumVMotionMigrations",
            numVMotionMigrations));

      // The row appears only when vSAN is on and at least one host entry exists.
      if (vsanEnabled && vsanFaultDomains != null && vsanFaultDomains.length > 0) {
         // LinkedHashSet drops duplicates and keeps first-seen order. For example, hosts reporting
         // {"fd1", "", "fd2", "fd1"} end up as "fd1, fd2" once the empty name is removed.
         Set<String> fdSet = new LinkedHashSet<>(Arrays.asList(vsanFaultDomains));
         Set<String> defaultDomain = new HashSet<String>(){{
            add("");
         }};
         fdSet.removeAll(defaultDomain);

         // If every name was empty, the set is empty here and the row is still added with an empty
         // value.
         String faultDomainValue = String.join(", ", fdSet);
         LabelValue faultDomainItem =
               new LabelValue("summaryView.faultDomains", faultDomainValue);
         itemPairs.add(faultDomainItem);
      }

      return itemPairs.toArray(new LabelValue[0]);
   }

   private LabelValue[] createAutonomousClusterItems() {
      List<LabelValue> itemPairs = new ArrayList<>();

      itemPairs.add(
         new LabelValue("clusterSummaryProperties.NumProcessors", numProcessors));
      itemPairs.add(
         new LabelValue("autonomousClusterSummaryFeatures.autonomous", enabledLabel));
      itemPairs.add(
         new LabelValue("autonomousClusterSummaryFeatures.vIP", autonomousClusterVirtualIP));
      // The username value is a fixed literal and is not read from any bound property.
      itemPairs.add(
         new LabelValue("autonomousClusterSummaryFeatures.username", "administrator@ccp.local"));
      itemPairs.add(
         new LabelValue("autonomousClusterSummaryFeatures.hosts", hostsCount));

      return itemPairs.toArray(new LabelValue[0]);
   }
}
