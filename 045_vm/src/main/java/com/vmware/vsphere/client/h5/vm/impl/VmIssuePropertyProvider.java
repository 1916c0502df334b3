/*
 * Counts the other virtual machines on the same server that wait on a question whose first message
 * id equals this VM's. The first query reads this VM's runtime/question. If it has at least one
 * message, the second query selects model keys filtered by the same server guid, a model key
 * different from this VM's, and a vmQuestionId equal to that first message id. A missing question,
 * or one with no messages, gives 0.
 */
package com.vmware.vsphere.client.h5.vm.impl;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.vm.QuestionInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;

public class VmIssuePropertyProvider implements PropertyProviderBean {
   private final QueryServiceFactory _queryServiceFactory;
   private static final String VM_QUESTION_PROP_NAME = "runtime/question";
   private static final String VM_QUESTION_FIRST_MESSAGE_ID_PROP_NAME = "vmQuestionId";

   public VmIssuePropertyProvider(QueryServiceFactory queryServiceFactory) {
      this._queryServiceFactory = queryServiceFactory;
   }

   /**
    * A new QueryService is obtained from the factory on every call and used for both queries.
    */
   @type("VirtualMachine")
   public int getOtherVmsCountWithSameQuestion(ManagedObjectReference vmRef) {
      QueryService queryService = _queryServiceFactory.getQueryService();

      ResultSet vmQuestionResult = queryService.select(VM_QUESTION_PROP_NAME)
            .from(vmRef.getType())
            .where(new PropertyPredicate(
                  "@modelKey",
                  PropertyPredicate.ComparisonOperator.EQUAL,
                  vmRef))
            .fetch();
      if (vmQuestionResult.getItems() == null || vmQuestionResult.getItems().isEmpty()) {
         return 0;
      }
      // Only runtime/question is selected, so the first property value of the first row is that
      // question.
      QuestionInfo vmQuestion = (QuestionInfo)
            vmQuestionResult.getItems().get(0).getPropertyValues().get(0);
      if (vmQuestion == null || vmQuestion.getMessage() == null
            || vmQuestion.getMessage().length == 0) {
         return 0;
      }

      // Id of the first message of the question
      String firstMessageId = vmQuestion.getMessage()[0].getId();

      // The VM itself is excluded by the NOT_EQUAL predicate, so a VM whose question is shared
      // with no other VM yields 0.
      ResultSet otherVmsResult = queryService.select("@modelKey")
            .from(vmRef.getType())
            .where(new PropertyPredicate(
                        "@instanceUuid",
                        PropertyPredicate.ComparisonOperator.EQUAL,
                        vmRef.getServerGuid()),
                  new PropertyPredicate(
                        "@modelKey",
                        PropertyPredicate.ComparisonOperator.NOT_EQUAL,
                        vmRef),
                  new PropertyPredicate(
                        VM_QUESTION_FIRST_MESSAGE_ID_PROP_NAME,
                        PropertyPredicate.ComparisonOperator.EQUAL,
                        firstMessageId))
            .fetch();

      // A null item list from the second query counts as zero matching VMs.
      int result = otherVmsResult.getItems() == null ? 0 : otherVmsResult.getItems().size();
      return result;
   }
}
