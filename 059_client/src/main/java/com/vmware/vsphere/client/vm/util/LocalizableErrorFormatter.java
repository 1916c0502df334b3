/*
 * Turns a Throwable, usually a vSphere fault, into one localized, multi-line text. The public
 * entry point first normalizes the throwable. It then looks up a '<name>.summary' key, using the
 * fault's bean properties as arguments, and adds no-permission details. Next it appends the
 * fault's nested localizable messages, then the cause's text under a 'cause' heading. Property
 * values that are MethodFaults are formatted the same way, so formatting recurses through both
 * causes and properties. Every method is static, and the only shared state is the logger.
 */
package com.vmware.vsphere.client.vm.util;

import com.vmware.vim.binding.impl.vmodl.KeyAnyValueImpl;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vim.fault.ExtendedFault;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.vmomi.client.common.UnexpectedStatusCodeException;
import com.vmware.vise.core.model.MutableMessageException;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.util.ExceptionUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.util.session.SessionDataContainerMissingException;
import com.vmware.vise.util.session.SessionInvalidatedException;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vise.vim.commons.security.NotAuthenticatedError;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanUtils;

/**
 * Utility class to format faults and other throwables as localized messages.
 */
public class LocalizableErrorFormatter {

   /**
    * Receives warnings for unresolved [data.] tags, missing moRef data and privilege keys that
    * have no translation.
    */
   private static Log _logger = LogFactory.getLog(LocalizableErrorFormatter.class);

   /**
    * message property name
    */
   static final String PROPERTY_NAME_MESSAGE = "message";

   /**
    * localize message property name
    */
   static final String PROPERTY_NAME_LOCALIZED_MESSAGE = "lmsg";

   /**
    * Build a localized message for the specified fault.
    *
    * @param fault - the {@link Throwable} to format
    * @return localized fault message
    */
   public static String buildMessage(Throwable fault) {
      // Starts from an empty builder, so a null fault yields an empty string.
      return buildMessage(fault, new StringBuilder());
   }

   /**
    * Builds the text in a fixed order: top-level message, no-permission detail, nested fault
    * messages, then the cause's text. The final trim removes trailing newlines.
    */
   private static String buildMessage(Throwable fault, StringBuilder builder) {
      if (fault == null) {
         return builder.toString();
      }

      // Normalizes the throwable first, so plain Exceptions, session-loss errors and bare
      // MethodFaults are formatted as their replacements from getErrorInstance.
      fault = (Throwable) getErrorInstance(fault);

      // Get localized message of the fault.
      String message = getLocalizedFaultMessage(fault);
      if (!StringUtil.isNullOrEmpty(message)) {
         builder.append(message);
         builder.append("\n");
      }

      // For a no-permission fault append the missing privilege and the
      // affected object.
      if (fault instanceof NoPermission) {
         builder.append(getNoPermissionFaultMessage((NoPermission) fault));
         builder.append("\n");
      }

      // Localize nested fault message(localizedMessage).
      LocalizableMessage[] faultMessage = null;
      Throwable faultCause = null;
      // Only MethodFault and RuntimeFault add nested messages and a cause here. For any other
      // throwable the Java cause chain is not followed.
      if (fault instanceof MethodFault) {
         MethodFault methodFault = (MethodFault) fault;
         faultMessage = methodFault.getFaultMessage();
         faultCause = methodFault.getFaultCause();
      } else if (fault instanceof RuntimeFault) {
         RuntimeFault runtimeFault = (RuntimeFault) fault;
         faultMessage = runtimeFault.getFaultMessage();
         faultCause = runtimeFault.getFaultCause();
      }

      // infinite recursion protect
      if (faultCause == fault) {
         faultCause = null;
      }

      if (faultMessage != null) {
         // Walks the array from last to first, so the items appear in reverse array order.
         for (int i = faultMessage.length - 1; i >= 0; i--) {
            LocalizableMessage msg = faultMessage[i];
            String msgKey = msg.getKey();
            String lmsg = LocalizationUtil.getLocalizedMessage(msgKey, msg.getArg());
            // The catalog echoes the key when it has no translation; in that case the
            // server-supplied text is used instead.
            if (lmsg.equals(msgKey)) {
               lmsg = msg.getMessage();
            }

            String itemMsg = lmsg;
            // If the text is still empty, falls back to the server text and then to the bare key.
            if (StringUtil.isNullOrEmpty(lmsg)) {
               if (!StringUtil.isNullOrEmpty(msg.getMessage())) {
                  itemMsg = msg.getMessage();
               } else {
                  itemMsg = msg.getKey();
               }
            }
            // Each item is trimmed before the comparison, and an item equal to the top-level
            // message is dropped so it is not shown twice.
            if (!StringUtil.isNullOrEmpty(itemMsg)) {
               itemMsg = itemMsg.trim();

               // skip repeating of the parent fault list
               if (!StringUtil.isNullOrEmpty(message) && message.equals(itemMsg)) {
                  continue;
               }
               builder.append(itemMsg);
               builder.append("\n");
            }
         }
      }

      if (faultCause != null) {
         // Formats the cause through the public entry point with a fresh builder, so it is
         // normalized too; its text is added only when it is non-empty.
         String msg = buildMessage(faultCause);
         if (!StringUtil.isNullOrEmpty(msg)) {
            builder.append("\n");
            builder.append(text("ThrowableProxy.cause"));
            builder.append("\n");
            builder.append(msg);
            builder.append("\n");
         }
      }

      return builder.toString().trim();
   }

