/*
 * Produces at most one informational issue for a virtual machine whose isClusterVM property is
 * true. getIssues takes the entity from the query spec and handles it only when it is a
 * VirtualMachine reference. For such a reference it queries name and isClusterVM through the
 * QueryService by model key, then hands the result to convertToIssue, which builds the single
 * IssueData from localized strings. Other entities, an empty query result and VMs whose flag is
 * not true all yield an empty array. Query failures are logged and rethrown unchecked.
 */
package com.vmware.vsphere.client.vm.issue.impl;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.monitor.IssueInfo;
import com.vmware.vise.core.model.monitor.IssueStatus;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.issue.impl.IssueAdapterBase;
import com.vmware.vsphere.client.vm.util.Util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reports an informational issue for VMs that are cluster VMs.
 */
@type("Issue,VmAccessNotificationIssue")
public class VmAccessNotificationIssueAdapter extends IssueAdapterBase {
   private static final String VM_ACCESS_NOTIFICATION_ISSUE_TYPE = "VmAccessNotificationIssue";
   private static final String VM_NAME_PROPERTY = "name";
   /**
    * Selected second, so its value is read at index 1 of the returned property list.
    */
   private static final String IS_CLUSTER_VM = "isClusterVM";

   private static final Log _logger = LogFactory.getLog(VmAccessNotificationIssueAdapter.class);
   /**
    * Obtained once from the factory at construction and reused for every request.
    */
   private final QueryService queryService;

   public VmAccessNotificationIssueAdapter(QueryServiceFactory queryServiceFactory) {
      super(VM_ACCESS_NOTIFICATION_ISSUE_TYPE);
      this.queryService = queryServiceFactory.getQueryService();
   }

   /**
    * Returns an empty array for anything but a cluster VM, otherwise the single notification from
    * convertToIssue.
    */
   @Override
   protected IssueData[] getIssues(QuerySpec qs, RequestContext requestContext) {
      Object entity = extractEntityFromQuerySpec(qs);
      // The type check compares the reference type to the simple name "VirtualMachine"; other
      // entities fall through to the empty array at the end.
      if (entity instanceof ManagedObjectReference
            && ManagedObjectUtil.isOfType((ManagedObjectReference)entity, VirtualMachine.class.getSimpleName())) {
         String vmName = null;
         boolean isClusterVM = false;
         try {
            ManagedObjectReference vmRef = (ManagedObjectReference) entity;
            // Filters on @modelKey equal to the reference, so the select order fixes the value
            // positions: index 0 is name and index 1 is isClusterVM.
            ResultSet res = queryService.select(VM_NAME_PROPERTY, IS_CLUSTER_VM).from(VirtualMachine.class.getSimpleName())
                  .where(new PropertyPredicate("@modelKey", PropertyPredicate.ComparisonOperator.EQUAL, vmRef)).fetch();
            // With no matching item there is nothing to judge, so the method warns and reports
            // nothing.
            if (res.getItems().isEmpty()) {
               _logger.warn(String.format("Cound not retrieve properties for %s", entity.toString()));
               return new IssueData[0];
            } else {
               // Only the first returned item is read.
               ResourceItem vmProps = res.getItems().get(0);
               vmName = (String) vmProps.getPropertyValues().get(0);
               // Boolean.TRUE.equals treats null or a non-Boolean value as false, so a VM without
               // the property gets no issue.
               isClusterVM = Boolean.TRUE.equals(vmProps.getPropertyValues().get(1));
               // A missing name is only logged; the issue is still built later with a null
               // entityName.
               if (vmName == null) {
                  _logger.warn(String.format("Cound not retrieve VM name for %s", entity.toString()));
               }
            }
         } catch(Exception e) {
            _logger.error(String.format("Error retrieving isClusterVM for %s", entity.toString()), e);
            // Any failure, including a ClassCastException from the name cast, surfaces to the
            // caller as an unchecked exception rather than as an empty result.
            throw new RuntimeException(e);
         }

         if (!isClusterVM) {
            return new IssueData[0];
         }

         IssueData[] clusterVMNotification = convertToIssue(entity, vmName);
         return clusterVMNotification;
      }
      return new IssueData[0];
   }

   /**
    * Always returns exactly one issue with INFO status. The key is entity.toString(), so each VM
    * reference yields one stable key.
    */
   private IssueData[] convertToIssue(Object entity, String vmName) {
      IssueInfo issueInfo = new IssueInfo();
      issueInfo.typeDisplayName = Util.getLocalizedString("issue.HADCS.displayName");
      issueInfo.description = Util.getLocalizedString("issue.HADCS.description");
      issueInfo.entity = entity;
      issueInfo.entityName = vmName;
      // No details are attached to this notification.
      issueInfo.details = null;
      issueInfo.status = IssueStatus.INFO;

      IssueData issueData = new IssueData();
      issueData.key = entity.toString();
      issueData.issueInfo = issueInfo;
      return new IssueData[] { issueData };
   }

}
