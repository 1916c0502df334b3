package com.vmware.vise.extensionfw.plugins;

import java.util.Objects;

/**
 * An object of a manager server (the server itself or, e.g., a supervisor
 * cluster) that a remote plug-in's servers serve.
 */
public class VcObjectInfo {

   /** The object's id. */
   public String id;

   @Override
   public boolean equals(Object obj) {
      return obj instanceof VcObjectInfo && Objects.equals(id, ((VcObjectInfo) obj).id);
   }

   @Override
   public int hashCode() {
      return Objects.hashCode(id);
   }

   @Override
   public String toString() {
      return id;
   }
}
