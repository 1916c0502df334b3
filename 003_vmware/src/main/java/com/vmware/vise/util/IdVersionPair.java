/*
 * Holds an immutable id and version; toString joins them with a colon, e.g. id "a" and version
 * "1.0" give "a:1.0".
 */
package com.vmware.vise.util;

/**
 * The id and version of a plug-in package.
 */
public class IdVersionPair {
   private final String _id;
   private final String _version;

   public IdVersionPair(String id, String version) {
      _id = id;
      _version = version;
   }

   public String getId() {
      return _id;
   }

   public String getVersion() {
      return _version;
   }

   @Override
   public String toString() {
      return _id + ":" + _version;
   }
}
