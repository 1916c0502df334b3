// Stands in for the maker's library: only what this project calls.
package com.vmware.cdc.vcenter;

import java.util.List;

/** A change of a resource of vCenter: the resource (a reference or an id), its type and the changed properties. */
public class ResourceChange {

   private Kind kind;
   private Object resource;
   private String resourceType;
   private List<Object> properties;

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

   public String getResourceType() {
      return resourceType;
   }

   public void setResourceType(String resourceType) {
      this.resourceType = resourceType;
   }

   public List<Object> getProperties() {
      return properties;
   }

   public void setProperties(List<Object> properties) {
      this.properties = properties;
   }

   public enum Kind {
      CREATE, UPDATE, DELETE
   }
}
