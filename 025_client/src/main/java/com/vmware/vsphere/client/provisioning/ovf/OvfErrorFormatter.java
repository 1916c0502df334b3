/*
 * Turns a list of OVF errors into one localized, newline-separated text. format hands each error
 * to formatErrorObject, which picks a formatter by category: validation errors list their parse
 * issues under a heading, input errors use their own message, and server errors use the first
 * message of the converted vAPI error. Each localizable message is resolved by id, with its
 * arguments passed as key-value pairs keyed by position. Errors that give empty text are left out.
 */
package com.vmware.vsphere.client.provisioning.ovf;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcenter.ovf.OvfError;
import com.vmware.vcenter.ovf.OvfMessage;
import com.vmware.vcenter.ovf.ParseIssue;
import com.vmware.vim.binding.impl.vmodl.KeyAnyValueImpl;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vsphere.client.util.ServerModulesCommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class OvfErrorFormatter {
   private static final String CONJOINER = "\n"; 
   
   /**
    * A null or empty list gives an empty string. Two non-empty messages give the first, a newline,
    * then the second.
    */
   public String format(List<OvfError> errors) {
      String result = "";
      if (CollectionUtils.isEmpty(errors)) {
         return result;
      }
      List<String> messages = new ArrayList<>();
      for (OvfError error : errors) {
         String message = formatErrorObject(error);
         if (StringUtils.isNotEmpty(message)) {
            messages.add(message);
         }
      }
      return StringUtils.join(messages.toArray(new String[messages.size()]), CONJOINER);
   }
   
   /**
    * A category other than the three handled, including null, yields an empty string, which format
    * then skips.
    */
   protected String formatErrorObject(OvfError error) {
      String result = "";
      OvfMessage.Category category = error.getCategory();
      if (OvfMessage.Category.VALIDATION.equals(category)) {
         result = formatParseError(error);
      } else if (OvfMessage.Category.INPUT.equals(category)) {
         result = formatInputError(error);
      } else if (OvfMessage.Category.SERVER.equals(category)) {
         result = formatServerError(error);
      }
      return result;
   }
   
   /**
    * The error structure is converted to a vAPI Error and only its first message is used. A
    * missing structure or an empty message list gives an empty string.
    */
   private String formatServerError(OvfError error) {
      List<LocalizableMessage> errorStackMessages = new ArrayList<>();
      Structure errorStructure = error.getError();
      if (errorStructure != null) {
         com.vmware.vapi.std.errors.Error vapiError
            = (com.vmware.vapi.std.errors.Error) errorStructure._convertTo(com.vmware.vapi.std.errors.Error.class);
         errorStackMessages = vapiError.getMessages();
      }
      LocalizableMessage topMostMessage = CollectionUtils.isNotEmpty(errorStackMessages)    
            ? errorStackMessages.get(0)
            : null;
      return getLocalizedMessage(topMostMessage);
   }

   private String formatInputError(OvfError error) {
      return getLocalizedMessage(error.getMessage());
   }

   /**
    * Example: two issues give three lines, the details heading followed by one formatted line per
    * issue. Without issues, only the generic parse-error text is returned.
    */
   private String formatParseError(OvfError error) {
      List<ParseIssue> issues = error.getIssues();
      String result = "";
      if (CollectionUtils.isNotEmpty(issues)) {
         List<String> messages = new ArrayList<>();
         messages.add(ServerModulesCommonUtil.text("ovf.parseError.details"));
         for (ParseIssue issue : issues) {
            messages.add(ServerModulesCommonUtil.text("ovf.parseIssue.format",
                  getLocalizedMessage(issue.getMessage())));
         }
         result = StringUtils.join(messages.toArray(new String[messages.size()]), CONJOINER);
      } else {
         result = ServerModulesCommonUtil.text("ovf.parseError");
      }
      return result;
   }
   
   /**
    * The argument at index i gets key String.valueOf(i), so three arguments become keys 0, 1 and
    * 2. Null or empty arguments give an empty array.
    */
   private KeyAnyValue[] toKeyAnyValues(List<String> args) {
      if (CollectionUtils.isEmpty(args)) {
         return new KeyAnyValue[0];
      }
      KeyAnyValue[] keyAnyValues = new KeyAnyValueImpl[args.size()];
      for (int i = 0; i < args.size(); i++) {
         keyAnyValues[i] = new KeyAnyValueImpl();
         keyAnyValues[i].setKey(String.valueOf(i));
         keyAnyValues[i].setValue(args.get(i));
      }
      return keyAnyValues;
   }
   
   /**
    * A null message gives an empty string without any lookup.
    */
   private String getLocalizedMessage(LocalizableMessage message) {
      if (message == null) {
         return "";
      }
      return LocalizationUtil.getLocalizedMessage(message.getId(), toKeyAnyValues(message.getArgs()));
   }

}
