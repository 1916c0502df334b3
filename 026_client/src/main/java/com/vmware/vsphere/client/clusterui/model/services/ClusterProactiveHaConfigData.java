/*
 * Query binding that reads a cluster's Proactive HA (infrastructure update HA) settings and turns
 * them into values ready for display. getClusterProviders pairs each health update provider
 * registered on the cluster with a flag telling whether its id appears in the configured provider
 * list. getProactiveHaRemediationLevel folds the moderate and severe remediation types into one of
 * three level names. Both methods only read fields filled by the query, so they can be called in
 * any order.
 */
package com.vmware.vsphere.client.clusterui.model.services;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.cluster.InfraUpdateHaConfigInfo;
import com.vmware.vsphere.client.cluster.ha.proactive.ProviderModel;
import com.vmware.vsphere.client.clusterui.model.ClusterProviderModel;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@QueryBinding("ClusterComputeResource")
public class ClusterProactiveHaConfigData extends IdentifiableQueryBinding {
   private static final Log _logger = LogFactory.getLog(ClusterProactiveHaConfigData.class);

   @Property("ClusterComputeResource/configurationEx/infraUpdateHaConfig.enabled")
   public boolean infraUpdateHaEnabled;

   @Property("ClusterComputeResource/configurationEx/infraUpdateHaConfig/behavior")
   public String behaviorInfraUpdate;

   @Property("ClusterComputeResource/configurationEx/infraUpdateHaConfig/moderateRemediation")
   public transient String moderateRemediation;

   @Property("ClusterComputeResource/configurationEx/infraUpdateHaConfig/severeRemediation")
   public transient String severeRemediation;

   @Property("ClusterComputeResource/healthUpdateProviders")
   public transient ProviderModel[] registeredOnClusterHealthUpdateProviders;


   @Property("ClusterComputeResource/configurationEx/infraUpdateHaConfig/providers")
   public transient String[] enabledOnClusterProviders;

   /**
    * Returns one entry per registered provider, in the same order; a null or empty registration
    * array yields an empty array, never null.
    */
   public ClusterProviderModel[] getClusterProviders() {
      if (ArrayUtils.isEmpty(registeredOnClusterHealthUpdateProviders)) {
         return new ClusterProviderModel[0];
      }

      ClusterProviderModel[] clusterProviderModelResult = new ClusterProviderModel[registeredOnClusterHealthUpdateProviders.length];

      for (int i = 0; i < clusterProviderModelResult.length; i++) {
         ProviderModel tempProviderModel = registeredOnClusterHealthUpdateProviders[i];
         ClusterProviderModel clusterProviderModel = new ClusterProviderModel(tempProviderModel);
         // A provider counts as enabled only when the configured list is non-empty and holds its
         // id; with providers a and b registered and only b configured, a gets false and b gets
         // true.
         clusterProviderModel.isEnabled =
                 !ArrayUtils.isEmpty(enabledOnClusterProviders)
                         && Arrays.asList(enabledOnClusterProviders).contains(tempProviderModel.idProvider);
         clusterProviderModelResult[i] = clusterProviderModel;
      }
      return clusterProviderModelResult;
   }

   /**
    * Missing remediation values are only logged; the comparisons below match neither mode against
    * null, so such a cluster lands on the maintenance default.
    */
   public String getProactiveHaRemediationLevel() {
      if (moderateRemediation == null) {
         _logger.warn("moderateRemediation property is not set, remediation level is defaulting to maintenance.");
      }
      if (severeRemediation == null) {
         _logger.warn("severeRemediation property is not set, remediation level is defaulting to maintenance.");
      }

      String quarantineMode = InfraUpdateHaConfigInfo.RemediationType.QuarantineMode.toString();
      String maintenanceMode = InfraUpdateHaConfigInfo.RemediationType.MaintenanceMode.toString();

      // Quarantine for both gives quarantine; moderate quarantine with severe maintenance gives
      // balanced; every other combination, including moderate maintenance with severe quarantine,
      // falls through to maintenance.
      if (quarantineMode.equals(moderateRemediation) && quarantineMode.equals(severeRemediation)) {
         return "quarantine";
      } else if (maintenanceMode.equals(severeRemediation) && quarantineMode.equals(moderateRemediation)) {
         return "balanced";
      }

      return "maintenance";
   }
}