   /**
    * Looks up the key '<type>.summary', where type is the faultTypeId for an ExtendedFault and the
    * simple class name otherwise. When the catalog only echoes the key, the result falls back to
    * the throwable's getMessage(), trimmed.
    */
   private static String getLocalizedFaultMessage(Throwable fault) {
      String message = null;
      String key = null;

      try {
         // Each readable bean property of the fault becomes a named argument for the message
         // template.
         KeyAnyValue[] args = constructKeyValuePairs(fault);
         if (fault instanceof ExtendedFault) {
            ExtendedFault extf = (ExtendedFault) fault;
            key = getMessageKey(extf.getFaultTypeId());
            // [data.NAME] tags in the localized template are filled from the ExtendedFault's data
            // pairs.
            message = fillInExtendFaultData(LocalizationUtil.getLocalizedMessage(key, args),
                  extf.getData());
            if (message != null && message.equals(key)) {
               message = null;
            }
         } else {
            key = getMessageKey(fault.getClass().getSimpleName());

            message = LocalizationUtil.getLocalizedMessage(key, args);

            if (message == null || message.equals(key)) {
               // An untranslated HTTP 503 response gets a fixed service-unavailable text rather
               // than the raw exception message.
               if (isServiceNotAvailable(fault)) {
                  message = text("ThrowableProxy.unexpectedStatusCode503");
               } else {
                  message = null;
               }
            }
         }
      } catch (NotAuthenticatedError e) {
         // do nothing for this exception
      }
      // A NotAuthenticatedError thrown in the block above is swallowed, and the code falls through
      // to this same getMessage() fallback.
      if (StringUtil.isNullOrEmpty(message)) {
         message = fault.getMessage();
      }
      if (message != null) {
         message = message.trim();
      }

      return message;
   }

   /**
    * Generate string for message key
    */
   private static String getMessageKey(String errorId) {
      // For example, "NoPermission" becomes "NoPermission.summary".
      return String.format("%s.summary", errorId);
   }

   private static boolean isServiceNotAvailable(Throwable fault) {
      if (fault instanceof UnexpectedStatusCodeException) {
         UnexpectedStatusCodeException unexpectedException = ((UnexpectedStatusCodeException) fault);
         return unexpectedException.getStatusCode() == 503;
      }
      return false;
   }

   /**
    * Returns null when the fault class exposes no bean properties.
    */
   private static KeyAnyValue[] constructKeyValuePairs(Throwable fault) {
      List<KeyAnyValue> args = constructKeyValuePairsInternal(fault);
      if (args == null) {
         return null;
      }

      KeyAnyValue[] result = new KeyAnyValue[args.size()];
      int index = 0;
      for (KeyAnyValue kv : args) {
         // Get the inner exceptions of the exception, if any
         if (kv != null && kv.getValue() instanceof MethodFault) {
            MethodFault mf = (MethodFault) kv.getValue();
            // Replaces the pair's value in place with the fully built text of the nested fault, so
            // it shows up as text inside the outer template.
            kv.setValue(buildMessage(mf));
         }

         result[index] = kv;
         index++;
      }

      return result;
   }

