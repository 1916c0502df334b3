/*
 * Converts a compatibility check Result into a CompatibilityResult, adding one error message for
 * each error fault and one warning message for each warning fault, in array order. Each text is
 * the fault's getLocalizedMessage(). With appendFaultMessages set, the text of each nested
 * LocalizableMessage is appended on its own line.
 */
package com.vmware.vsphere.client.vm.util;

import com.vmware.vim.binding.vim.vm.check.Result;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vsphere.client.vm.impl.CompatibilityResult;

/**
 * Util class for converting a check Result to CompatibilityResult
 *
 */
public class ValidationResultFormatter {

   /**
    * Format a check result to collection of error and warning messages
    */
   public static CompatibilityResult format(Result result) {
      // By default the nested fault messages are left out.
      return format(result, false);
   }

   /**
    * Format a check result to collection of error and warning messages.
    *
    * @param appendFaultMessages - append detailed fault messages
    */
   public static CompatibilityResult format(Result result, boolean appendFaultMessages) {
      CompatibilityResult compatibilityResult = new CompatibilityResult();
      // A null error or warning array adds no messages.
      if (result.getError() != null) {
         for (Exception e : result.getError()) {
            String localizedMessage = buildFaultMessages(e, appendFaultMessages);
            compatibilityResult.addErrorMessage(localizedMessage);
         }
      }

      if (result.getWarning() != null) {
         for (Exception e : result.getWarning()) {
            String localizedMessage = buildFaultMessages(e, appendFaultMessages);
            compatibilityResult.addWarningMessage(localizedMessage);
         }
      }

      return compatibilityResult;
   }

   private static String buildFaultMessages(Exception e, boolean appendFaultMessages) {
      String faultMessage = e.getLocalizedMessage();
      if (appendFaultMessages) {
         LocalizableMessage[] messages = null;
         if (e instanceof MethodFault) {
            messages = ((MethodFault) e).getFaultMessage();
         } else if (e instanceof RuntimeFault) {
            messages = ((RuntimeFault) e).getFaultMessage();
         }

         if (messages != null) {
            for (LocalizableMessage localizedMessage : messages) {
               if (localizedMessage != null) {
                  // Uses the server-supplied text as it is, with no catalog lookup, and skips null
                  // entries.
                  faultMessage += "\n" + localizedMessage.getMessage();
               }
            }
         }
      }

      return faultMessage;
   }
}
