/*
 * Turns a VM's pending localized question into a single issue with QUESTION status. getIssues
 * queries name and localizedQuestion through the QueryService by model key. convertToIssue then
 * builds the issue from the returned QuestionInfo, using its text as the description. Non-VM
 * entities, an empty query result and a VM with no question all yield an empty array. Query
 * failures are logged and rethrown unchecked.
 */
package com.vmware.vsphere.client.vm.issue.impl;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.QuestionInfo;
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
 * Adapter for VM question issues. This issue type contains questions that are pending user actions to proceed.
 * The VM's localized question, if any, is reported as an issue keyed by the question id.
 */
@type("Issue,VmQuestionIssue")
public class VmQuestionIssueAdapter extends IssueAdapterBase {
   private static final String VM_QUESTION_ISSUE_TYPE = "VmQuestionIssue";
   private static final String VM_NAME_PROPERTY = "name";
   /**
    * Selected second, so its value is read at index 1 of the returned property list.
    */
   private static final String LOCALIZED_VM_QUESTION_PROPERTY = "localizedQuestion";

   private static final Log _logger = LogFactory.getLog(VmQuestionIssueAdapter.class);
   /**
    * Obtained once from the factory at construction and reused for every request.
    */
   private final QueryService queryService;

   public VmQuestionIssueAdapter(QueryServiceFactory queryServiceFactory) {
      super(VM_QUESTION_ISSUE_TYPE);
      this.queryService = queryServiceFactory.getQueryService();
   }

   /**
    * Fetches the VM's name and question, then defers to convertToIssue, which decides between zero
    * and one issue.
    */
   @Override
   protected IssueData[] getIssues(QuerySpec qs, RequestContext requestContext) {
      Object entity = extractEntityFromQuerySpec(qs);
      // Any entity that is not a VirtualMachine reference falls through to the empty array at the
      // end.
      if (entity instanceof ManagedObjectReference
            && ManagedObjectUtil.isOfType((ManagedObjectReference)entity, VirtualMachine.class.getSimpleName())) {
         String vmName = null;
         QuestionInfo questionInfo = null;
         try {
            ManagedObjectReference vmRef = (ManagedObjectReference) entity;
            // Filters on @modelKey equal to the reference; values come back in select order, name
            // first and question second.
            ResultSet res = queryService.select(VM_NAME_PROPERTY, LOCALIZED_VM_QUESTION_PROPERTY).from(VirtualMachine.class.getSimpleName())
                  .where(new PropertyPredicate("@modelKey", PropertyPredicate.ComparisonOperator.EQUAL, vmRef)).fetch();
            // With no matching item the method warns and reports nothing.
            if (res.getItems().isEmpty()) {
               _logger.warn(String.format("Cound not retrieve properties for %s", entity.toString()));
               return new IssueData[0];
            } else {
               // Only the first returned item is read.
               ResourceItem vmProps = res.getItems().get(0);
               vmName = (String) vmProps.getPropertyValues().get(0);
               // A value that is not a QuestionInfo throws ClassCastException, which the catch
               // below logs and rethrows.
               questionInfo = (QuestionInfo) vmProps.getPropertyValues().get(1);
               // A missing name is only logged; the question can still be reported with a null
               // entityName.
               if (vmName == null) {
                  _logger.warn(String.format("Cound not retrieve VM name for %s", entity.toString()));
               }
            }
         } catch(Exception e) {
            _logger.error(String.format("Error retrieving VM question for %s", entity.toString()), e);
            throw new RuntimeException(e);
         }

         IssueData[] vmQuestionInfos = convertToIssue(entity, vmName, questionInfo);
         return vmQuestionInfos;
      }

      return new IssueData[0];
   }

   /**
    * Builds at most one issue from the VM's current question.
    */
   private IssueData[] convertToIssue(Object entity, String vmName, QuestionInfo questionInfo) {
      // No pending question means no issue.
      if (questionInfo == null) {
         return new IssueData[0];
      }

      IssueInfo issueInfo = new IssueInfo();
      issueInfo.typeDisplayName = Util.getLocalizedString("vmQuestionIssue.displayName");
      // The question's own text is the description, rather than a localized string looked up by
      // key.
      issueInfo.description = questionInfo.text;
      issueInfo.entity = entity;
      issueInfo.entityName = vmName;
      // The full QuestionInfo object is passed on as details.
      issueInfo.details = questionInfo;
      issueInfo.status = IssueStatus.QUESTION;

      IssueData issueData = new IssueData();
      // The key comes from the question's id rather than from the entity.
      issueData.key = questionInfo.id;
      issueData.issueInfo = issueInfo;
      return new IssueData[] { issueData };
   }
}
