// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.authz;

import java.io.Serializable;
import java.util.List;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.DynamicID;

/**
 * These structures keep Object's equals, hashCode and toString, and have no builders, unlike the
 * generated vAPI bindings, which compare and print a structure by its fields. Here two Info or
 * spec objects with the same fields are not equal, and printing one does not show its fields.
 */
public class PermissionTypes {

   public static class Info implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String id;
      private DynamicID resourceId;
      private Principal principal;
      private List<String> roleId;
      private Boolean propagate;

      public String getId() {
         return id;
      }

      public void setId(String id) {
         this.id = id;
      }

      public DynamicID getResourceId() {
         return resourceId;
      }

      public void setResourceId(DynamicID resourceId) {
         this.resourceId = resourceId;
      }

      public Principal getPrincipal() {
         return principal;
      }

      public void setPrincipal(Principal principal) {
         this.principal = principal;
      }

      public List<String> getRoleId() {
         return roleId;
      }

      public void setRoleId(List<String> roleId) {
         this.roleId = roleId;
      }

      public Boolean getPropagate() {
         return propagate;
      }

      public void setPropagate(Boolean propagate) {
         this.propagate = propagate;
      }
   }

   public static class QuerySpec implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private DynamicID resourceId;
      private Boolean inheritance;

      public DynamicID getResourceId() {
         return resourceId;
      }

      public void setResourceId(DynamicID resourceId) {
         this.resourceId = resourceId;
      }

      public Boolean getInheritance() {
         return inheritance;
      }

      public void setInheritance(Boolean inheritance) {
         this.inheritance = inheritance;
      }
   }

   public static class CreateSpec implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private DynamicID resourceId;
      private Principal principal;
      private List<String> roleId;
      private Boolean propagate;

      public DynamicID getResourceId() {
         return resourceId;
      }

      public void setResourceId(DynamicID resourceId) {
         this.resourceId = resourceId;
      }

      public Principal getPrincipal() {
         return principal;
      }

      public void setPrincipal(Principal principal) {
         this.principal = principal;
      }

      public List<String> getRoleId() {
         return roleId;
      }

      public void setRoleId(List<String> roleId) {
         this.roleId = roleId;
      }

      public Boolean getPropagate() {
         return propagate;
      }

      public void setPropagate(Boolean propagate) {
         this.propagate = propagate;
      }
   }

   public static class UpdateSpec implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private List<String> roleId;
      private Boolean propagate;

      public List<String> getRoleId() {
         return roleId;
      }

      public void setRoleId(List<String> roleId) {
         this.roleId = roleId;
      }

      public Boolean getPropagate() {
         return propagate;
      }

      public void setPropagate(Boolean propagate) {
         this.propagate = propagate;
      }
   }
}
