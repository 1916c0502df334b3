// Stands in for the maker's library: only what this project calls.
package com.vmware.content;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

import com.vmware.content.library.OptimizationInfo;
import com.vmware.content.library.PublishInfo;
import com.vmware.content.library.StorageBacking;
import com.vmware.content.library.SubscriptionInfo;
import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

/** A content library. */
public class LibraryModel implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   /**
    * This stub has no version field, unlike the binding's LibraryModel, which reports the
    * library's version. Unlike the generated class, it also defines no equals, hashCode or
    * toString. Two models with equal fields therefore compare only by identity and print without
    * their contents.
    */
   private String id;
   private String name;
   private String description;
   private String serverGuid;
   private LibraryType type;
   private Calendar creationTime;
   private Calendar lastModifiedTime;
   private Calendar lastSyncTime;
   private PublishInfo publishInfo;
   private SubscriptionInfo subscriptionInfo;
   private OptimizationInfo optimizationInfo;
   private List<StorageBacking> storageBackings;
   private String securityPolicyId;
   private Boolean unsetSecurityPolicyId;

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getServerGuid() {
      return serverGuid;
   }

   public void setServerGuid(String serverGuid) {
      this.serverGuid = serverGuid;
   }

   public LibraryType getType() {
      return type;
   }

   public void setType(LibraryType type) {
      this.type = type;
   }

   public Calendar getCreationTime() {
      return creationTime;
   }

   public void setCreationTime(Calendar creationTime) {
      this.creationTime = creationTime;
   }

   public Calendar getLastModifiedTime() {
      return lastModifiedTime;
   }

   public void setLastModifiedTime(Calendar lastModifiedTime) {
      this.lastModifiedTime = lastModifiedTime;
   }

   public Calendar getLastSyncTime() {
      return lastSyncTime;
   }

   public void setLastSyncTime(Calendar lastSyncTime) {
      this.lastSyncTime = lastSyncTime;
   }

   public PublishInfo getPublishInfo() {
      return publishInfo;
   }

   public void setPublishInfo(PublishInfo publishInfo) {
      this.publishInfo = publishInfo;
   }

   public SubscriptionInfo getSubscriptionInfo() {
      return subscriptionInfo;
   }

   public void setSubscriptionInfo(SubscriptionInfo subscriptionInfo) {
      this.subscriptionInfo = subscriptionInfo;
   }

   public OptimizationInfo getOptimizationInfo() {
      return optimizationInfo;
   }

   public void setOptimizationInfo(OptimizationInfo optimizationInfo) {
      this.optimizationInfo = optimizationInfo;
   }

   public List<StorageBacking> getStorageBackings() {
      return storageBackings;
   }

   public void setStorageBackings(List<StorageBacking> storageBackings) {
      this.storageBackings = storageBackings;
   }

   public String getSecurityPolicyId() {
      return securityPolicyId;
   }

   public void setSecurityPolicyId(String securityPolicyId) {
      this.securityPolicyId = securityPolicyId;
   }

   public Boolean getUnsetSecurityPolicyId() {
      return unsetSecurityPolicyId;
   }

   public void setUnsetSecurityPolicyId(Boolean unsetSecurityPolicyId) {
      this.unsetSecurityPolicyId = unsetSecurityPolicyId;
   }

   public static final class LibraryType extends ApiEnumeration<LibraryType> {
      private static final long serialVersionUID = 1L;

      public static final LibraryType LOCAL = new LibraryType("LOCAL");
      public static final LibraryType SUBSCRIBED = new LibraryType("SUBSCRIBED");

      private static final LibraryType[] VALUES = { LOCAL, SUBSCRIBED };

      private LibraryType(String name) {
         super(name);
      }

      /** The constant of that name, or a value of that name that this binding does not know. */
      public static LibraryType valueOf(String name) {
         for (LibraryType v : VALUES) {
            if (v.name().equals(name)) {
               return v;
            }
         }
         return new LibraryType(name);
      }
   }
}
