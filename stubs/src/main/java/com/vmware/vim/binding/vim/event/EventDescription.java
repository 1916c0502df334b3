// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.event;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * Unlike the public class, this stub carries only eventInfo, without category or enumeratedTypes.
 */
public class EventDescription extends DataObject {
   public EventDetail[] eventInfo;

   public EventDetail[] getEventInfo() {
      return eventInfo;
   }

   public static class EventDetail extends DataObject {
      public String key;
      public String category;

      public String getKey() {
         return key;
      }

      public String getCategory() {
         return category;
      }
   }

   public enum EventCategory {
      info, warning, error, user;
   }
}
