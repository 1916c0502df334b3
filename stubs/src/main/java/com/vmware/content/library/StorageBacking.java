// Stands in for the maker's library: only what this project calls.
package com.vmware.content.library;

import java.io.Serializable;
import java.net.URI;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

/** Where a library stores its content: a datastore or another storage URI. */
public class StorageBacking implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private Type type;
   private String datastoreId;
   private URI storageUri;

   public Type getType() {
      return type;
   }

   public void setType(Type type) {
      this.type = type;
   }

   public String getDatastoreId() {
      return datastoreId;
   }

   public void setDatastoreId(String datastoreId) {
      this.datastoreId = datastoreId;
   }

   public URI getStorageUri() {
      return storageUri;
   }

   public void setStorageUri(URI storageUri) {
      this.storageUri = storageUri;
   }

   public static final class Type extends ApiEnumeration<Type> {
      private static final long serialVersionUID = 1L;

      public static final Type DATASTORE = new Type("DATASTORE");
      public static final Type OTHER = new Type("OTHER");

      private static final Type[] VALUES = { DATASTORE, OTHER };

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

      /** The Java enum of the known values; _UNKNOWN for any other. */
      public enum Values {
         DATASTORE, OTHER, _UNKNOWN
      }

      public Values getEnumValue() {
         for (Values v : Values.values()) {
            if (v.name().equals(name())) {
               return v;
            }
         }
         return Values._UNKNOWN;
      }
   }
}
