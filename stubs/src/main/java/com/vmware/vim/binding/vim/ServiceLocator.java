// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;

public class ServiceLocator extends DataObject {
   public String instanceUuid;
   public String url;
   public Credential credential;
   public String sslThumbprint;
   public ServiceLocator() {
   }
   public ServiceLocator(String instanceUuid, String url, Credential credential, String sslThumbprint) {
      this.instanceUuid = instanceUuid;
      this.url = url;
      this.credential = credential;
      this.sslThumbprint = sslThumbprint;
   }
   public String getInstanceUuid() {
      return instanceUuid;
   }
   public void setInstanceUuid(String instanceUuid) {
      this.instanceUuid = instanceUuid;
   }
   public String getUrl() {
      return url;
   }
   public void setUrl(String url) {
      this.url = url;
   }
   public Credential getCredential() {
      return credential;
   }
   public void setCredential(Credential credential) {
      this.credential = credential;
   }
   public String getSslThumbprint() {
      return sslThumbprint;
   }
   public void setSslThumbprint(String sslThumbprint) {
      this.sslThumbprint = sslThumbprint;
   }
   public static class Credential extends DataObject {
   }
   public static class NamePassword extends Credential {
      public String username;
      public String password;
      public NamePassword() {
      }
      public NamePassword(String username, String password) {
         this.username = username;
         this.password = password;
      }
      public String getUsername() {
         return username;
      }
      public void setUsername(String username) {
         this.username = username;
      }
      public String getPassword() {
         return password;
      }
      public void setPassword(String password) {
         this.password = password;
      }
   }
   public static class SAMLCredential extends Credential {
      public String token;
      public SAMLCredential() {
      }
      public SAMLCredential(String token) {
         this.token = token;
      }
      public String getToken() {
         return token;
      }
      public void setToken(String token) {
         this.token = token;
      }
   }
}
