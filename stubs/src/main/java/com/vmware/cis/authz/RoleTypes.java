// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.authz;

import java.io.Serializable;
import java.util.List;

import com.vmware.vapi.bindings.Structure;

/**
 * These structures keep Object's equals, hashCode and toString, and have no builders, unlike the
 * generated vAPI bindings, which compare and print a structure by its fields. Here two role Infos
 * with the same fields are not equal.
 */
public class RoleTypes {

   public static class Info implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String id;
      private String name;
      private String description;
      private List<String> privilegeId;
      private Boolean system;
      private String tenant;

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

      public List<String> getPrivilegeId() {
         return privilegeId;
      }

      public void setPrivilegeId(List<String> privilegeId) {
         this.privilegeId = privilegeId;
      }

      public Boolean getSystem() {
         return system;
      }

      public void setSystem(Boolean system) {
         this.system = system;
      }

      public String getTenant() {
         return tenant;
      }

      public void setTenant(String tenant) {
         this.tenant = tenant;
      }
   }

   public static class CreateSpec implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String name;
      private String description;
      private List<String> privilegeId;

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

      public List<String> getPrivilegeId() {
         return privilegeId;
      }

      public void setPrivilegeId(List<String> privilegeId) {
         this.privilegeId = privilegeId;
      }
   }

   public static class UpdateSpec implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String name;
      private String description;
      private List<String> privilegeId;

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

      public List<String> getPrivilegeId() {
         return privilegeId;
      }

      public void setPrivilegeId(List<String> privilegeId) {
         this.privilegeId = privilegeId;
      }
   }
}
