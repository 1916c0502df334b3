/*
 * Holds one named value for the error report as a list of strings. Arrays and Lists are flattened
 * element by element, and any other value becomes a single toString entry. toLogDataString writes
 * the whole value as one "name: v1, v2" line.
 */
package com.vmware.vsphere.client.error;

import com.vmware.vsphere.client.error.xml.XmlElement;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Source data
 */
@XmlElement("Data")
public class SourceData {

   private String _name;

   /**
    * Create a new SourceData object
    *
    * @param name Data name
    * @param value Data value
    */
   public SourceData(String name, Object value) {
      // The _value initializer runs before this body even though it is declared further down, so
      // the list is ready to fill.
      _name = name;

      // The value must be non-null, and so must each array or list element, since each is read
      // through getClass or toString.
      if (value.getClass().isArray()) {

         // Array.get boxes primitive elements, so an int[] of 1 and 2 becomes "1" and "2".
         int length = Array.getLength(value);

         for (int i = 0; i < length; i++) {
            Object element = Array.get(value, i);
            _value.add(element.toString());
         }

      } else if (value instanceof List<?>) {
         @SuppressWarnings("unchecked")
         List<Object> list = (List<Object>) value;
         for (Object element: list) {
            _value.add(element.toString());
         }
      } else {
         _value.add(value.toString());
      }
   }

   //
   // Name
   //

   @XmlElement("Name")
   public String getName() {
      return _name;
   }

   //
   // Value
   //

   private List<String> _value = new ArrayList<String>();

   @XmlElement("Value")
   public List<String> getValue() {
      return _value;
   }

   //
   // Other
   //


   public void toLogDataString(StringBuilder result) {

      result.append(getName());
      result.append(": "); //$NON-NLS-1$

      // An empty array or list leaves no entries, and the line then reads "name: Null".
      if (getValue().size() == 0) {
         result.append("Null"); //$NON-NLS-1$
      } else {
         int index = 0;
         for (Object value : _value) {
            if (index > 0) {
               result.append(", "); //$NON-NLS-1$
            }

            // Entries are already strings, so formatForDisplay returns each one unchanged.
            result.append(ErrorReportUtil.formatForDisplay(value));
            index++;
         }
      }

      result.append("\n"); //$NON-NLS-1$
   }

}
