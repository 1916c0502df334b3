package com.vmware.vise.data.query;

/**
 * Knows the references of one kind (class) of resource objects.
 */
public interface ResourceObjectReferenceAdapter {
   String getUid(Object reference);

   String getResourceType(Object reference);

   String getServerGuid(Object reference);

   /**
    * @return the reference the uid stands for, or null if the uid is not of this adapter's kind
    */
   Object getReference(String uid);
}
