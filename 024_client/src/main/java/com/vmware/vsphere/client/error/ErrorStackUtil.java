package com.vmware.vsphere.client.error;

import com.vmware.vim.binding.impl.vmodl.KeyAnyValueImpl;
import com.vmware.vim.binding.impl.vmodl.LocalizableMessageImpl;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.common.error.ErrorStack;
import com.vmware.vsphere.client.common.error.ErrorStackResolver;
import com.vmware.vsphere.client.error.impl.ErrorStackResolverRegistrar;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class with various helper methods(i.e. message localization)
 * for the error stacks
 */
public class ErrorStackUtil {

   private static final Log _logger =
      LogFactory.getLog(ErrorStackUtil.class);



   /**
    * Create an ErrorStack object using the input arguments.
    *
    * @param service the vc service object which holds the state
    *    associated with a connection to a vCenter Server
    *    (i.e. service instance stub)
    * @param errorResolverRegistrar the registrar object
    *    that is used to register custom error resolvers
    * @param source the object to be resolved to an ErrorStack object.
    * @return the resolved ErrorStack object
    */
   public static ErrorStack toErrorStack(VcService service,
      ErrorStackResolverRegistrar errorResolverRegistrar, Object source) {

      // The source is attached only at the top level. Nested causes built through toErrorStackImpl
      // keep a null source.
      ErrorStack ret = toErrorStackImpl(service, errorResolverRegistrar, source);

      if (ret != null) {
         ret.source = source;
      }

      return ret;

   }

   /**
    * Create an ErrorStack object using the input arguments.
    *
    * @param service the vc service object which holds the state
    *    associated with a connection to a vCenter Server
    *    (i.e. service instance stub)
    * @param errorResolverRegistrar the registrar object
    *    that is used to register custom error resolvers
    * @param source the object to be resolved to an ErrorStack object.
    * @return the resolved ErrorStack object
    */
   private static ErrorStack toErrorStackImpl(VcService service,
      ErrorStackResolverRegistrar errorResolverRegistrar,
      Object source) {

      if (source == null) {
         return null;
      }

      // A registered resolver is looked up by the exact runtime class name and takes precedence
      // over all generic handling. A registration for a superclass does not match a subclass.
      if (errorResolverRegistrar != null) {
         Class<? extends Object> cls = source.getClass();
         ErrorStackResolver resolver =
            errorResolverRegistrar.getErrorStackResolver(cls.getName());
         if (resolver != null) {
            return resolver.resolve(service, source);
         }
      }

      Exception sourceException = null;
      if (source instanceof Exception) {
         sourceException = (Exception) source;
      }

      // Only DataObject and Exceptions are processed as error stacks.
      // Currently source.messages is filled using LocalizableMessage
      // fields in source.
      if (!(source instanceof DataObject) && sourceException == null) return null;

      ErrorStack ret = null;

      // Retrieve specific fields
      Object aCause = null;
      ErrorStack causeSingle = null;
      ErrorStack[] causeMult = null;

      // Retrieve error messages
      if (sourceException != null) {
         LocalizableMessage[] messages = null;

         if (sourceException instanceof RuntimeFault) {
            messages = ((RuntimeFault) sourceException).getFaultMessage();
         } else if (sourceException instanceof MethodFault) {
            messages = ((MethodFault) sourceException).getFaultMessage();
         }

         if (ArrayUtil.isNullOrEmpty(messages)) {

            // No specified error message.
            ret = newErrorStack(null);

         } else {

            ret = newErrorStack(messages);

         }

         // newErrorStack has already localized the fault messages, so the exception text is
         // compared against the localized text.
         String exceptionMessage = sourceException.getMessage();
         if (!StringUtil.isNullOrEmpty(exceptionMessage)) {
            boolean isDuplicate = false;
            if (messages != null) {
               for (LocalizableMessage message : messages) {
                  if (exceptionMessage.equals(message.getMessage())) {
                     isDuplicate = true;
                  }
               }
            }

            // The exception text is kept only when it does not repeat one of the fault messages,
            // which avoids showing it twice.
            if (!isDuplicate) {
               // TODO: We may need to exclude everything past
               // first colon as sometimes server provides the type
               // name of exception with colon and message.

               ret.message = exceptionMessage;

            }
         }
      }

      // Retrieve cause(s)
      aCause = findCause(service, errorResolverRegistrar, source);

      if (aCause instanceof ErrorStack) {
         causeSingle = (ErrorStack) aCause;
      } else if (aCause instanceof ErrorStack[]) {
         causeMult = (ErrorStack[]) aCause;
      }

      if (ret != null) {
         // If we don't have message yet, then assume that
         // what is returned is just an error stack from cause.
         if (ret.messages == null && causeSingle != null) {
            // With no messages of its own, the stack takes over the single cause's messages and
            // causes, flattening one level. The cause's own message and fault fields are not
            // copied.
            ret.messages = causeSingle.messages;
            ret.cause = causeSingle.cause;
         } else if (causeSingle != null) {
            ret.cause = new ErrorStack[] {causeSingle};
         } else if (causeMult != null) {
            ret.cause = causeMult;
         }
      } else if (causeSingle != null) {
         // With no own stack, a single cause stands in directly for the source.
         ret = causeSingle;
      } else if (causeMult != null) {
         // Several causes and no own stack produce an empty wrapper that holds them.
         ret = newErrorStack(null);
         ret.cause = causeMult;
      }

      return ret;

   }

