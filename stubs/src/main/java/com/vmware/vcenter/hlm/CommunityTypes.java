// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.hlm;

import java.io.Serializable;
import java.util.List;

import com.vmware.vapi.bindings.Structure;

public class CommunityTypes {

   /**
    * Two specs with the same values are not equal here, because this stub compares by identity,
    * unlike the generated vAPI structures, which compare field by field.
    */
   public static class AddSpec implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String hostname;
      private String port;
      private String token;
      private String sslThumbprint;
      private Boolean sslVerify;

      public String getHostname() {
         return hostname;
      }

      public void setHostname(String hostname) {
         this.hostname = hostname;
      }

      public String getPort() {
         return port;
      }

      public void setPort(String port) {
         this.port = port;
      }

      public String getToken() {
         return token;
      }

      public void setToken(String token) {
         this.token = token;
      }

      public String getSslThumbprint() {
         return sslThumbprint;
      }

      public void setSslThumbprint(String sslThumbprint) {
         this.sslThumbprint = sslThumbprint;
      }

      public Boolean getSslVerify() {
         return sslVerify;
      }

      public void setSslVerify(Boolean sslVerify) {
         this.sslVerify = sslVerify;
      }
   }

   public static class AddCheckSpec implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private AddSpec addSpec;
      private Boolean checkAll;

      public AddSpec getAddSpec() {
         return addSpec;
      }

      public void setAddSpec(AddSpec addSpec) {
         this.addSpec = addSpec;
      }

      public Boolean getCheckAll() {
         return checkAll;
      }

      public void setCheckAll(Boolean checkAll) {
         this.checkAll = checkAll;
      }
   }

   /** The outcome of one check (as the server describes it). */
   public static class CheckInfo implements Structure, Serializable {
      private static final long serialVersionUID = 1L;
   }

   public static class Info implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private List<Member> members;

      public List<Member> getMembers() {
         return members;
      }

      public void setMembers(List<Member> members) {
         this.members = members;
      }
   }

   public static class Member implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String hostname;

      public String getHostname() {
         return hostname;
      }

      public void setHostname(String hostname) {
         this.hostname = hostname;
      }
   }
}
