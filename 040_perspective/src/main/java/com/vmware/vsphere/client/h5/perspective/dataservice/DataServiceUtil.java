/*
 * Turns model entities into data-service result items and resource URIs, and parses those URIs
 * back into domain ids. A static index maps each model class to its data-service type name.
 * createUri looks the type up there and pairs it with a DomainEntityId built from a fixed scope
 * and the entity's id. populateIdentityResultItems attaches that URI to each item.
 */
package com.vmware.vsphere.client.h5.perspective.dataservice;

import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.data.uri.DefaultUriSchemeUtil;
import com.vmware.vsphere.client.h5.perspective.model.Assignment;
import com.vmware.vsphere.client.h5.perspective.model.AssignmentBase;
import com.vmware.vsphere.client.h5.perspective.model.Identifiable;
import com.vmware.vsphere.client.h5.perspective.model.Perspective;
import com.vmware.vsphere.client.h5.perspective.model.PerspectiveBase;
import com.vmware.vsphere.client.h5.perspective.util.DomainEntityId;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility methods used for the construction of data service entities, lookup of
 * entities and uri construction.
 */
public abstract class DataServiceUtil {

   private static final String DEFAULT_SCOPE_ID_VALUE = "scopeId";

   /**
    * Lookup uses the entity's exact runtime class, so both the base and concrete model classes are
    * registered; a subclass not listed here is not matched.
    */
   private static final Map<Class<?>, String> TYPE_TO_RESOURCE_TYPE_INDEX =
                                              new HashMap<Class<?>, String>();

   public static final String PERSPECTIVE_TYPE = "Perspective";
   public static final String ASSIGNMENT_TYPE = "Assignment";

   static {
      TYPE_TO_RESOURCE_TYPE_INDEX.put(PerspectiveBase.class, PERSPECTIVE_TYPE);
      TYPE_TO_RESOURCE_TYPE_INDEX.put(Perspective.class, PERSPECTIVE_TYPE);
      TYPE_TO_RESOURCE_TYPE_INDEX.put(AssignmentBase.class, ASSIGNMENT_TYPE);
      TYPE_TO_RESOURCE_TYPE_INDEX.put(Assignment.class, ASSIGNMENT_TYPE);
   }

   /**
    * Fills resultItems in place, at the same index as each entity, and returns the array it was
    * given, which must be at least as long as entities. A null entity leaves its slot unchanged.
    * Each item carries one property holding the entity itself under propertyName, plus the
    * entity's URI as its resource object.
    */
   public static ResultItem[] populateIdentityResultItems(
         Identifiable[] entities, String propertyName, ResultItem[] resultItems) {

      for (int i = 0; i < entities.length; i++) {
         if (entities[i] != null) {
            ResultItem currentResultItem = new ResultItem();
            currentResultItem.properties = new PropertyValue[1];

            URI resourceObject = createUri(entities[i]);
            currentResultItem.properties[0] = ResultUtil.newProperty(propertyName,
                  entities[i], resourceObject);
            currentResultItem.resourceObject = resourceObject;

            resultItems[i] = currentResultItem;
         }
      }

      return resultItems;
   }

   public static URI createUri(Identifiable resourceObject) {
      String resourceObjectType = getDataServiceTypeForEntity(resourceObject);
      if (resourceObjectType == null) {
         return null;
      }

      // Every URI uses the same fixed scope, so within one type only the entity id tells resources
      // apart.
      DomainEntityId domainEntityId = new DomainEntityId(DEFAULT_SCOPE_ID_VALUE,
            resourceObject.getId());
      String domainIdStr = domainEntityId.toString();
      if (domainIdStr == null || domainIdStr.isEmpty()) {
         return null;
      }

      return DefaultUriSchemeUtil.createUri(resourceObjectType, domainIdStr);
   }

   /**
    * Reverses createUri: the id part of the URI is parsed back with DomainEntityId.fromString, and
    * a URI without an id gives null.
    */
   public static DomainEntityId getDomainEntityId(URI resourceObjectUri) {
      String domainEntityStringId = DefaultUriSchemeUtil.getId(resourceObjectUri);
      if (domainEntityStringId == null) {
         return null;
      }

      return DomainEntityId.fromString(domainEntityStringId);
   }

   /**
    * Classes absent from the index produce an empty string rather than null, and a null entity
    * throws here.
    */
   private static String getDataServiceTypeForEntity(Object entity) {
      String dsType = TYPE_TO_RESOURCE_TYPE_INDEX.get(entity.getClass());
      if (dsType == null) {
         return "";
      }

      return dsType;
   }
}