   /**
    * Find cause of the given source object. This cause can either be
    * reported as a single cause (value is returned as ErrorStack),
    * multiple causes (value is returned as ErrorStack[]),
    * and null if no cause can be found.
    */
   private static Object findCause(VcService service,
      ErrorStackResolverRegistrar errorResolverRegistrar,
      Object object) {

      if (object == null)
         return null;

      ErrorStack ret = null;

      String name;
      ArrayList<ErrorStack> causeContainer = new ArrayList<ErrorStack>();
      boolean multipleCause = true;

      // getMethods returns every public method, inherited ones included, in no specified order, so
      // the order of the causes is not fixed. getClass also passes the prefix filter but yields a
      // Class, which resolves to null.
      for (Method method : object.getClass().getMethods()) {

         name = method.getName();

         // Interested in getters only
         if (!name.startsWith("get")) { //$NON-NLS-1$
            continue;
         }

         Object fieldValue = null;
         try {
            // Getters that need parameters fail here with an exception. It is logged at error
            // level and the getter is skipped.
            fieldValue = method.invoke(object);
         } catch (Exception e) {
            // Ignore at the moment
            _logger.error("Error retrieving value for " + object.getClass().getName() + "." + name, e); //$NON-NLS-1$ //$NON-NLS-2$

            continue;
         }

         if (fieldValue == null) {
            continue;

         }

         // Special case to handle vmomi Localizable/Message object
         ret = tryVmMessageToErrorStack(object, fieldValue, method);
         // A vm.Message array ends the scan at once. That single stack is the cause and all other
         // getters are ignored.
         if (ret != null) {
            return ret;
         }

         // Otherwise, check if it is an array
         if (fieldValue.getClass().isArray()) {
            // Note: Arrays of primitive objects needs to be
            // gone through reflection.

            int length = Array.getLength(fieldValue);
            for (int i = 0; i < length; i++) {
               ret = toErrorStackImpl(service, errorResolverRegistrar,
                  Array.get(fieldValue, i));
               if (ret != null) {
                  // Once any array element yields a stack, the result is always an ErrorStack[],
                  // even if it holds one entry.
                  multipleCause = false;
                  causeContainer.add(ret);
               }
            }
         } else if (fieldValue != object) {
            // Otherwise not an array, and prevents parsing itself.
            ret = toErrorStackImpl(service, errorResolverRegistrar, fieldValue);
            if (ret != null) {
               causeContainer.add(ret);
            }
         }

      }

      // For example, one non-array cause returns an ErrorStack, two causes return an array of 2,
      // and one cause from an array returns an array of 1. No causes gives null.
      if (multipleCause && causeContainer.size() == 1) {
         return causeContainer.get(0);
      } else if (causeContainer.size() > 0) {
         return causeContainer.toArray(new ErrorStack[0]);
      }

      return null;

   }

   /**
    * Try to convert in case of com.vmware.vim.binding.vim.vm.Message
    * object matching LocalizableMessage. This is special case to handle vim.vm.Message
    * objects as the same definition as LocalizableMessage.
    */
   private static ErrorStack tryVmMessageToErrorStack(Object object, Object fieldValue, Method method) {
      if (fieldValue instanceof com.vmware.vim.binding.vim.vm.Message[]) {



         // fieldValue was checked for null earlier, so the conversion always gets a non-null
         // array.
         return newErrorStack(vmMessageToLocalizableMessage((com.vmware.vim.binding.vim.vm.Message[]) fieldValue));

      }

      return null;
   }


   private static LocalizableMessage[] vmMessageToLocalizableMessage(com.vmware.vim.binding.vim.vm.Message[] arr) {
      if (arr == null) {
         return null;
      }

      LocalizableMessage[] ret = new LocalizableMessage[arr.length];
      for (int i = 0; i < arr.length; i++) {
         com.vmware.vim.binding.vim.vm.Message source = arr[i];
         LocalizableMessageImpl target = new LocalizableMessageImpl();
         //Arguments could be specified both using an argument key and
         //a positional argument when merging the arguments to the message
         //The only information we receive about the arguments in
         //vm Message is their count.
         //We can safely generate unique arguments as the id key of the
         //string is unused in an exception message
         if (source.argument != null) {
            KeyAnyValue[] generatedArguments = new KeyAnyValue[source.argument.length];
            for (int j = 0; j < source.argument.length; j++) {
               KeyAnyValue argument = new KeyAnyValueImpl();
               // Arguments get one-based positional keys: "1", "2", and so on.
               argument.setKey(Integer.toString(j+1));
               argument.setValue(source.argument[j]);
               generatedArguments[j] = argument;
            }

            target.setArg(generatedArguments);
         }

         // The vm message id becomes the localization key, and its text is kept as the fallback
         // message.
         target.setKey(source.getId());
         target.setMessage(source.getText());

         ret[i] = target;

      }

      return ret;
   }


   private static ErrorStack newErrorStack(LocalizableMessage[] messages) {

      if (messages == null) {
         return new ErrorStack();
      }

      // Assuming that messages are produced in
      // blame order (first to last), and we want to retrieve
      // messages from the least blame to most blame, then
      //
      // When createing new error stack, we purposely reversed
      // messages so its blame order is from the least blame
      // first, and most blame last.
      ArrayUtil.reverse(messages);

      for (LocalizableMessage message: messages) {
         localizeMessage(message);
      }

      return new ErrorStack(messages);

   }

   private static void localizeMessage(LocalizableMessage message) {

      // Format the message string
      String id = message.getKey();

      String localizedMessage = LocalizationUtil.getLocalizedMessage(id,
         message.getArg());

      // The localized text replaces the message only when the lookup found something other than
      // the key itself. Otherwise the existing text stays.
      if ((localizedMessage != null) && !localizedMessage.equals(id)) {
         message.setMessage(localizedMessage);
      }

   }


}
