// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.hlm;

public class CommunityTypes {
   public static class AddCheckSpec {
   }
   public static class AddSpec {
   }
   public static class CheckInfo {
   }
   public static class Info {
   }
   public static class Member {
   }
}
