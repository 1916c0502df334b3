/*
 * Publishes tag categories and tags as data-service objects, and rewrites tag relations in other
 * queries. For each call, tagServices maps every category and tag reference to the TagService that
 * owns it. objects reads each one's properties from that service into a snapshot keyed by
 * reference, and select evaluates a constraint against the snapshot. getData uses one snapshot for
 * all its query specs. transform walks the constraint tree and, for each non-inverse tag relation,
 * builds a fresh snapshot in carriers and replaces the relation with an OR of identity constraints
 * on the objects attached to the selected tags.
 */
package com.vmware.vise.vim.data.adapter;

import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.dataservice.tagging.TagInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DynamicProviderAdapter;
import com.vmware.vise.data.query.DynamicProviderResultSet;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.impl.ConstraintTree;
import com.vmware.vise.data.query.impl.DataServiceExtensionRegistryInternal;
import com.vmware.vise.data.query.transform.Transformer;
import com.vmware.vise.data.query.transform.TreeTransformer;
import com.vmware.vise.data.query.util.PropertyConstraintCompUtil;
import com.vmware.vise.search.transport.QueryService;
import com.vmware.vise.search.transport.QueryServiceException;
import com.vmware.vise.search.transport.TagService;
import com.vmware.vise.util.collection.Node;
import com.vmware.vise.util.collection.Tree;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The tag categories and tags of the session's manager servers as objects of the data service, read
 * from each server's tag manager through the tag service of the session's query service (the one
 * 024's tag mutations use): {@value #CATEGORY} (name, description, multipleCardinality and its tags
 * childTags) and {@value #TAG} (name, description and its category). A constraint selects them by
 * identity, property and the relations childTags and category. The relation {@value #TAG_RELATION}
 * of other objects, those that carry one of the tags its related constraint selects, is replaced,
 * before the query reaches the data adapters, by the objects of its target type that carry one.
 */
public class TagDataAdapter implements DynamicProviderAdapter, Transformer<Constraint, Constraint> {
   static final String CATEGORY = "inventoryservice:InventoryServiceCategory";
   static final String TAG = "inventoryservice:InventoryServiceTag";
   private static final String TAG_RELATION = "inventoryservice:tag";
   /**
    * type() prepends this to a reference's type. A reference therefore counts as CATEGORY or TAG
    * only when getType() returns the part after this prefix.
    */
   private static final String NAMESPACE = "inventoryservice:";
   /** The session's query service of each linked group (024's tagging reads it there too). */
   private static final String VC_QUERY_SERVICE_MAP = "vcQueryServiceMap";

   /**
    * Registration happens in the constructor, so constructing the adapter is enough to make both
    * the data adapter and the constraint transformer active.
    */
   public TagDataAdapter(DataServiceExtensionRegistryInternal registry) {
      registry.registerDataAdapter(this, new String[] { CATEGORY, TAG });
      registry.registerConstraintTransformer(this);
   }

   @Override
   public Response getData(RequestSpec request) throws Exception {
      // The snapshot is read once per request and shared by every query spec below, so all specs
      // see the same categories and tags.
      Map<ManagedObjectReference, Map<String, Object>> objects = objects(tagServices());
      Response response = new Response();
      // Result sets line up with query specs by index.
      response.resultSet = new DynamicProviderResultSet[request.querySpec.length];
      for (int i = 0; i < request.querySpec.length; i++) {
         QuerySpec query = request.querySpec[i];
         Set<ManagedObjectReference> selected =
               query.resourceSpec == null ? null : select(query.resourceSpec.constraint, objects);
         Map<ManagedObjectReference, Map<String, Object>> contents =
               new LinkedHashMap<ManagedObjectReference, Map<String, Object>>();
         for (ManagedObjectReference ref : selected != null ? selected : new LinkedHashSet<ManagedObjectReference>()) {
            Map<String, Object> values = new LinkedHashMap<String, Object>();
            for (PropertySpec spec : query.resourceSpec.propertySpecs != null ? query.resourceSpec.propertySpecs
                  : new PropertySpec[0]) {
               for (String name : spec.propertyNames != null ? spec.propertyNames : new String[0]) {
                  // Null or unknown properties are left out rather than stored as null. For
                  // example, a tag that is not listed under any category has no "category" key.
                  if (objects.get(ref).get(name) != null) {
                     values.put(name, objects.get(ref).get(name));
                  }
               }
            }
            // A selected object is still returned when none of its requested properties has a
            // value; its property map is then empty.
            contents.put(ref, values);
         }
         response.resultSet[i] = VimDataAdapter.resultSet(query.name, contents);
      }
      return response;
   }

   /**
    * Replaces each relation {@value #TAG_RELATION} (not inverse) in the constraint by the objects of
    * its target type that carry one of the tags its related constraint selects.
    */
   @Override
   public Result<Constraint> transform(Constraint constraint) {
      ConstraintTree tree = new ConstraintTree(constraint);
      Result<Tree<Constraint>> result = new TreeTransformer<Constraint>(node -> {
         Constraint carriers = carriers(node.getData());
         // Returning the same node leaves it untransformed; a replacement node is flagged as
         // transformed so that the result reports a change.
         return carriers == node.getData() ? new Result<Node<Constraint>>(node)
               : new Result<Node<Constraint>>(new ConstraintTree.ConstraintNode(carriers), true);
      }).transform(tree);
      return new Result<Constraint>(tree.getRoot().getData(), result.isTransformed());
   }

   /** @return the objects a relation {@value #TAG_RELATION} selects; any other constraint itself */
   private static Constraint carriers(Constraint constraint) {
      // A null hasInverseRelation counts as not inverse, because Boolean.TRUE.equals(null) is
      // false.
      if (!(constraint instanceof RelationalConstraint)
            || !TAG_RELATION.equals(((RelationalConstraint) constraint).relation)
            || Boolean.TRUE.equals(((RelationalConstraint) constraint).hasInverseRelation)) {
         return constraint;
      }
      RelationalConstraint relation = (RelationalConstraint) constraint;
      Map<ManagedObjectReference, TagService> tagServices = tagServices();
      // A null selection (the related constraint names neither type) falls back to an empty set at
      // 170, so the relation matches no carriers.
      Set<ManagedObjectReference> tags = select(relation.constraintOnRelatedObject, objects(tagServices));
      Set<ManagedObjectReference> carriers = new LinkedHashSet<ManagedObjectReference>();
      try {
         for (ManagedObjectReference tag : tags != null ? tags : new LinkedHashSet<ManagedObjectReference>()) {
            // Each tag came from a snapshot keyed by tagServices, so this lookup finds the service
            // that owns the tag.
            for (URI object : tagServices.get(tag).getAttachedObjects(tag)) {
               ManagedObjectReference carrier = ManagedObjectUtil.stringToMoref(object.toString());
               // With no target type, every attached object is kept. Otherwise only objects of
               // that type are kept, and duplicates collapse in the set.
               if (relation.targetType == null || ManagedObjectUtil.isOfType(carrier, relation.targetType)) {
                  carriers.add(carrier);
               }
            }
         }
      } catch (QueryServiceException e) {
         // The checked QueryServiceException is rethrown unchecked, because transform cannot
         // declare it.
         throw new IllegalStateException(e.getMessage(), e);
      }
      // When there are no carriers, this builds an OR with no nested constraints.
      CompositeConstraint objects = QueryUtil.createCompositeConstraint(carriers.stream()
            .map(QueryUtil::createObjectIdentityConstraint).toArray(Constraint[]::new), Conjoiner.OR);
      // The replacement keeps the relation's target type, so the surrounding query still targets
      // the same kind of object.
      objects.targetType = relation.targetType;
      return objects;
   }

   /** The tag service of each server of the session (none without a session), by its tag manager's objects. */
   private static Map<ManagedObjectReference, TagService> tagServices() {
      // Insertion order puts each category first, followed by its tags; objects and select iterate
      // in that order.
      Map<ManagedObjectReference, TagService> services = new LinkedHashMap<ManagedObjectReference, TagService>();
      @SuppressWarnings("unchecked")
      Map<LinkedVcGroup, QueryService> queryServices =
            (Map<LinkedVcGroup, QueryService>) SessionUtil.getData(VC_QUERY_SERVICE_MAP);
      LinkedVcGroupRegistry registry = VimSessionUtil.getLinkedVcGroupRegistry();
      // Without the session's query-service map or a group registry, the result is empty. Every
      // later select of these types then yields an empty set.
      if (queryServices == null || registry == null) {
         return services;
      }
      try {
         for (LinkedVcGroup group : registry.getLinkedVcGroups()) {
            for (VcService vcService : group.getVcServices()) {
               // Assumes the session map holds a query service for every registered group; a
               // missing group would make this call fail.
               TagService tagService = queryServices.get(group).getTagService(vcService);
               for (ManagedObjectReference category : tagService.getCategories()) {
                  // A reference returned by more than one service keeps the service written last.
                  services.put(category, tagService);
                  for (ManagedObjectReference tag : tagService.getTags(category)) {
                     services.put(tag, tagService);
                  }
               }
            }
         }
      } catch (QueryServiceException e) {
         throw new IllegalStateException(e.getMessage(), e);
      }
      return services;
   }

   /** The properties of the categories and tags, by reference. */
   private static Map<ManagedObjectReference, Map<String, Object>> objects(
         Map<ManagedObjectReference, TagService> tagServices) {
      Map<ManagedObjectReference, Map<String, Object>> objects =
            new LinkedHashMap<ManagedObjectReference, Map<String, Object>>();
      try {
         for (Map.Entry<ManagedObjectReference, TagService> e : tagServices.entrySet()) {
            Map<String, Object> properties = new LinkedHashMap<String, Object>();
            // Any key that is not a category is read as a tag.
            if (CATEGORY.equals(type(e.getKey()))) {
               CategoryInfo info = e.getValue().getCategoryInfo(e.getKey());
               properties.put("name", info.name);
               properties.put("description", info.description);
               // True only for multiple cardinality; any other cardinality gives false.
               properties.put("multipleCardinality", info.cardinality == CategoryInfo.Cardinality.multiple);
               properties.put("childTags", e.getValue().getTags(e.getKey()));
            } else {
               TagInfo info = e.getValue().getTagInfo(e.getKey());
               properties.put("name", info.name);
               properties.put("description", info.description);
            }
            objects.put(e.getKey(), properties);
         }
      } catch (QueryServiceException e) {
         throw new IllegalStateException(e.getMessage(), e);
      }
      // Runs as a second pass so that every tag's property map already exists before its category
      // is written into it.
      for (Map.Entry<ManagedObjectReference, Map<String, Object>> e : objects.entrySet()) {
         if (CATEGORY.equals(type(e.getKey()))) {
            for (ManagedObjectReference tag : (ManagedObjectReference[]) e.getValue().get("childTags")) {
               objects.get(tag).put("category", e.getKey());
            }
         }
      }
      return objects;
   }

   /** @return the objects the constraint selects; null when it selects none of these types */
   private static Set<ManagedObjectReference> select(Constraint constraint,
         Map<ManagedObjectReference, Map<String, Object>> objects) {
      // A reference outside the snapshot yields null, not an empty set, so an enclosing composite
      // ignores this operand.
      if (constraint instanceof ObjectIdentityConstraint) {
         Object target = ((ObjectIdentityConstraint) constraint).target;
         return objects.containsKey(target)
               ? new LinkedHashSet<ManagedObjectReference>(Arrays.asList((ManagedObjectReference) target)) : null;
      }
      if (constraint instanceof CompositeConstraint) {
         Set<ManagedObjectReference> result = null;
         Conjoiner conjoiner = ((CompositeConstraint) constraint).conjoiner;
         Constraint[] nested = ((CompositeConstraint) constraint).nestedConstraints;
         for (int i = 0; nested != null && i < nested.length; i++) {
            Set<ManagedObjectReference> selected = select(nested[i], objects);
            // Null operands are skipped, and the first non-null operand becomes the base. For
            // example, AND of [identity of a virtual machine → null, tag property → {t1,t2}] gives
            // {t1,t2}.
            if (result == null || selected == null) {
               result = result == null ? selected : result;
            } else if (conjoiner == Conjoiner.OR) {
               // Results are combined in place; every nested select returns a new set, so no
               // shared set is altered.
               result.addAll(selected);
            } else if (conjoiner == Conjoiner.EXCEPT) {
               result.removeAll(selected);
            } else {
               result.retainAll(selected);
            }
         }
         return result;
      }
      // A constraint on any other type, or none, returns null so that it is neutral inside
      // composites.
      if (constraint == null || !(CATEGORY.equals(constraint.targetType) || TAG.equals(constraint.targetType))) {
         return null;
      }
      // The related selection is computed once, before scanning the objects.
      Set<ManagedObjectReference> related = constraint instanceof RelationalConstraint
            ? select(((RelationalConstraint) constraint).constraintOnRelatedObject, objects) : null;
      Set<ManagedObjectReference> result = new LinkedHashSet<ManagedObjectReference>();
      for (Map.Entry<ManagedObjectReference, Map<String, Object>> e : objects.entrySet()) {
         // Only objects whose type equals the constraint's target type can match.
         if (!type(e.getKey()).equals(constraint.targetType)) {
            continue;
         }
         if (constraint instanceof RelationalConstraint) {
            Object value = e.getValue().get(((RelationalConstraint) constraint).relation);
            // Array values are matched element by element, and a single value becomes a
            // one-element list. For example, a category's childTags [t1,t2] gives the list
            // [t1,t2], and a tag's category c1 gives [c1].
            List<Object> references = value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
            // A null related selection matches nothing, so the result is an empty set rather than
            // null.
            if (related != null && references.stream().anyMatch(related::contains)) {
               result.add(e.getKey());
            }
         } else if (!(constraint instanceof PropertyConstraint) || PropertyConstraintCompUtil.matchValues(
               e.getValue().get(((PropertyConstraint) constraint).propertyName),
               ((PropertyConstraint) constraint).comparableValue, ((PropertyConstraint) constraint).comparator)) {
            result.add(e.getKey());
         }
      }
      return result;
   }

   /** The data service's type of a category or tag. */
   private static String type(ManagedObjectReference ref) {
      // For example, a reference whose type is "InventoryServiceTag" maps to TAG.
      return NAMESPACE + ref.getType();
   }
}