   /**
    * Fill in tags of extended faults.
    */
   private static String fillInExtendFaultData(String msg, KeyValue[] pairs) {
      // Replaces each '[data.NAME]' tag with the value of the pair whose key is NAME. For example,
      // 'Disk [data.id] failed' with the pair id=7 becomes 'Disk 7 failed'. A tag with no matching
      // pair is logged and becomes '<' + the propertyUnset text + '>'.
      String result = msg;
      int start = result.indexOf("[data.");
      if (start == -1 || pairs == null || pairs.length == 0) {
         return result;
      }

      do {
         // 6 is the length of "[data."; the name runs up to the next ']'. An unterminated tag
         // stops the processing and leaves the rest of the text unchanged.
         int end = result.indexOf("]", start + 6);
         if (end == -1) {
            return result;
         }

         String lookup = result.substring(start + 6, end);
         String val = null;

         for (KeyValue kv : pairs) {
            if (lookup.equals(kv.getKey())) {
               // Only the first pair with a matching key is used.
               val = escapeOpenBrace(kv.getValue());
               break;
            }
         }

         if (val == null) {
            _logger.warn("FormatExtensionFaultData: Unable to substitute " + lookup);
            val = String.format("<%s>", text("ThrowableProxy.propertyUnset"));
         }

         // start keeps the tag position. Adding val.length() - 1, plus the +1 in the loop
         // condition, resumes the search just past the inserted value, so tags inside a
         // substituted value are never expanded.
         result = result.substring(0, start) + val + result.substring(end + 1);
         // continue the search right after the substituted value
         start += val.length() - 1;

      } while ((start = result.indexOf("[data.", start + 1)) != -1);

      return result;
   }

   /**
    * Doubles every '{'. For example, 'a{b{c' becomes 'a{{b{{c'; a string with no '{' is returned
    * unchanged.
    */
   private static String escapeOpenBrace(String str) {
      int start = str.indexOf('{');
      if (start == -1) {
         return str;
      }

      String result = "";
      int lastStart = 0;

      do {
         result += str.substring(lastStart, start + 1) + "{";
         lastStart = start + 1;
      } while ((start = str.indexOf('{', lastStart)) != -1);

      result += str.substring(lastStart);

      return result;
   }

   private static List<KeyAnyValue> constructKeyValuePairsInternal(Object instance) {

      // Descriptors come from the runtime class, so inherited getters such as getCause are
      // included too.
      PropertyDescriptor[] descriptors = BeanUtils.getPropertyDescriptors(instance.getClass());
      if (descriptors == null || descriptors.length == 0) {
         return null;
      }

      List<KeyAnyValue> args = new ArrayList<>();
      for (PropertyDescriptor descriptor : descriptors) {
         // The message and lmsg properties are left out of the arguments.
         if (descriptor.getName().equals(PROPERTY_NAME_MESSAGE)
               || descriptor.getName().equals(PROPERTY_NAME_LOCALIZED_MESSAGE)) {
            continue;
         }
         // A getter that throws or cannot be accessed is skipped silently, so its property is
         // simply missing from the arguments.
         try {
            Method method = descriptor.getReadMethod();
            if (method != null) {
               Object value = method.invoke(instance);
               args.add(newKeyValue(descriptor.getName(), value));
            }
         } catch (IllegalAccessException | InvocationTargetException e) {
         }
      }
      return args;
   }

   /**
    * Create a KeyAnyValue pair
    */
   public static KeyAnyValue newKeyValue(String key, Object value) {
      KeyAnyValueImpl kv = new KeyAnyValueImpl();
      kv.setKey(key);
      kv.setValue(value);
      return kv;
   }

