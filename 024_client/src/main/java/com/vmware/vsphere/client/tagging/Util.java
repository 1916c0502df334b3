package com.vmware.vsphere.client.tagging;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.metadata.PropertyDescriptor;
import com.vmware.vise.metadata.TypeDescriptor;
import com.vmware.vise.search.transport.QueryService;
import com.vmware.vise.search.transport.TagService;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Util {

   /**
    * Message Bundle that will be required for i18n
    */
   private static final String RESOURCE_BUNDLE_NAME = "TaggingService";

   /**
    * Session key of a map from linked VC group to its query service. getTagService(String) expects
    * this entry to be stored already.
    */
   private static final String VC_QUERY_SERVICE_MAP = "vcQueryServiceMap";

   private static final String MANAGED_ENTITY_TYPE =
         "ManagedEntity";

   private static final String TAG_CATEGORY_PROP =
         "category";

   private static final String TAG_CATEGORY_TYPE =
         "inventoryservice:InventoryServiceCategory";

   private static final String TAG_CATEGORY_MULTIPLE_CARDINALITY_PROP =
         "multipleCardinality";

   private static final String TAG_CATEGORY_CHILD_TAGS_PROP =
         "childTags";

   private static final String TAG_TYPE =
         "inventoryservice:InventoryServiceTag";

   private static final String TAG_PROP =
         "inventoryservice:tag";

   /**
    * Key used for the tag service stored in the session.
    */
   private static final String TAG_SERVICE_SESSION_DATA_KEY = "tagService";

   /**
    * Get localized String from the message bundle
    *
    * @params String key from message key
    * @return localized string
    */
   public static String getLocalizedString(String key)
   {
      // Passing this class's loader makes the bundle resolve from this plugin's own resources.
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key,
            Util.class.getClassLoader());
   }

   /**
    * Get localized String from the message bundle
    *
    * @params key messageBundle key
    * @params val parameterized array for the message
    * @return localized string
    */
   public static String getLocalizedString(String key, String[] val)
   {
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key, val,
            Util.class.getClassLoader());
   }

   /**
    * Check if the parameter QuerySpec is valid.
    *
    * @param spec
    * @param supportedconstraints
    *           <p/>
    *           supportedConstraints is used to restrict the kind of constraints
    */
   public static void checkValidQuerySpec(QuerySpec spec, Class<?>[] supportedconstraints)
   {
      // Exception messages carry only the path of the offending argument.
      if (spec == null) {
         throw new IllegalArgumentException("spec");
      } else if (spec.resourceSpec == null) {
         throw new IllegalArgumentException("spec.resourceSpec");
      }

      boolean supported = false;
      // The constraint must be an instance of at least one listed class. An empty array rejects
      // every spec, and a null constraint never matches.
      for (Class<?> c : supportedconstraints) {
         if (c.isInstance(spec.resourceSpec.constraint)) {
            supported = true;
         }
      }
      if (!supported) {
         throw new IllegalArgumentException("spec.resourceSpec.constraint");
      }
   }

   /**
    * Check if the parameter is not null.
    *
    * @param obj
    * @param name
    */
   public static void checkNotNull(Object obj, String name)
   {
      if (obj == null) {
         throw new IllegalArgumentException(name);
      }
   }

   /**
    * Get PropertyDescriptors for the propertyProviders. If there is no any
    * providers, returns an empty array.
    *
    * @param classes
    * @return
    */
   public static PropertyDescriptor[] getPropertyDescriptors(Class<?>[] classes)
   {
      // Only public fields, inherited ones included, become descriptors. Title and description
      // hold a placeholder key, so field url gives "${url}". An empty classes array gives an empty
      // result.
      List<PropertyDescriptor> result = new LinkedList<PropertyDescriptor>();
      for (Class<?> c : classes) {
         for (Field f : c.getFields()) {
            String propNameKey = String.format("${%s}", f.getName());
            PropertyDescriptor p = new PropertyDescriptor();
            p.name = f.getName();
            p.title = propNameKey;
            p.description = propNameKey;
            p.isOptional = true;
            p.providerName = c.getName();
            p.valueTypeName = f.getType().getName();
            result.add(p);
         }
      }
      return result.toArray(new PropertyDescriptor[result.size()]);
   }

   /**
    * Get the property names that we will set to ResourceSpec.
    *
    * @param clazz
    * @return
    */
   public static String[] getPropertyNames(Class<?> clazz)
   {
      // Only public fields are listed, inherited ones included, in the order reflection returns
      // them.
      List<String> result = new LinkedList<String>();
      for (Field f : clazz.getFields()) {
         result.add(f.getName());
      }
      return result.toArray(new String[result.size()]);
   }

   /**
    * Get TypeDescriptors for the objectTypes. If there is no objectTypes,
    * returns an empty array.
    *
    * @return
    */
   public static TypeDescriptor[] getTypeDescriptors(String[] objectTypes)
   {
      List<TypeDescriptor> result = new LinkedList<TypeDescriptor>();
      for (String type : objectTypes) {
         // Each type gets its own tags map marking it user searchable. Type "Foo" gets title and
         // description "${Foo}".
         Map<String, String> tags = new HashMap<String, String>();
         tags.put("userSearchable", "true");
         String typeNameKey = String.format("${%s}", type);
         TypeDescriptor t = new TypeDescriptor();

         t.title = typeNameKey;
         t.description = typeNameKey;
         t.name = type;
         t.tags = tags;
         result.add(t);
      }
      return result.toArray(new TypeDescriptor[result.size()]);
   }

   /**
    * Retrieves the tag service. Caches the tag service in the session for
    * faster retrieval.
    *
    * @return
    * @throws Exception
    */
   public static TagService getTagService() throws Exception {
      // Try to obtain a cached tag service.
      TagService tagService = (TagService) SessionUtil.getData(TAG_SERVICE_SESSION_DATA_KEY);
      // Returns the service cached in this session by an earlier call.
      if (tagService != null) {
          return tagService;
      }

      // Get the registry of the linked VC-PSC service groups.
      LinkedVcGroupRegistry registry = VimSessionUtil.getLinkedVcGroupRegistry();

      //  Extract the startup vc service from the registry.
      LinkedVcGroup[] groups = registry.getLinkedVcGroups();
      // Always uses the startup VC of the first linked group. An empty group array throws an index
      // exception.
      String serviceUuid = groups[0].getStartUpVcService().getServiceGuid();

      // Use the obtained service guid to retrieve the tag service.
      tagService = getTagService(serviceUuid);

      // Cache the tag service for faster retrieval.
      SessionUtil.setDataIfAbsent(TAG_SERVICE_SESSION_DATA_KEY, tagService);

      // setDataIfAbsent keeps an entry that is already present, but this call still returns the
      // instance it built.
      return tagService;
   }

   /**
    * Retrieves the tag service by the provided vc service uuid.
    *
    * @param serviceUuid
    * @return
    * @throws Exception
    */
   public static TagService getTagService(String serviceUuid) throws Exception{
      if (serviceUuid == null) {
         throw new IllegalArgumentException(Util.getLocalizedString("error.invalidVcUuid", new String[] { serviceUuid }));
      }

      // Throws IllegalArgumentException if no service in the uuid's group has this uuid.
      VcService vcService = getVcServiceByUuid(serviceUuid);

      // Get the registry of the linked VC-PSC service groups.
      LinkedVcGroupRegistry registry = VimSessionUtil.getLinkedVcGroupRegistry();

      // Get the group to which the selected vc service is part.
      LinkedVcGroup group =  registry.getLinkedGroupByServiceUuid(vcService.getServiceGuid());

      // Get the registered query service for this group.
      @SuppressWarnings("unchecked")
      Map<LinkedVcGroup, QueryService> queryMap = (Map<LinkedVcGroup, QueryService>) SessionUtil.getData(VC_QUERY_SERVICE_MAP);
      // The map comes straight from the session with no checks. A missing map or group entry ends
      // in a NullPointerException.
      QueryService qs = queryMap.get(group);

      // Finally, get the corresponding tag service.
      TagService ts = qs.getTagService(vcService);
      return ts;
   }

   public static VcService getVcServiceByUuid(String serviceUuid){
      if (serviceUuid == null) {
         throw new IllegalArgumentException(Util.getLocalizedString("error.invalidVcUuid", new String[] { serviceUuid }));
      }

      // Get the registry of the linked VC-PSC service groups.
      LinkedVcGroupRegistry registry = VimSessionUtil.getLinkedVcGroupRegistry();

      // Get the group to which the selected vc service is part.
      LinkedVcGroup group =  registry.getLinkedGroupByServiceUuid(serviceUuid);

      // Find the actual vc service from the belonging group using the vc uuid of the selected vc service.
      for (VcService service : group.getVcServices()) {
         // The match is exact and case-sensitive.
         if (service.getServiceGuid().equals(serviceUuid)) {
            return service;
         }
      }

      // Reached when the group holds no service with this uuid.
      throw new IllegalArgumentException(Util.getLocalizedString("error.invalidVcUuid", new String[] { serviceUuid }));
   }

   /**
    * Extracts the URI that identifies the provided resource object.
    *
    * @param resource
    * @return
    * @throws URISyntaxException
    */
   public static URI toURI(Object resource) throws URISyntaxException {
      // The reference uid must be valid URI syntax, otherwise URISyntaxException is thrown.
      return new URI(QueryUtil.getReferenceUid(resource));
   }

   /**
    * Filters out the objects that are already tagged with tag.
    *
    * @param dataService
    * @param tag
    * @param potentialTargets
    * @return
    * @throws Exception
    */
   public static Object[] filterAssignedObjects(DataService dataService,
                                                ManagedObjectReference tag,
                                                Object[] potentialTargets)
         throws Exception {
      // Without potential targets there is nothing to filter.
      if (potentialTargets == null || potentialTargets.length == 0) {
         // A fresh empty array, so callers never get null back.
         return new Object[0];
      }

      // 1. Identify the potential targets.
      Constraint[] targetIdentities = new Constraint[potentialTargets.length];
      // There is one identity constraint per target, ORed together, so the query starts from
      // exactly these objects.
      for (int i = 0; i < potentialTargets.length; i++) {
         Object target = potentialTargets[i];
         targetIdentities[i] = QueryUtil.createObjectIdentityConstraint(target);
      }
      CompositeConstraint targets = QueryUtil.createCompositeConstraint(targetIdentities, Conjoiner.OR);

      // 2. Collect the tags that rule an object out.

      // 2.1 The tag itself.
      Constraint tagConstraint = QueryUtil.createObjectIdentityConstraint(tag);

      // 2.2 The tags whose category has single cardinality and contains the tag.
      Constraint singleCardinalityCategory = QueryUtil.createCompositeConstraint(new Constraint[] {
            QueryUtil.createPropertyConstraint(TAG_CATEGORY_TYPE, TAG_CATEGORY_MULTIPLE_CARDINALITY_PROP, Comparator.EQUALS, false),
            QueryUtil.createRelationalConstraint(
             TAG_CATEGORY_CHILD_TAGS_PROP,
             QueryUtil.createObjectIdentityConstraint(tag),
             false,
             TAG_CATEGORY_TYPE) },
            Conjoiner.AND);
      // These are tags in a single-cardinality category that also holds the tag. An object
      // carrying any of them cannot take this tag as well.
      Constraint siblingTags = QueryUtil.createRelationalConstraint(TAG_CATEGORY_PROP, singleCardinalityCategory,
            false, TAG_TYPE);

      // The tag itself is ORed in separately because the sibling rule does not cover
      // multiple-cardinality categories. The EXCEPT below then drops every object carrying one of
      // these tags.
      CompositeConstraint excludedTags = QueryUtil.createCompositeConstraint(
            new Constraint[] { tagConstraint, siblingTags }, Conjoiner.OR);

      // Now collect all the managed entities that carry one of the excluded tags.
      RelationalConstraint assignedObjects = QueryUtil.createRelationalConstraint(TAG_PROP, excludedTags, false, MANAGED_ENTITY_TYPE);

      // 3. Remove the result of [2] from the potential targets.
      Constraint finalCompositeConstraint = QueryUtil.createCompositeConstraint(
            new Constraint[] { targets, assignedObjects }, Conjoiner.EXCEPT);

      // Finally, execute the query by using the final constraint
      QuerySpec spec = QueryUtil.buildQuerySpec(finalCompositeConstraint, new String[] { "name" });
      // Only "name" is requested. The resourceObject of each item is what gets returned.
      ResultSet resultSet = QueryUtil.getData(dataService, spec);
      ArrayList<Object> resultObjects = new ArrayList<Object>();

      if (resultSet != null) {
         ResultItem[] items = resultSet.items;
         // Items are copied only when the first entry is non-null. A null or empty result yields
         // an empty array.
         if (items != null && items.length > 0 && items[0] != null) {
            for (ResultItem item : items) {
               resultObjects.add(item.resourceObject);
            }
         }
      }

      return resultObjects.toArray(new Object[resultObjects.size()]);
   }
}
