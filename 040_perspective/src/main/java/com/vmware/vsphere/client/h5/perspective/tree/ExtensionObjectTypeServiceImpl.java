package com.vmware.vsphere.client.h5.perspective.tree;

import com.google.common.collect.Sets;
import com.vmware.vise.extensionfw.ExtensionInfo;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.mvc.model.ObjectTypeSpec;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * {@link ExtensionObjectTypeService} implementation
 *
 */
public class ExtensionObjectTypeServiceImpl
      implements ExtensionObjectTypeService {

   private static final String OBJECT_TYPE_EXTENSION_POINT_ID = "vsphere.core.objectTypes";

   private final ExtensionService extensionService;
   /**
    * Maps each type name to its spec. It is filled lazily as extensions are loaded, and a later
    * spec listing the same type overwrites the earlier entry.
    */
   private final Map<String, ObjectTypeSpec> objectTypeSpecsPerType = new HashMap<String, ObjectTypeSpec>();
   /**
    * Extensions not yet loaded into the cache. It stays null until the first cache miss.
    */
   private Set<ExtensionInfo> objectTypesExtensions;

   /**
    * Constructs {@link ExtensionObjectTypeServiceImpl}
    * @param extensionService
    */
   public ExtensionObjectTypeServiceImpl(ExtensionService extensionService) {
      this.extensionService = extensionService;
   }

   @Override
   public ObjectTypeSpec findForType(final String objectTypeStr) {
      // Null or empty input returns null without calling the extension service.
      if (objectTypeStr == null || objectTypeStr.isEmpty()) {
         return null;
      }
      String[] objectTypes = objectTypeStr.split(",");
      // The check matters: "," splits into an empty array, and only the whole-string lookup below
      // is then tried.
      if (objectTypes.length > 0) {
         // It is pretty much impossible that the searched object type in specified in the 'objectTypes' of its current ObjectSpec
         // However there are such specs like the DVS spec that specifies multiple comma separated object types in the
         // current object type so here trying to find if we can pick most narrow possible spec that matches the current object type.
         // For example for the spec registered for 'DistributedVirtualSwitch,VmwareDistributedVirtualSwitch' and searched object type
         // 'VmwareDistributedVirtualSwitch' we have no point of returning the spec registered for 'DistributedVirtualSwitch' because
         // we don't know how it has overriden the spec registered for 'VmwareDistributedVirtualSwitch'
         for (String objectType : objectTypes) {
            // Parts are tried in the order listed, so for "A,B" the spec for A wins whenever A has
            // one.
            ObjectTypeSpec candidateSpec = findForTypeInternal(objectType);
            if (candidateSpec != null) {
               return candidateSpec;
            }
         }
      }
      // The whole string is tried last, so a spec whose types entry is the exact comma-separated
      // text still matches.
      return findForTypeInternal(objectTypeStr);
   }

   private ObjectTypeSpec findForTypeInternal(final String objectType) {
      ObjectTypeSpec candidateObjectTypeSpec = objectTypeSpecsPerType.get(objectType);
      if (candidateObjectTypeSpec != null) {
         return candidateObjectTypeSpec;
      }
      // This iterates a copy, so processed extensions can be removed from the field inside the
      // loop.
      Set<ExtensionInfo> objectTypesExtensions = retrieveRemainingObjectTypesExtensionInfos();

      for (ExtensionInfo objectTypeExtensionInfo : objectTypesExtensions) {
         // Each extension is instantiated at most once, because it is removed from the pending set
         // after processing.
         Object obj = extensionService.getExtensionObject(objectTypeExtensionInfo, null, true);
         if (obj instanceof ObjectTypeSpec) {
            String[] objectTypes = ((ObjectTypeSpec)obj).types;
            if (objectTypes != null && objectTypes.length > 0) {
               for (String currentObjectType : objectTypes) {
                  objectTypeSpecsPerType.put(currentObjectType, (ObjectTypeSpec)obj);
               }
            }
         }

         // Make this lazy by removing the already processed extension point info
         this.objectTypesExtensions.remove(objectTypeExtensionInfo);

         // Loading stops as soon as the searched type appears, leaving the rest of the extensions
         // pending for later misses.
         candidateObjectTypeSpec = objectTypeSpecsPerType.get(objectType);
         if (candidateObjectTypeSpec != null) {
            return candidateObjectTypeSpec;
         }
      }
      // Returned once every pending extension is loaded without a match. Later misses then iterate
      // an empty set.
      return null;
   }

   private Set<ExtensionInfo> retrieveRemainingObjectTypesExtensionInfos() {
      // The extension infos are fetched only on the first cache miss.
      if (objectTypesExtensions == null) {
         ExtensionInfo[] allObjectTypeExtensions =
               extensionService.getExtensionInfos(OBJECT_TYPE_EXTENSION_POINT_ID);

         objectTypesExtensions = Sets.newHashSet(allObjectTypeExtensions);
      }

      return Sets.newHashSet(objectTypesExtensions);
   }
}
