package com.vmware.vise.extensionfw.plugins;

import java.util.Objects;

/**
 * A manager server a remote plug-in is registered with.
 */
public class VcInfo {

   /** The server's instance id. */
   public String guid;

   @Override
   public boolean equals(Object obj) {
      return obj instanceof VcInfo && Objects.equals(guid, ((VcInfo) obj).guid);
   }

   @Override
   public int hashCode() {
      return Objects.hashCode(guid);
   }

   @Override
   public String toString() {
      return guid;
   }
}
