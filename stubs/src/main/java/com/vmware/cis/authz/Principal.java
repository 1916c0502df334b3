// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.authz;

import java.io.Serializable;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

/** A user or group a permission is given to. */
public class Principal implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private Type type;
   private String userName;
   private String groupName;

   public Type getType() {
      return type;
   }

   public void setType(Type type) {
      this.type = type;
   }

   public String getUserName() {
      return userName;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   public String getGroupName() {
      return groupName;
   }

   public void setGroupName(String groupName) {
      this.groupName = groupName;
   }

   public static final class Type extends ApiEnumeration<Type> {
      private static final long serialVersionUID = 1L;

      public static final Type USER = new Type("USER");
      public static final Type GROUP = new Type("GROUP");

      private static final Type[] VALUES = { USER, GROUP };

      private Type(String name) {
         super(name);
      }

      /** The constant of that name, or a value of that name that this binding does not know. */
      public static Type valueOf(String name) {
         for (Type v : VALUES) {
            if (v.name().equals(name)) {
               return v;
            }
         }
         return new Type(name);
      }
   }
}
