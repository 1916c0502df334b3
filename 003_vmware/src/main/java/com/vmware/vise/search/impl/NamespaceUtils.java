package com.vmware.vise.search.impl;

/**
 * Namespaces of the client's type names ("namespace:Type").
 */
public final class NamespaceUtils {
   /** The namespace of the manager server's own types, which are named without one. */
   private static final String MANAGER_NAMESPACE = "vim25";

   private NamespaceUtils() {
   }

   /**
    * @return the namespace of the type name: the part before its last ':', or
    *       the manager server's namespace for a name without one
    */
   public static String getNamespace(String typeName) {
      int index = typeName.lastIndexOf(':');
      return index >= 0 ? typeName.substring(0, index) : MANAGER_NAMESPACE;
   }
}
