/*
 * Turns a pending question on a virtual machine into an issue of status QUESTION. getIssues reads
 * the VM's name and runtime.question in one query, and convertToIssue builds the issue from them.
 * No pending question means no issue. Query failures are logged and rethrown wrapped in a
 * RuntimeException.
 */
package com.vmware.vsphere.client.vm.issue.impl;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.QuestionInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.monitor.IssueInfo;
import com.vmware.vise.core.model.monitor.IssueStatus;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.issue.impl.IssueAdapterBase;
import com.vmware.vsphere.client.vm.util.Util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Issue adapter for VmQuestionIssue.
 */
@type("Issue,VmQuestionIssue")
public class VmQuestionIssueAdapter extends IssueAdapterBase {

   private static final String VM_QUESTION_ISSUE_TYPE = "VmQuestionIssue";
   private static final String VM_NAME_PROPERTY = "name";
   private static final String VM_QUESTION_PROPERTY = "runtime.question";

   private static final Log _logger = LogFactory.getLog(VmQuestionIssueAdapter.class);

   private DataService _dataService;

   public VmQuestionIssueAdapter(DataService dataService) {
      super(VM_QUESTION_ISSUE_TYPE);
      _dataService = dataService;
   }

   @Override
   protected IssueData[] getIssues(QuerySpec querySpec, RequestContext context) {
      Object entity = extractEntityFromQuerySpec(querySpec);
      // Non-VM entities get an empty result.
      if (entity instanceof ManagedObjectReference
            && ManagedObjectUtil.isOfType((ManagedObjectReference) entity, VirtualMachine.class.getSimpleName())) {

         String vmName = null;
         QuestionInfo questionInfo = null;

         try {
            PropertyValue[] propertyValues = QueryUtil.getProperties(_dataService, entity,
                  new String[] { VM_NAME_PROPERTY, VM_QUESTION_PROPERTY });

            for (PropertyValue propertyValue : propertyValues) {
               if (VM_NAME_PROPERTY.equals(propertyValue.propertyName)) {
                  vmName = (String) propertyValue.value;
               } else if (VM_QUESTION_PROPERTY.equals(propertyValue.propertyName)) {
                  questionInfo = (QuestionInfo) propertyValue.value;
               }
            }

            // A missing name is only logged, and the issue is still built with a null entity name.
            if (vmName == null) {
               _logger.warn(String.format("Cound not retrieve VM name for %s", entity.toString()));
            }

         } catch (Exception e) {
            _logger.error(String.format("Error retrieving VM question for %s", entity.toString()), e);
            throw new RuntimeException(e);
         }

         IssueData[] vmQuestionInfos = convertToIssue(entity, vmName, questionInfo);

         return vmQuestionInfos;
      }

      return new IssueData[0];
   }

   private IssueData[] convertToIssue(Object entity, String vmName, QuestionInfo questionInfo) {

      // A null question means nothing is pending, so no issue is produced.
      if (questionInfo == null) {
         return new IssueData[0];
      }

      IssueInfo issueInfo = new IssueInfo();
      issueInfo.typeDisplayName = Util.getLocalizedString("vmQuestionIssue.displayName");
      // The question's own text is used as the description, not a localized string.
      issueInfo.description = questionInfo.text;
      issueInfo.entity = entity;
      issueInfo.entityName = vmName;
      // The whole QuestionInfo travels in details so consumers can read the question and its
      // answer options.
      issueInfo.details = questionInfo;
      issueInfo.status = IssueStatus.QUESTION;

      IssueData issueData = new IssueData();
      // Keying by the question id gives each distinct question its own issue entry.
      issueData.key = questionInfo.id;
      issueData.issueInfo = issueInfo;

      return new IssueData[] { issueData };
   }
}
