package com.vmware.vsphere.client.h5.vm;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Data holder for information needed to provide answer to the same question and update the other VMs as well
 */
public class MultipleVmQuestionAnswerSpec {
   // Question id for all VMs
   public String questionId;
   // Message id for the questions
   public String firstMessageId;
   // The choice the user made
   public String answerChoice;

   // All of the other VMs to change after the question has been answered for the original VM
   public ManagedObjectReference[] otherVmRefs;
}
