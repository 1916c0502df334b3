package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.vim.profile.ProfilePropertyPath;
import com.vmware.vim.binding.vim.profile.host.ExecuteResult;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vim.binding.vmodl.LocalizableMessage;

/**
 * The outcome of validating the deferred settings (host customizations) of one host, whether
 * the server validated them as an answer file or by executing the profile: the status and the
 * errors, each with the path of the setting it concerns.
 */
public class DeferredSettingsValidationResult {
   /** The name of an {@link ExecuteResult.Status} constant. */
   public String status;
   public ValidationError[] errors;

   public DeferredSettingsValidationResult(ExecuteResult executeResult) {
      this(executeResult.status, executeResult.error);
   }

   public DeferredSettingsValidationResult(
         ProfileManager.AnswerFileValidationResult answerFileResult) {
      this(answerFileResult.status, answerFileResult.error);
   }

   private DeferredSettingsValidationResult(String status, ExecuteResult.ExecuteError[] errors) {
      this.status = status;
      if (errors != null) {
         this.errors = new ValidationError[errors.length];
         for (int i = 0; i < errors.length; i++) {
            this.errors[i] = new ValidationError(errors[i].path, errors[i].message);
         }
      }
   }

   /**
    * A validation error: the setting it concerns (null when it concerns the whole host) and the
    * message.
    */
   public static class ValidationError {
      public ProfilePropertyPath path;
      public LocalizableMessage message;

      public ValidationError(ProfilePropertyPath path, LocalizableMessage message) {
         this.path = path;
         this.message = message;
      }
   }
}
