// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.impl.vim;

import com.vmware.vim.binding.vim.Extension;

/** Implementation of {@link Extension} and its nested data objects. */
public class ExtensionImpl extends Extension {

   private static final long serialVersionUID = 1L;

   public static class EventTypeInfoImpl extends Extension.EventTypeInfo {

      private static final long serialVersionUID = 1L;

      public EventTypeInfoImpl() {
      }

      public EventTypeInfoImpl(String eventID, String eventTypeSchema) {
         this.eventID = eventID;
         this.eventTypeSchema = eventTypeSchema;
      }
   }

   public static class ResourceInfoImpl extends Extension.ResourceInfo {

      private static final long serialVersionUID = 1L;
   }

   public static class ServerInfoImpl extends Extension.ServerInfo {

      private static final long serialVersionUID = 1L;
   }

   public static class TaskTypeInfoImpl extends Extension.TaskTypeInfo {

      private static final long serialVersionUID = 1L;
   }
}
