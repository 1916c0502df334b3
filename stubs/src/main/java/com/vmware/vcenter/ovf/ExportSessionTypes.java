// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.ovf;

public class ExportSessionTypes {
   public static class CreateSpec {
   }
   public static class Info {
   }
   public static class Preview {
   }
   public static class PreviewFile {
   }
   public static class PreviewSpec {
   }
   public static class SourceInfo {
   }
   public static class TargetType {
   }
}
