// Stands in for the maker's library: only what this project calls.
package com.vmware.content.library.item.updatesession;

public class FileTypes {
   public static class AddSpec {
   }
   public static class Info {
   }
   public static class ProbeResult {
      public static class Status {
      }
   }
   public enum SourceType {
      ;
      public static class PUSH {
      }
   }
   public static class ValidationError {
   }
   public static class ValidationResult {
   }
}
