/*
 * Plain mutable bean: each of its ten private fields has one getter and one setter that store or
 * return the value unchanged. There is no validation, no copying and no rule linking one field to
 * another.
 */
package com.vmware.vsphere.client.admin;

/**
 * Contains the necessary information needed to register a vCenter
 */
public class VcRegistrationInfo {
   
   /**
    * Like the other string fields, stays null until its setter is called.
    */
   private String _vcUrl;
   
   private String _sslThumbprint;
   
   /**
    * Like the other three boolean flags, starts false until its setter is called.
    */
   private boolean _saveThumbprint = false;
   
   private String _username;
   
   private String _password;
   
   private String _clientUrl;
   
   private boolean _ignoreVcConnectionErrors = false;
   
   private boolean _ignoreSslErrors = false;
   
   private String _vcGuid;
   
   private boolean _isHostClient = false;

   public String getVcUrl() {
      return _vcUrl;
   }

   public void setVcUrl(String vcUrl) {
      this._vcUrl = vcUrl;
   }

   public String getSslThumbprint() {
      return _sslThumbprint;
   }

   public void setSslThumbprint(String sslThumbprint) {
      this._sslThumbprint = sslThumbprint;
   }
   
   /**
    * Boolean accessors use the get prefix, which JavaBeans introspection accepts for any type. The
    * derived property names are therefore saveThumbprint, ignoreSslErrors,
    * ignoreVcConnectionErrors and isHostClient.
    */
   public boolean getSaveThumbprint() {
      return _saveThumbprint;
   }

   public void setSaveThumbprint(boolean saveThumbprint) {
      this._saveThumbprint = saveThumbprint;
   }

   public boolean getIgnoreSslErrors() {
      return _ignoreSslErrors;
   }

   public void setIgnoreSslErrors(boolean ignoreSslErrors) {
      this._ignoreSslErrors = ignoreSslErrors;
   }
   
   public boolean getIgnoreVcConnectionErrors() {
      return _ignoreVcConnectionErrors;
   }

   public void setIgnoreVcConnectionErrors(boolean ignoreVcConnectionErrors) {
      this._ignoreVcConnectionErrors = ignoreVcConnectionErrors;
   }

   public String getUsername() {
      return _username;
   }

   public void setUsername(String username) {
      this._username = username;
   }

   public String getPassword() {
      return _password;
   }

   public void setPassword(String password) {
      this._password = password;
   }

   public String getClientUrl() {
      return _clientUrl;
   }

   public void setClientUrl(String clientUrl) {
      this._clientUrl = clientUrl;
   }

   public String getVcGuid() {
      return _vcGuid;
   }

   public void setVcGuid(String vcGuid) {
      this._vcGuid = vcGuid;
   }

   /**
    * Because of the get prefix, the bean property name keeps the "is" and reads isHostClient.
    */
   public boolean getIsHostClient() {
      return _isHostClient;
   }

   public void setIsHostClient(boolean isHostClient) {
      this._isHostClient = isHostClient;
   }
}
