// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.impl.vim;

public class ExtensionImpl {
   public static class EventTypeInfoImpl {
   }
   public static class ResourceInfoImpl {
   }
   public static class ServerInfoImpl {
   }
   public static class TaskTypeInfoImpl {
   }
}
