// Stands in for the maker's library: only what this project calls.
package com.vmware.cdc.vcenter;

/** A change of an alarm of a resource. */
public class AlarmChange {

   private Kind kind;
   private Object resource;

   public Kind getKind() {
      return kind;
   }

   public void setKind(Kind kind) {
      this.kind = kind;
   }

   public Object getResource() {
      return resource;
   }

   public void setResource(Object resource) {
      this.resource = resource;
   }

   public enum Kind {
      TRIGGER, CLEAR, RETRIGGER
   }
}
