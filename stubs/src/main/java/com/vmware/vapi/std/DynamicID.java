// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.std;

import com.vmware.vapi.bindings.Structure;

/** The identifier of a resource of any type: its type and id. */
public class DynamicID implements Structure, java.io.Serializable {
   private static final long serialVersionUID = 1L;

   private String type;
   private String id;

   public DynamicID() {
   }

   public DynamicID(String type, String id) {
      this.type = type;
      this.id = id;
   }

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof DynamicID && java.util.Objects.equals(type, ((DynamicID) o).type)
            && java.util.Objects.equals(id, ((DynamicID) o).id);
   }

   @Override
   public int hashCode() {
      return java.util.Objects.hash(type, id);
   }

   @Override
   public String toString() {
      return type + ":" + id;
   }
}
