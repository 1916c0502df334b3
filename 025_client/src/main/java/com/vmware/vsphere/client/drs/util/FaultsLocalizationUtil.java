/*
 * Builds localized text for DRS faults and HA events from templates whose tokens are filled in for
 * each issue. Both public methods pick a key suffix and call getLocalizedMessage, which derives
 * the key, fetches the template and lists its tokens with extractKeys. Each token is filled from a
 * matching EventEx argument, or else from a dotted getter chain on the issue, and tokens that
 * cannot be resolved stay empty before the final substitution.
 */
package com.vmware.vsphere.client.drs.util;

import com.vmware.vim.binding.impl.vmodl.KeyAnyValueImpl;
import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vim.event.EventEx;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FaultsLocalizationUtil {

   /**
    * Matches an opening brace and captures the shortest text up to a closing brace or a ".@"
    * sequence, so "{host.name}" yields the token "host.name".
    */
   private static final Pattern tokenPattern = Pattern.compile("\\{(?<token>.*?)(\\}|(\\.@))");
   private static final String DEFAULT_ARGUMENT_VALUE = "";
   private static final Log _logger = LogFactory.getLog(FaultsLocalizationUtil.class);
   public static final String L10N_MESSAGE_PROPERTY_NAME = "msg";

   public static String getDrsFaultMessage(Exception fault) {
      return getLocalizedMessage(fault, "summary");
   }

   public static String getHAIssueMessage(Event event) {
      return getLocalizedMessage(event, "fullFormat");
   }

   private static String getLocalizedMessage(Object issue, String keyPostfix) {
      KeyAnyValue[] extendedEventArgs = null;

      String type;
      if (issue instanceof EventEx) {
         EventEx extendedEvent = (EventEx) issue;
         type = extendedEvent.eventTypeId;
         if (extendedEvent.arguments != null) {
            extendedEventArgs = extendedEvent.arguments;
         }
      } else {
         type = issue.getClass().getSimpleName();
      }

      // A plain class FooFault with suffix summary gives the key "FooFault.summary", while an
      // EventEx uses its eventTypeId instead of a class name.
      String localizationKey = String.format("%s.%s", type, keyPostfix);
      String tokenizedMessage = LocalizationUtil.getLocalizedMessage(localizationKey);
      // When no template exists for the key, an empty string is returned rather than null.
      if (tokenizedMessage == null) {
         return DEFAULT_ARGUMENT_VALUE;
      }

      KeyAnyValue[] keysAndValues = extractKeys(tokenizedMessage);
      // If the message has no tokens - there is no need to do localization of
      // the tokens
      if (keysAndValues != null && keysAndValues.length == 0) {
         return tokenizedMessage;
      }

      for (KeyAnyValue entry : keysAndValues) {
         boolean isValueResolved = false;

         if (extendedEventArgs != null) {
            for (KeyAnyValue extendedArg : extendedEventArgs) {
               // EventEx arguments take precedence over bean properties, and the first argument
               // whose key equals the token wins.
               if (extendedArg.getKey().equals(entry.getKey())) {
                  entry.setValue(extendedArg.getValue());
                  isValueResolved = true;
                  break;
               }
            }
         }

         if (!isValueResolved) {
            String propertyChain = entry.getKey();

            try {
               // A token such as "fault.msg" is split into getter steps; a null partway through
               // stops the walk, and the token keeps its empty value.
               String[] propertyPath = propertyChain.split("\\.");
               Object propertyValue = issue;

               for (String propertyName : propertyPath) {
                  if (propertyValue == null) {
                     break;
                  }

                  // A msg step on a nested fault yields that fault's own localized summary instead
                  // of reading a bean property.
                  if (propertyValue instanceof MethodFault && L10N_MESSAGE_PROPERTY_NAME
                        .equals(propertyName)) {
                     propertyValue =
                           getDrsFaultMessage((MethodFault) propertyValue);
                  } else {
                     // The two-argument constructor needs both a getter and a setter; if either is
                     // missing it throws IntrospectionException, which is caught below.
                     PropertyDescriptor descriptor =
                           new PropertyDescriptor(propertyName, propertyValue.getClass());
                     Method getter = descriptor.getReadMethod();
                     if (getter != null) {
                        propertyValue = getter.invoke(propertyValue);
                     }
                  }
               }

               // A String[] property is joined into a single string using the
               // localized delimiter
               if (propertyValue instanceof String[]) {
                  propertyValue = StringUtils
                        .join((String[]) propertyValue,
                              LocalizationUtil.getLocalizedMessage("issueArgument.delimiter"));
               }

               if (propertyValue != null) {
                  entry.setValue(propertyValue);
               }
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException
                  | IntrospectionException ex) {
               // A failed lookup is only logged, so the token keeps its empty default and the
               // remaining tokens are still resolved.
               String errorMessage = String.format("Failed to get value for: %s in: %s",
                     propertyChain, type);
               _logger.error(errorMessage, ex);
            }
         }
      }

      // The same key is looked up again, this time with the resolved pairs for substitution.
      String localizedMessage =
            LocalizationUtil.getLocalizedMessage(localizationKey, keysAndValues);
      return localizedMessage;
   }

   /**
    * Each match becomes a pair keyed by its token with an empty value, in template order;
    * duplicate tokens are kept, and a template with no match gives an empty array.
    */
   private static KeyAnyValue[] extractKeys(String tokenizedMessage) {
      Matcher matcher = tokenPattern.matcher(tokenizedMessage);
      List<KeyAnyValue> keysAndValues = new ArrayList<>();

      while (matcher.find()) {
         KeyAnyValue keyAnyValue = new KeyAnyValueImpl();

         keyAnyValue.setKey(matcher.group("token"));
         keyAnyValue.setValue(DEFAULT_ARGUMENT_VALUE);
         keysAndValues.add(keyAnyValue);
      }

      return keysAndValues.toArray(new KeyAnyValue[0]);
   }
}
