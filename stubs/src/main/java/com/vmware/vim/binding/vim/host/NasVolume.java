// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class NasVolume extends FileSystemVolume {
   private static final long serialVersionUID = 1L;

   public String remoteHost;
   public String remotePath;
   public String[] remoteHostNames;
   public String securityType;

   public String[] getRemoteHostNames() {
      return remoteHostNames;
   }

   public String getSecurityType() {
      return securityType;
   }

   /**
    * This stub has only SEC_KRB5 and SEC_KRB5I, while the public vSphere enum also has AUTH_SYS.
    */
   public enum SecurityType {
      SEC_KRB5, SEC_KRB5I;
   }

   public static class Specification extends DataObject {
      private static final long serialVersionUID = 1L;

      public String remoteHost;
      public String remotePath;
      public String[] remoteHostNames;
      public String localPath;
      public String accessMode;
      public String type;
      public String securityType;
      public String vmknicToBind;
      public Boolean vmknicBound;
   }

   public static class UserInfo extends DataObject {
      private static final long serialVersionUID = 1L;

      public String user;

      public String getUser() {
         return user;
      }
   }
}
