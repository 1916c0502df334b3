/*
 * Resolves object references to their resource type, server GUID and uid, and resolves uids back
 * to references, by finding a ResourceObjectReferenceAdapter in the extension registry and
 * delegating to it. References are matched to an adapter by their runtime class, uids by the uid
 * string itself. When no adapter is registered, each lookup returns null instead of throwing.
 */
package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.ResourceObjectReferenceAdapter;
import com.vmware.vise.util.ValidationUtil;

/** Implementation of {@link ObjectReferenceService} */
public final class ObjectReferenceServiceImpl implements ObjectReferenceService {

   private final DataServiceExtensionRegistryInternal _dsExtRegistry;

   public ObjectReferenceServiceImpl(DataServiceExtensionRegistryInternal registry) {
      ValidationUtil.paramsNotNull(registry);
      _dsExtRegistry = registry;
   }

   @Override
   public String getResourceObjectType(Object reference) {
      // Every reference-based lookup goes through this helper, so all three share the same adapter
      // choice.
      ResourceObjectReferenceAdapter adapter = getRefTypeAdapter(reference);
      if (adapter == null) {
         return null;
      }

      String type = adapter.getResourceType(reference);
      return type;
   }

   @Override
   public String getServerGuid(Object reference) {
      ResourceObjectReferenceAdapter adapter = getRefTypeAdapter(reference);
      if (adapter == null) {
         return null;
      }

      String serverGuid = adapter.getServerGuid(reference);
      return serverGuid;
   }

   @Override
   public String getUid(Object reference) {
      ResourceObjectReferenceAdapter adapter = getRefTypeAdapter(reference);
      if (adapter == null) {
         return null;
      }

      String uid = adapter.getUid(reference);
      return uid;
   }

   @Override
   public Object getReference(String uid) {
      ValidationUtil.paramsNotNull(uid);

      ResourceObjectReferenceAdapter adapter =
         _dsExtRegistry.getObjectRefTypeAdapter(uid);
         if (adapter == null) {
            return null;
         }

      Object entityRef = adapter.getReference(uid);
      return entityRef;
   }

   @Override
   public String getUid(Object reference, boolean encode) {
      // The uid goes to the encoder even when it is null because no adapter matched.
      String uid = getUid(reference);
      if (encode) {
         uid = ObjectIdUtil.encodeObjectId(uid);
      }
      return uid;
   }

   @Override
   public Object getReference(String uid, boolean decode) {
      // Decoding happens before the lookup, so the registry and the adapter both see the plain
      // uid.
      if (decode) {
         uid = ObjectIdUtil.decodeObjectId(uid);
      }

      return getReference(uid);
   }

   private ResourceObjectReferenceAdapter getRefTypeAdapter(Object reference) {
      ValidationUtil.paramsNotNull(reference);

      // The key is the reference's runtime class, not its declared type.
      ResourceObjectReferenceAdapter adapter =
         _dsExtRegistry.getObjectRefTypeAdapter(reference.getClass());
      return adapter;
   }
}
