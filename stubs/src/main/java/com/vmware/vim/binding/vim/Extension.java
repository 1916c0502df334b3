// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

public class Extension {
   public static class EventTypeInfo {
   }
   public static class ResourceInfo {
   }
   public static class ServerInfo {
   }
   public static class TaskTypeInfo {
   }
}
