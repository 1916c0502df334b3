package com.vmware.vise.util.xml;

/**
 * Helpers for namespace-qualified type names such as "vsphere:Datastore".
 */
public final class NamespaceUtil {
   private NamespaceUtil() {
   }

   /**
    * @return the name without its namespace prefix
    */
   public static String getUnqualifiedTypeName(String typeName) {
      if (typeName == null) {
         return null;
      }
      int index = typeName.lastIndexOf(':');
      return index >= 0 ? typeName.substring(index + 1) : typeName;
   }
}
