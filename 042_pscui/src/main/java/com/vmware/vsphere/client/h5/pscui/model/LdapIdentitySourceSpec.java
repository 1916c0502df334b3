/*
 * Adds the connection and bind settings of a directory server to the inherited domain type and
 * name, read and written as one flat JSON object in which both sets of properties sit side by
 * side. No value is checked here: each field takes whatever the JSON holds, missing strings and
 * collections stay null, and unknown properties are skipped.
 */
package com.vmware.vsphere.client.h5.pscui.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * REST api representation of an LDAP, Active Directory over LDAP or native Active Directory
 * identity source
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LdapIdentitySourceSpec extends IdentitySourceSpec {
   private String type;
   private String alias;
   private String authenticationType;
   private String username;
   private String password;
   private String friendlyName;
   /**
    * Primitive, so a body without this property reads as 0, which cannot be told apart from an
    * explicit 0.
    */
   private int searchTimeOutInSeconds;
   private String userBaseDN;
   private String groupBaseDN;
   /**
    * The getter and setter pass the list itself, so a caller that changes the returned list
    * changes this spec too. It is null when the JSON has no such property.
    */
   private List<String> connectionStrings;
   /**
    * Jackson names this property siteAffinityEnabled from the is-getter; when the JSON omits it,
    * it reads as false.
    */
   private boolean siteAffinityEnabled;
   /**
    * Shared the same way as connectionStrings: the array is stored and returned as given, and
    * stays null when absent.
    */
   private String[] certificates;
   private String servicePrincipalName;
   /**
    * Like siteAffinityEnabled, a primitive that defaults to false when the JSON omits it.
    */
   private boolean machineAccount;

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getAlias() {
      return alias;
   }

   public void setAlias(String alias) {
      this.alias = alias;
   }

   public String getAuthenticationType() {
      return authenticationType;
   }

   public void setAuthenticationType(String authenticationType) {
      this.authenticationType = authenticationType;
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

   public String getFriendlyName() {
      return friendlyName;
   }

   public void setFriendlyName(String friendlyName) {
      this.friendlyName = friendlyName;
   }

   public int getSearchTimeOutInSeconds() {
      return searchTimeOutInSeconds;
   }

   public void setSearchTimeOutInSeconds(int searchTimeOutInSeconds) {
      this.searchTimeOutInSeconds = searchTimeOutInSeconds;
   }

   public String getUserBaseDN() {
      return userBaseDN;
   }

   public void setUserBaseDN(String userBaseDN) {
      this.userBaseDN = userBaseDN;
   }

   public String getGroupBaseDN() {
      return groupBaseDN;
   }

   public void setGroupBaseDN(String groupBaseDN) {
      this.groupBaseDN = groupBaseDN;
   }

   public List<String> getConnectionStrings() {
      return connectionStrings;
   }

   public void setConnectionStrings(List<String> connectionStrings) {
      this.connectionStrings = connectionStrings;
   }

   public boolean isSiteAffinityEnabled() {
      return siteAffinityEnabled;
   }

   public void setSiteAffinityEnabled(boolean siteAffinityEnabled) {
      this.siteAffinityEnabled = siteAffinityEnabled;
   }

   public String[] getCertificates() {
      return certificates;
   }

   public void setCertificates(String[] certificates) {
      this.certificates = certificates;
   }

   public String getServicePrincipalName() {
      return servicePrincipalName;
   }

   public void setServicePrincipalName(String servicePrincipalName) {
      this.servicePrincipalName = servicePrincipalName;
   }

   public boolean isMachineAccount() {
      return machineAccount;
   }

   public void setMachineAccount(boolean machineAccount) {
      this.machineAccount = machineAccount;
   }
}
