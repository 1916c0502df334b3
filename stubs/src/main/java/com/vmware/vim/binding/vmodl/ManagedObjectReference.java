// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vmodl;

import java.io.Serializable;
import java.util.Objects;

/**
 * Reference to a managed object of a server: its type name, its id on that server and the server's guid.
 */
public class ManagedObjectReference implements Serializable {

   private static final long serialVersionUID = 1L;

   public String type;
   public String value;
   public String serverGuid;

   public ManagedObjectReference() {
   }

   public ManagedObjectReference(String type, String value) {
      this(type, value, null);
   }

   public ManagedObjectReference(String type, String value, String serverGuid) {
      this.type = type;
      this.value = value;
      this.serverGuid = serverGuid;
   }

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getValue() {
      return value;
   }

   public void setValue(String value) {
      this.value = value;
   }

   public String getServerGuid() {
      return serverGuid;
   }

   public void setServerGuid(String serverGuid) {
      this.serverGuid = serverGuid;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof ManagedObjectReference)) {
         return false;
      }
      ManagedObjectReference other = (ManagedObjectReference) o;
      return Objects.equals(type, other.type) && Objects.equals(value, other.value)
            && Objects.equals(serverGuid, other.serverGuid);
   }

   @Override
   public int hashCode() {
      return Objects.hash(type, value, serverGuid);
   }

   @Override
   public String toString() {
      return "ManagedObjectReference: type = " + type + ", value = " + value + ", serverGuid = " + serverGuid;
   }
}
