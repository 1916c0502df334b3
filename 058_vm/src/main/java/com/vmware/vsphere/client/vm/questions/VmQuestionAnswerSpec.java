package com.vmware.vsphere.client.vm.questions;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.updates;

/*******************************************************************************
 *   Data Object Class holding the answer chosen for a pending
 *   virtual machine question.
 *
 ******************************************************************************/
@data
@updates(type = "VirtualMachine", property = "runtime.question")
public class VmQuestionAnswerSpec extends DataObjectImpl {
   
   /**
    * Kept fixed so serialized answers stay compatible across builds.
    */
   private static final long serialVersionUID = 1L;
   
   /**
    * Neither field has a default, so both stay null until assigned.
    */
   public String questionId;
   
   public String answerChoice;


   
}
