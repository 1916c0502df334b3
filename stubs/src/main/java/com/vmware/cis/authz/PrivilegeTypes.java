// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.authz;

import java.io.Serializable;
import java.util.List;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.DynamicID;

/**
 * These specs keep Object's equals and toString, unlike the generated vAPI bindings. Two specs
 * with the same fields are not equal, and printing one does not show its fields.
 */
public class PrivilegeTypes {

   public static class QuerySpec implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private DynamicID resourceId;
      private String userName;
      private List<String> groupName;

      public DynamicID getResourceId() {
         return resourceId;
      }

      public void setResourceId(DynamicID resourceId) {
         this.resourceId = resourceId;
      }

      public String getUserName() {
         return userName;
      }

      public void setUserName(String userName) {
         this.userName = userName;
      }

      public List<String> getGroupName() {
         return groupName;
      }

      public void setGroupName(List<String> groupName) {
         this.groupName = groupName;
      }
   }

   public static class BatchQuerySpec implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private List<DynamicID> resourceId;
      private String userName;
      private List<String> groupName;

      public List<DynamicID> getResourceId() {
         return resourceId;
      }

      public void setResourceId(List<DynamicID> resourceId) {
         this.resourceId = resourceId;
      }

      public String getUserName() {
         return userName;
      }

      public void setUserName(String userName) {
         this.userName = userName;
      }

      public List<String> getGroupName() {
         return groupName;
      }

      public void setGroupName(List<String> groupName) {
         this.groupName = groupName;
      }
   }
}
