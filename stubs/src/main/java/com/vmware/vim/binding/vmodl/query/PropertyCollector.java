// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vmodl.query;

public interface PropertyCollector {
   public static class Change {
      public static class Op {
      }
   }
   public static class Filter {
   }
   public static class FilterSpec {
   }
   public static class FilterUpdate {
   }
   public static class MissingProperty {
   }
   public static class ObjectContent {
   }
   public static class ObjectSpec {
   }
   public static class ObjectUpdate {
      public enum Kind {
         enter, leave, modify;
      }
   }
   public static class PropertySpec {
   }
   public static class RetrieveOptions {
   }
   public interface RetrieveResult {
   }
   public static class SelectionSpec {
   }
   public static class TraversalSpec {
   }
   public static class UpdateSet {
   }
   public static class WaitOptions {
   }
}
