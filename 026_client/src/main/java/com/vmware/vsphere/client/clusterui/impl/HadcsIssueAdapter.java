/*
 * getIssues takes the entity out of the query spec and only acts on a ClusterComputeResource
 * reference. For such a reference it queries the health status property through the query service,
 * filtered by model key. A nonhealthy value becomes a single ERROR issue with localized texts, and
 * every other outcome yields an empty array.
 */
package com.vmware.vsphere.client.clusterui.impl;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.monitor.IssueInfo;
import com.vmware.vise.core.model.monitor.IssueStatus;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.clusterui.util.Util;
import com.vmware.vsphere.client.issue.impl.IssueAdapterBase;

/**
 * Provides a quorum issue for a cluster. The issue is reported when the
 * cluster's {@code summary.vcsHealthStatus} property is nonhealthy.
 */
@type("Issue,HadcsIssue")
public class HadcsIssueAdapter
      extends IssueAdapterBase {

   private static final String HADCS_ISSUE_TYPE = "HadcsIssue";

   private static final String HADCS_HEALTH_STATUS_PROPERTY =
         "summary.vcsHealthStatus";

   private final QueryService queryService;

   public HadcsIssueAdapter(QueryService queryService) {
      super(HADCS_ISSUE_TYPE);

      this.queryService = queryService;
   }

   /**
    * Never returns null, and returns at most one issue per call.
    */
   @Override
   protected IssueData[] getIssues(QuerySpec querySpec, RequestContext requestContext) {
      Object entity = extractEntityFromQuerySpec(querySpec);

      // This check stops non-reference entities and references of other types before any query is
      // made.
      if (entity instanceof ManagedObjectReference
            && ManagedObjectUtil.isOfType((ManagedObjectReference)entity,
                  ClusterComputeResource.class.getSimpleName())) {

         ResultSet resultSet =
               queryService.select(new String[] { HADCS_HEALTH_STATUS_PROPERTY })
                     .from(new String[] { ClusterComputeResource.class.getSimpleName() })
                     .where(new PropertyPredicate[] { buildIdentityFilter(entity) }).fetch();
         // A cluster that the query does not find produces no issue.
         if (resultSet.getItems().isEmpty()) {
            return new IssueData[0];
         }

         String hadcsHealthStatus =
               (String)resultSet.getItems().get(0).get(HADCS_HEALTH_STATUS_PROPERTY);

         // The comparison is made on the constant, so a null or missing status is treated like any
         // healthy value. Only the exact nonhealthy name raises the issue.
         if (!ClusterComputeResource.VcsHealthStatus.nonhealthy.name().equals(
               hadcsHealthStatus)) {
            return new IssueData[0];
         }

         IssueInfo issueInfo = new IssueInfo();
         issueInfo.description = Util.getLocalizedString("hadcs.quorumIssue.description");
         issueInfo.typeDisplayName = Util.getLocalizedString("hadcs.quorumIssue.displayName");
         issueInfo.entity = entity;
         issueInfo.status = IssueStatus.ERROR;

         IssueData issueData = new IssueData();
         // The entity's string form serves as the issue key, so the same cluster always yields the
         // same key.
         issueData.key = entity.toString();
         issueData.issueInfo = issueInfo;

         return new IssueData[] { issueData };
      }

      return new IssueData[0];
   }

   private PropertyPredicate buildIdentityFilter(Object entity) {
      return new PropertyPredicate("@modelKey",
            PropertyPredicate.ComparisonOperator.EQUAL, entity);
   }
}
