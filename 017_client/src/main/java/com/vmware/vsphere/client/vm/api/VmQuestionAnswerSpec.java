package com.vmware.vsphere.client.vm.api;

/**
 * Dto object for answering virtual machine questions. Use the questionId field to identify the
 * question which you want to answer and the answerChoice field to specify a user selected answer.
 * For more details about the answerChoice values see ChoiceOption.choiceInfo.
 */
public class VmQuestionAnswerSpec {
   /**
    * Both values are plain strings with no checks here, so either may be null.
    */
   public String questionId;
   public String answerChoice;
}
