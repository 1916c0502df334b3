/*
 * Wraps another object reference service and passes every interface method straight to it. The
 * extra three-argument getReference builds a ManagedObjectReference itself and never consults the
 * wrapped service.
 */
package com.vmware.vise.vim.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.ObjectReferenceService;

/**
 * The object reference service, plus references of the manager servers'
 * objects made from their type, id and server.
 */
public class VimObjectReferenceService implements ObjectReferenceService {
   /**
    * Receives each interface call unchanged, and its result, null included, is returned as is.
    */
   private final ObjectReferenceService _objectReferenceService;

   public VimObjectReferenceService(ObjectReferenceService objectReferenceService) {
      _objectReferenceService = objectReferenceService;
   }

   /**
    * @param serverGuid null for an object of no particular server
    */
   public Object getReference(String type, String id, String serverGuid) {
      // Builds a new reference on every call. For example ("HostSystem", "host-12", null) yields a
      // reference that names no server.
      return new ManagedObjectReference(type, id, serverGuid);
   }

   @Override
   public String getResourceObjectType(Object reference) {
      return _objectReferenceService.getResourceObjectType(reference);
   }

   @Override
   public String getServerGuid(Object reference) {
      return _objectReferenceService.getServerGuid(reference);
   }

   @Override
   public String getUid(Object reference) {
      return _objectReferenceService.getUid(reference);
   }

   @Override
   public String getUid(Object reference, boolean encode) {
      // The encode flag is passed through untouched, as is the decode flag below.
      return _objectReferenceService.getUid(reference, encode);
   }

   @Override
   public Object getReference(String uid) {
      return _objectReferenceService.getReference(uid);
   }

   @Override
   public Object getReference(String uid, boolean decode) {
      return _objectReferenceService.getReference(uid, decode);
   }
}
