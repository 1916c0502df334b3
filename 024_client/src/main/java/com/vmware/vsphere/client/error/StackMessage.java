/*
 * Wraps a LocalizableMessage for the error report. Its key is exposed as Id and its arguments as
 * Argument objects for XML, and toLogDataString writes the message as one log line. Argument
 * values go through formatForServer, which renders dates as "yyyy-MM-dd HH:mm:ss". The log line
 * uses formatForDisplay, which renders dates in the default locale's date-time style.
 */
package com.vmware.vsphere.client.error;

import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vise.util.StringUtil;
import com.vmware.vsphere.client.error.xml.XmlArray;
import com.vmware.vsphere.client.error.xml.XmlAttribute;
import com.vmware.vsphere.client.error.xml.XmlElement;
import com.vmware.vsphere.client.error.xml.XmlText;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for a localizable message
 */
@XmlElement("Message")
public class StackMessage {

   private LocalizableMessage _m;


   public StackMessage(LocalizableMessage message) {
      _m = message;
   }

   @XmlElement("Id")
   public String getId() {
      return _m.getKey();
   }

   @XmlArray("ArgumentList")
   public List<Argument> getArguments() {
      // A null argument array yields null, not an empty list, and null entries inside the array
      // are skipped.
      if (_m.getArg() == null) {
         return null;
      }

      List<Argument> result = new ArrayList<Argument>();

      for (KeyAnyValue value : _m.getArg()) {
         if (value == null) {
            continue;
         }
         result.add(new Argument(value));
      }

      return result;
   }

   //
   // Other
   //


   public void toLogDataString(StringBuilder result) {

      result.append(getId());
      result.append(": ");

      // The index counts every argument, null ones included, and is raised before it is printed,
      // so numbering starts at 1.
      int index = 0;

      // On values from the VMWare Java SDK sometimes the arguments are null
      if (_m.getArg() == null) {
         // With no argument array, the line is just the Id, ": " and a newline.
         result.append("\n"); //$NON-NLS-1$
         return;
      }

      for (KeyAnyValue value : _m.getArg()) {

         if (index > 0) {
            result.append(", ");
         }

         // For example, the arguments [null, key "" with value 5] print as "#1 = <NULL>, #2 = 5".
         index++;

         if (value == null) {
            result.append(
               String.format("#%d = <NULL>", index)); //$NON-NLS-1$
            continue;
         }

         // Show argument name. If not available, use index number.
         String name = value.getKey();

         if (StringUtil.isNullOrEmpty(name)) {
            name = String.format("#%d", index); //$NON-NLS-1$
         }

         result.append(name);
         result.append(" = "); //$NON-NLS-1$
         // For a null value, formatForDisplay returns null, which StringBuilder appends as "null".
         result.append(ErrorReportUtil.formatForDisplay(value.getValue()));
      }

      result.append("\n"); //$NON-NLS-1$

   }


   @XmlElement("Argument")
   public static class Argument {

      private String _key;
      private String _value;

      @XmlAttribute("Key")
      public String getKey() {
         return _key;
      }

      @XmlText
      public String getValue() {
         return _value;
      }


      public Argument(KeyAnyValue value) {
         _key = value.getKey();
         // A null value gives a null text, and a Calendar or Date becomes server-format time text.
         _value = ErrorReportUtil.formatForServer(value.getValue());
      }

   }


}
