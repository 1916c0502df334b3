package com.vmware.vsphere.client.hostprofile.cluster.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.profile.ComplianceManager;
import com.vmware.vim.binding.vim.profile.ComplianceResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.hostprofile.impl.I18nUtil;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClusterProfilePropertyProvider implements PropertyProviderBean {
   private static final Log _logger = LogFactory.getLog(ClusterProfilePropertyProvider.class);

   private static final String CLUSTER_HOST_PROP = "host";
   private static final String HOST_SYSTEM_TYPE = "HostSystem";

   private DataService _dataService;

   /**
    * Constructs ClusterProfilePropertyProvider instance.
    *
    * @param dataService data service used to query related objects
    */
   public ClusterProfilePropertyProvider(DataService dataService) {
      _dataService = dataService;
   }

   /**
    * Data service calls this method to fetch "ComplianceResults" property
    * on Cluster Object.
    *
    * @param clusterRef moref to ClusterComputeResource
    * @return compliance results for the relevant ClusterComputeResource and HostSystems that are members
    * of the relevant Cluster
    * @see ComplianceResult
    * @throws Exception
    */
   @type(value = "ClusterComputeResource")
   public ComplianceResult[] getComplianceResults(ManagedObjectReference clusterRef) throws Exception {
      // Every failure, including the null-argument check below, is logged and then rethrown
      // unchanged.
      try {
         if (clusterRef == null) {
            throw new IllegalArgumentException(I18nUtil.getLocalizedString("profile.error.invalidArguments"));
         }
         ServiceInstanceContent serviceContent = Util.getServiceInstanceContent(clusterRef);
         ManagedObjectReference managerRef = serviceContent.getComplianceManager();

         // ComplianceManager is optional.
         if (managerRef == null) {
            // Returns null rather than an empty array when the server exposes no compliance
            // manager.
            return null;
         }

         ComplianceManager manager = (ComplianceManager) ManagedObjectUtil.getManagedObject(managerRef);

         ArrayList<ComplianceResult> result = new ArrayList<ComplianceResult>();

         // Cluster results come first in the returned array, followed by one entry per member
         // host.
         ComplianceResult[] clusterResult = manager.queryComplianceStatus(
               new ManagedObjectReference[0], new ManagedObjectReference[]{clusterRef});
         if (clusterResult != null) {
            for (ComplianceResult complianceResult : clusterResult) {
               result.add(complianceResult);
            }
         }
         PropertyValue[] props = QueryUtil.getPropertiesForRelatedObjects(
                 _dataService,
                 clusterRef,
                 CLUSTER_HOST_PROP,
                 HOST_SYSTEM_TYPE,
                 new String[] { "hostProfileCompliance" });
         if (!ArrayUtils.isEmpty(props)) {
            for (PropertyValue pv : props) {
               // Each hostProfileCompliance value must be a ComplianceResult, or the cast throws
               // and the catch below logs and rethrows. A null value is added as a null entry.
               result.add((ComplianceResult) pv.value);
            }
         }

         return result.toArray(new ComplianceResult[result.size()]);
      } catch (Exception e) {
         _logger.error(e);
         throw e;
      }
   }

   /**
    * Fetches the specific cluster profile which is associated with the
    * HostSystem or ClusterComputeResource.
    *
    * @param moRef moRef of HostSystem or ClusterComputeResource.
    * @return associated profile, or null if not found.
    * @throws Exception
    */
   @type(value = HOST_SYSTEM_TYPE + ",ClusterComputeResource")
   public ManagedObjectReference getAssociatedClusterProfile(ManagedObjectReference moRef)
                throws Exception {
      try {
         if (moRef == null) {
            throw new IllegalArgumentException(I18nUtil.getLocalizedString("profile.error.invalidArguments"));
         }

         // The content is taken from the original reference, so it also serves the parent cluster
         // on the same server.
         ServiceInstanceContent serviceContent = Util.getServiceInstanceContent(moRef);

         // If we have a HostSystem then do the next:
         // 1. Get the Host's Parent
         // 2. If the parent is a Cluster, then find the associated profile for the cluster.
         // if the parent is not a Cluster(it's Folder) then find the associated profile
         // for the HostSystem.
         if (ManagedObjectUtil.isOfType(moRef, HostSystem.class)) {
             // This will be part of a Property provider so use the data service
             ManagedObjectReference parentRef = (ManagedObjectReference) QueryUtil
                     .getProperty(_dataService, moRef, "parent");
            // A parent that is not a cluster, such as a folder, falls through to a lookup on the
            // host itself.
            if (ManagedObjectUtil.isOfType(parentRef, ClusterComputeResource.class)) {
               return Util.findAssociatedClusterProfile(serviceContent, parentRef);
            }
         }

         return Util.findAssociatedClusterProfile(serviceContent, moRef);
      } catch (Exception e) {
         _logger.error(e);
         throw e;
      }
   }
}
