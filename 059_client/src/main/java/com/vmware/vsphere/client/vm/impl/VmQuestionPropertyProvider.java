package com.vmware.vsphere.client.vm.impl;

import com.vmware.cis.data.model.DerivedProperty;
import com.vmware.cis.data.model.SourceProperty;
import com.vmware.vim.binding.impl.vmodl.KeyAnyValueImpl;
import com.vmware.vim.binding.vim.ElementDescription;
import com.vmware.vim.binding.vim.vm.Message;
import com.vmware.vim.binding.vim.vm.QuestionInfo;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;

/**
 * Sets the correct summary field, so that properly localized message can be
 * displayed
 */
public class VmQuestionPropertyProvider {

   /**
    *
    * @param question
    * @return the question with localized texts, or null if there is none.
    */
   @DerivedProperty("VirtualMachine/localizedQuestion")
   public static QuestionInfo getLocalizedQuestion(
      @SourceProperty("VirtualMachine/runtime/question")
      QuestionInfo question) {

      // A null question gives null. Otherwise the given object is modified in place and the same
      // instance is returned.
      if (question == null) {
         return null;
      }

      // Localize each message and join them into the question text
      StringBuilder msgTexts = new StringBuilder();
      for (Message msg : question.getMessage() != null ? question.getMessage() : new Message[0]) {

         KeyAnyValue[] args = null;
         if (msg.getArgument() != null) {
            // Arguments are keyed by position starting at "1", so the first argument gets key "1"
            // and the second "2".
            args = new KeyAnyValue[msg.getArgument().length];
            for (Integer i = 0; i < msg.getArgument().length; i++) {
               KeyAnyValueImpl arg = new KeyAnyValueImpl();
               arg.setKey(Integer.toString(i + 1));
               arg.setValue(msg.getArgument()[i]);
               args[i] = arg;
            }
         }

         String msgText = LocalizationUtil.getLocalizedMessage(msg.getId(), args);
         // Each message keeps its own localized text, and the question text is those texts
         // concatenated with no separator.
         msg.setText(msgText);
         msgTexts.append(msgText);
      }
      if (question.getMessage() != null) {
         question.setText(msgTexts.toString());
      }

      // Update summary field of choices
      if (question.getChoice() != null) {
         if (question.getChoice().getChoiceInfo() != null) {
            for (ElementDescription choice : question.getChoice().getChoiceInfo()) {
               // Each choice's label is used as a message key, and the localized result replaces
               // the choice's summary.
               String summary = LocalizationUtil.getLocalizedMessage(choice.getLabel());
               choice.setSummary(summary);
            }
         }
      }

      return question;
   }
}
