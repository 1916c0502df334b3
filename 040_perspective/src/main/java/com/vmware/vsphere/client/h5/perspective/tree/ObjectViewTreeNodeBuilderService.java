/*
 * Fills a perspective tree node payload from an extension: the icon comes from the object type
 * spec found through the ExtensionObjectTypeService, and the name comes from metadata or from the
 * extension's view object. populateNode resolves the spec first and then passes it to
 * populateName, so the spec's label can replace a default view name. Both services are supplied
 * through the constructor.
 */
package com.vmware.vsphere.client.h5.perspective.tree;

import com.vmware.vise.extensionfw.ExtensionInfo;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.mvc.model.ObjectTypeSpec;
import com.vmware.vise.mvc.model.ViewSpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Perspective tree node builder service implementation that
 * builds {@link PerspectiveTreeNode} objects from {@link ServerObjectViewSpec}
 *
 */
public class ObjectViewTreeNodeBuilderService implements PerspectiveTreeNodeBuilderService {

   private static final Log logger = LogFactory.getLog(ObjectViewTreeNodeBuilderService.class);

   /**
    * Only extensions whose first extended point is this one get an object type spec, and so an
    * icon.
    */
   private static final String SERVER_OBJECT_VIEWS_EXTENSION_POINT = "vsphere.core.inventory.serverObjectViews";

   private static final String OBJECT_TYPE_KEY = "objectType";
   /**
    * Metadata key whose non-empty String value becomes the node name directly, skipping the view
    * lookup.
    */
   private static final String PERSPECTIVE_NAME_KEY = "perspectivesName";

   private final ExtensionService extensionService;
   private final ExtensionObjectTypeService extensionObjectTypeService;

   /**
    * Constructs {@link ObjectViewTreeNodeBuilderService}
    * @param extensionService
    * @param extensionObjectTypeService
    */
   public ObjectViewTreeNodeBuilderService(
         final ExtensionService extensionService,
         final ExtensionObjectTypeService extensionObjectTypeService) {
      this.extensionService = extensionService;
      this.extensionObjectTypeService = extensionObjectTypeService;
   }

   @Override
   public void populateNode(PerspectiveTreeNode.PerspectiveTreeNodePayload payload, ExtensionInfo extensionInfo) {
      // A null payload or extension leaves the payload untouched.
      if (payload == null || extensionInfo == null) {
         return;
      }

      ObjectTypeSpec objectTypeSpec = null;

      Object objectTypeMetadataValue = extensionInfo.getMetadata().get(OBJECT_TYPE_KEY);
      // A non-String objectType value, or an extension on another point, leaves the spec null, so
      // no icon is set and a default-named view falls back to the extension id.
      if (objectTypeMetadataValue instanceof String &&
            SERVER_OBJECT_VIEWS_EXTENSION_POINT.equals(extensionInfo.getExtendedPointIds()[0])) {
         objectTypeSpec = extensionObjectTypeService.findForType((String)objectTypeMetadataValue);
      }

      if (objectTypeSpec != null) {
         payload.icon = objectTypeSpec.icon;
      }

      // Runs after the spec lookup so the spec's label is available as a fallback name.
      populateName(payload, extensionInfo, objectTypeSpec);

      // The extension id is set for any non-null input, even when no name or icon was found.
      payload.extensionId = extensionInfo.getId();
   }

   private void populateName(PerspectiveTreeNode.PerspectiveTreeNodePayload payload,
         ExtensionInfo extensionInfo,
         ObjectTypeSpec objectTypeSpec) {
      Object perspectivesNameMetadataValue = extensionInfo.getMetadata().get(PERSPECTIVE_NAME_KEY);
      // Missing, non-String or empty name metadata makes the name come from the extension object
      // instead.
      if (!(perspectivesNameMetadataValue instanceof String) || ((String)perspectivesNameMetadataValue).isEmpty()) {
         Object extensionObject = null;
         try {
            extensionObject = extensionService.getExtensionObject(extensionInfo, null, true);
         } catch (Exception e) {
            // A failure is only logged; extensionObject stays null, so the name is left as it was.
            logger.warn(String.format("Error while retrieving the extension object for extension with id '%s'.",
                  extensionInfo.getId()), e);
         }

         // Objects that are not a ViewSpec leave payload.name unchanged.
         if (extensionObject instanceof ViewSpec) {
            ViewSpec view = ((ViewSpec)extensionObject);

            // If the view name is the default name, replace it with
            // the object type label or the extension id
            ViewSpec dummyView = new ViewSpec();
            // A freshly built ViewSpec holds the default name, so a match means this view set no
            // name of its own.
            if (dummyView.name.equals(view.name)) {

               // if there is a object label set the title to that label
               if (objectTypeSpec != null) {
                  // For example, if the objectType metadata found a spec, its label becomes the
                  // name; without a spec, the extension id is used.
                  payload.name = objectTypeSpec.label;
               } else {
                  // otherwise set the title to be the extension id
                  payload.name = extensionInfo.getId();
               }
            } else {
               payload.name = view.name;
            }
         }
      } else {
         payload.name = ((String)perspectivesNameMetadataValue);
      }
   }
}
