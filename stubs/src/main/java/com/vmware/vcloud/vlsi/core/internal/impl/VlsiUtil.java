// Stands in for the maker's library: only what this project calls.
package com.vmware.vcloud.vlsi.core.internal.impl;

/** Names of API versions. */
public final class VlsiUtil {

   /** The 6.5 manager API: the clients of the stand-in accept any version, so no class is needed. */
   public static final Class<?> VIM_VERSION_13 = null;

   private VlsiUtil() {
   }
}
