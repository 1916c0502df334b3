/*
 * Reports a warning issue for a cluster that is marked autonomous but has fewer than three hosts.
 * getIssues pulls the entity out of the query spec and, only when it is a cluster reference, reads
 * the autonomous flag and host count through the query service obtained in the constructor. It
 * returns one issue keyed by the cluster reference when the rule is broken, and an empty array in
 * every other case.
 */
package com.vmware.vsphere.client.clusterui.impl;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.monitor.IssueInfo;
import com.vmware.vise.core.model.monitor.IssueStatus;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.clusterui.util.Util;
import com.vmware.vsphere.client.issue.impl.IssueAdapterBase;

import java.util.List;

@type("Issue,AutonomousClusterConfigIssue")
public class AutonomousClusterConfigIssueAdapter extends
        IssueAdapterBase {
   
   private static final String AUTONOMOUS_ISSUE_TYPE = "AutonomousClusterConfigIssue";
   static final String IS_AUTONOMOUS_PROPERTY = "isAutonomous";
   
   static final String HOST_COUNT_PROPERTY = "summary/numHosts";
   
   /**
    * Obtained once from the factory at construction and reused by every getIssues call.
    */
   private final QueryService queryService;


   public AutonomousClusterConfigIssueAdapter(
           QueryServiceFactory queryServiceFactory) {
      super(AUTONOMOUS_ISSUE_TYPE);
      this.queryService = queryServiceFactory.getQueryService();
   }

   @Override
   protected IssueData[] getIssues(QuerySpec querySpec,
           RequestContext context) {
      Object entity = extractEntityFromQuerySpec(querySpec);
      // Only cluster references are checked; any other entity, including null, falls through to
      // the empty result at the end.
      if (entity instanceof ManagedObjectReference
              && ManagedObjectUtil.isOfType(
                      (ManagedObjectReference) entity,
                      ClusterComputeResource.class.getSimpleName())) {
         
        
         // Fetches both properties in one query, filtered to the cluster whose model key equals
         // the requested entity.
         ResultSet result = queryService.select(IS_AUTONOMOUS_PROPERTY, HOST_COUNT_PROPERTY)
                 .from(ClusterComputeResource.class.getSimpleName())
                 .where("@modelKey", PropertyPredicate.ComparisonOperator.EQUAL, entity)
                 .fetch();

         List<ResourceItem> resources = result.getItems();
         // If no matching cluster is found, no issue can be evaluated, so nothing is reported.
         if (resources.isEmpty()) {
            return new IssueData[] {};
         }
         // Only the first result item is read, and the casts rely on the query returning a Boolean
         // and an Integer for these properties.
         Boolean isAutonomous = (Boolean) resources.get(0).get(
                 IS_AUTONOMOUS_PROPERTY);
         Integer hostCount = (Integer) resources.get(0).get(HOST_COUNT_PROPERTY);
         // Boolean.TRUE.equals treats a null flag as not autonomous; for example, an autonomous
         // cluster with 2 hosts yields one WARNING issue, while one with 3 hosts, or a
         // non-autonomous one, yields none.
         if (Boolean.TRUE.equals(isAutonomous) && hostCount < 3) {
            IssueInfo issueInfo = new IssueInfo();
            // Both the description and the display name come from localized resource keys rather
            // than fixed text.
            issueInfo.description = Util.getLocalizedString("autonomousCluster.config.issue.description");
            issueInfo.typeDisplayName = Util.getLocalizedString("autonomousCluster.config.issue.displayName");
            issueInfo.entity = entity;
            issueInfo.status = IssueStatus.WARNING;
            
            IssueData issueData = new IssueData();
            // Key must be unique. In this case since only one issue is found for one entity
            // and is unique within vCenter then the moref.toString() will be unique too
            issueData.key = ((ManagedObjectReference) entity).toString();
            issueData.issueInfo = issueInfo;
            return new IssueData[] { issueData };
         }
      }
      // Return empty issue list if other type is passed in or no issue is found
      return new IssueData[] {};
   }   
}
