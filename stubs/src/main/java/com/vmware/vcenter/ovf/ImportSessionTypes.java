// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.ovf;

public class ImportSessionTypes {
   public static class CreateSpec {
   }
   public static class Info {
   }
   public static class OvfValidationResult {
   }
   public static class Preview {
   }
   public static class PreviewFile {
   }
   public static class ProbeResult {
      public static class Status {
      }
   }
   public static class PushSourceContentType {
   }
   public static class PushSourceOvfOption {
   }
   public static class SourceType {
   }
   public static class State {
      public static class IMPORT_COMPLETED {
      }
      public static class IMPORT_ERROR {
      }
   }
}
