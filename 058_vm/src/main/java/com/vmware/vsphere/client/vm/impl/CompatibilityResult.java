/*
 * Collects the outcome of a clone compatibility check: its target host, the parent type and an
 * ordered list of typed messages.
 */
package com.vmware.vsphere.client.vm.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.vm.VmCloneSpec;

import java.util.LinkedList;

public final class CompatibilityResult {
   public VmCloneSpec vmCloneSpec;
   public String hostName;
   public String parentType;
   public ManagedObjectReference host;
   public LinkedList<CompatibilityMessage> messages = new LinkedList<CompatibilityMessage>();

   public static String ERROR_MESSAGE_TYPE = "error";
   public static String WARNING_MESSAGE_TYPE = "warning";

   public void addErrorMessage(String message) {
      // addFirst puts every error ahead of all warnings, and newer errors come before older ones;
      // for example, adding W1, then E1, then E2 gives the order E2, E1, W1.
      messages.addFirst(new CompatibilityMessage(message, ERROR_MESSAGE_TYPE));
   }

   public void addWarningMessage(String message) {
      // Warnings are appended, so they keep the order in which they were added, after all errors.
      messages.addLast(new CompatibilityMessage(message, WARNING_MESSAGE_TYPE));
   }

   public class CompatibilityMessage {
      private String message;
      private String type;

      public CompatibilityMessage(String mess, String type) {
         message = mess;
         this.type = type;
      }

      public String getMessage() {
         return message;
      }

      public String getType() {
         return type;
      }
   }
}
