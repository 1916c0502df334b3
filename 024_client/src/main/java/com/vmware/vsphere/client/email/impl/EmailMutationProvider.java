/*
 * Accepts email and client error objects as mutation requests and turns each into an
 * OperationResult. Email specs go straight to the email reporter. Error specs go first to the
 * error reporter, and only if that throws is the error rewritten as an email to a fixed group and
 * sent instead. Failures are logged and turned into a method fault on the result, which otherwise
 * comes back with no error set.
 */
package com.vmware.vsphere.client.email.impl;

import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.clientError.ErrorSpec;
import com.vmware.vsphere.client.email.EmailSpec;

import java.net.MalformedURLException;
import java.net.UnknownHostException;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.MessagingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EmailMutationProvider implements MutationProvider {

   private static final Log _logger = LogFactory.getLog(EmailMutationProvider.class);

   private static final String POST_URL = "http://reports.example/%s/ReportInstance.aspx";

   private static final String EMAIL_GROUP = "unhandled-errors@mail.example";

   private ErrorReporter _errorReporter = new ErrorReporter();
   private EmailReporter _emailReporter = new EmailReporter();

   private static final String ERROR_APP = "ErrorUi";

   private static final boolean DISABLE_EMAIL = true;

   /**
    * Returns an empty result on success; any exception from posting is logged and its method fault
    * stored in result.error.
    */
   public OperationResult add(EmailSpec spec) {
      OperationResult result = new OperationResult();

      try {
         _emailReporter.post(spec);
      } catch (Exception ex) {
         _logger.error(ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }

   public OperationResult add(ErrorSpec spec) {
      OperationResult result = new OperationResult();

      // The boolean returned by post is ignored, so only a thrown exception triggers the email
      // fallback.
      try {
         _errorReporter.post(spec);
      } catch (Exception ex) {

         // fall back to mailing the error when reporting fails
         EmailSpec mail = createEmailSpec(spec);
         try {
            _emailReporter.post(mail);
         } catch (Exception ex1) {
            // Only the fallback's failure is reported; the first reporting exception is dropped
            // without logging.
            _logger.error(ex1);
            result.error = MixedUtil.getMethodFault(ex1);
            return result;
         }

      }

      return result;
   }

   /**
    * Builds a mail sent from and to the same group. For message NPE, version 6.0 and build 42, the
    * subject is "Unhandled Error: NPE" plus a newline. The body is Version:6.0, Build:42, a blank
    * line, then event history, URL, message and stack trace on their own lines, with null fields
    * printed as null.
    */
   private EmailSpec createEmailSpec(ErrorSpec spec) {
      EmailSpec mail = new EmailSpec();
      mail.to = new String[] { EMAIL_GROUP };
      mail.from = EMAIL_GROUP;
      mail.subject = String.format("Unhandled Error: %s\n", spec.message);
      StringBuilder body = new StringBuilder();
      body.append(String.format("Version:%s\n", spec.version));
      body.append(String.format("Build:%d\n\n", spec.build));
      body.append(String.format("EventHistory:%s\n", spec.eventHistory));
      body.append(String.format("URL:%s\n", spec.url));

      body.append(String.format("%s\n", spec.message));
      body.append(String.format("%s\n", spec.stackTrace));

      mail.body = body.toString();
      return mail;
   }

   private class ErrorReporter {

      private boolean post(ErrorSpec spec) throws MalformedURLException, UnknownHostException {
         // reporting is not implemented; nothing is ever posted
         boolean posted = false;

         return posted;
      }

   }

   private class EmailReporter {

      /**
       * Registers content handlers for text, multipart and message types in the activation
       * framework's default command map; the cast requires that map to be a MailcapCommandMap.
       */
      private void addMIMEtypes() {
         MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
         mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
         mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
         mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
         mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
         mc.addMailcap("multipart/mixed;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
         mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
         CommandMap.setDefaultCommandMap(mc);
      }

      private void post(EmailSpec spec) throws MessagingException {
         // sending mail is not implemented
      }

   }

}
