package com.vmware.vise.data.query;

/**
 * Type, server, uid and reference of resource objects, through the registered
 * {@link ResourceObjectReferenceAdapter}s.
 */
public interface ObjectReferenceService {
   String getResourceObjectType(Object reference);

   String getServerGuid(Object reference);

   String getUid(Object reference);

   /** @param encode true to return the uid encoded for use in a URL */
   String getUid(Object reference, boolean encode);

   Object getReference(String uid);

   /** @param decode true if the uid was encoded for use in a URL */
   Object getReference(String uid, boolean decode);
}