   /**
    * Fills the NoPermission.message.format pattern with the privilege path, the localized entity
    * type and the object's reference uid, in that order. A missing privilege id, moRef or moRef
    * type is shown as '?'.
    */
   private static String getNoPermissionFaultMessage(NoPermission npf) {
      String privilegeId = npf.getPrivilegeId();
      String text = getPrivilegeText(privilegeId);
      Object name = null;
      Object type = "?";
      ManagedObjectReference moRef = npf.getObject();
      if (moRef != null) {
         name = QueryUtil.getReferenceUid(moRef);
         String moRefType = moRef.getType();
         if (moRefType != null) {
            type = ManagedObjectUtil.getLocalizedEntityType(moRefType);
         } else {
            _logger.warn("A " + NoPermission.class.getSimpleName() + " fault's moRef contains a "
                  + "null type.");
         }
      } else {
         name = "?";
         _logger.warn("A " + NoPermission.class.getSimpleName() + " fault contains a null moRef.");
      }

      String key = "NoPermission.message.format";
      String format = text("NoPermission.message.format");
      format = String.format(format, text, type, name);

      return format;
   }

   /**
    * Builds a path from each dotted prefix of the id. For 'A.B.C' it looks up privilege.A.label,
    * privilege.A.B.label and privilege.A.B.C.label, then joins the labels it finds with ' > '.
    * Prefixes with no translation are logged and skipped, so the result can be shorter or even
    * empty.
    */
   private static String getPrivilegeText(String privilegeId) {

      if (StringUtil.isNullOrEmpty(privilegeId)) {
         return "?";
      }

      String[] parts = privilegeId.split("\\.");

      StringBuffer buffer = new StringBuffer();

      for (int i = 0; i < parts.length; i++) {
         int pos = 0;
         // Finds the (i+1)-th dot; if the id has fewer dots, the prefix is the whole id.
         for (int k = 0; k < i + 1; k++) {
            pos = privilegeId.indexOf(".", pos + 1);
            if (pos == -1) {
               pos = privilegeId.length();
               break;
            }
         }

         String part = privilegeId.substring(0, pos);
         String key = String.format("privilege.%s.label", part);

         String localized = LocalizationUtil.getLocalizedMessage(key, null);

         if (localized == null || localized.equals(key)) {
            _logger.warn("Unable to localize key '" + key + "'");
            continue;
         }

         if (buffer.length() > 0) {
            buffer.append(" > ");
         }

         buffer.append(localized);
      }

      return buffer.toString();
   }

   /**
    * Helper method for text localization
    *
    * @param key - key in the resource bundle
    * @return localized text
    */
   private static final String text(String key) {
      // Resolves keys in the vmservice bundle through the class loader of
      // ValidationResultFormatter, which is in the same package.
      ClassLoader classLoader = ValidationResultFormatter.class.getClassLoader();
      return ResourceUtil.getString("vmservice", key, classLoader);
   }

   /**
    * Return relevant error message instance for report in console. If fault is
    * caused by session loss or session invalidation will be return
    * {@link NotAuthenticatedError}.
    *
    * @return - error instance
    */
   private static Object getErrorInstance(Object instance) {
      if (instance == null || !(instance instanceof Throwable)) {
         return instance;
      }

      // Compares class names, so only an exact java.lang.Exception is wrapped, not a subclass; its
      // message is kept.
      if (Exception.class.getName().equals(instance.getClass().getName())) {
         // Plain Exception instances are converted to MutableMessageException.
         Exception e = (Exception) instance;
         return new MutableMessageException(e.getMessage());
      }

      Object newInstance = instance;
      // handle error for missing session Data Container
      if (ExceptionUtil.isCausedBy((Throwable) instance,
            SessionDataContainerMissingException.class)
            || ExceptionUtil.isCausedBy((Throwable) instance, SessionInvalidatedException.class)) {
         // Applies when ExceptionUtil.isCausedBy finds either session exception for this
         // throwable.
         newInstance = new NotAuthenticatedError();
      }

      // For a bare MethodFault use its cause instead, if that cause is a
      // MethodFault or RuntimeFault; otherwise keep the original instance.
      if (MethodFault.class.equals(instance.getClass())) {

         // This check runs after the session check, so for an exact MethodFault its result
         // replaces any NotAuthenticatedError chosen above.
         newInstance = ((Throwable) instance).getCause();

         if (!(newInstance instanceof MethodFault) && !(newInstance instanceof RuntimeFault)) {
            newInstance = instance;
         }
      }

      return newInstance;
   }
}
