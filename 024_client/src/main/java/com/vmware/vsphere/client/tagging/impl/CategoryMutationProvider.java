/*
 * Creates, updates and deletes tag categories through the tag service that Util.getTagService
 * returns. Each public method returns OperationResult values rather than throwing: any exception
 * is logged and turned into a result whose error holds the fault made from it. add delegates to
 * addMulti, while addMulti and apply each build a CategoryInfo from a CategoryCreateSpec in the
 * same way, turning its associable type specs into QNames through typeSpecsToQNames.
 */
package com.vmware.vsphere.client.tagging.impl;

import com.vmware.vim.binding.dataservice.QName;
import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.impl.dataservice.QNameImpl;
import com.vmware.vim.binding.impl.dataservice.tagging.CategoryInfoImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.search.impl.NamespaceUtils;
import com.vmware.vise.search.transport.QueryServiceException;
import com.vmware.vise.search.transport.TagService;
import com.vmware.vise.util.xml.NamespaceUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.tagging.CategoryCreateSpec;
import com.vmware.vsphere.client.tagging.Util;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CategoryMutationProvider implements MutationProvider {

   private static final Log _logger = LogFactory.getLog(CategoryMutationProvider.class);

   private static final String DEFAULT_NAMESPACE_PREFIX = "urn:";

   /**
    * A null array returns null instead of an empty array, so a spec with no associable types
    * passes null to setAssociableEntityType; otherwise each type spec becomes one QName, in order,
    * whose namespace is the spec's namespace with "urn:" in front.
    */
   private static QName[] typeSpecsToQNames(String[] typeSpecs) {
      if (typeSpecs == null) {
         return null;
      }
      List<QName> result = new LinkedList<>();

      for (String typeSpec : typeSpecs) {
         String namespace =
            DEFAULT_NAMESPACE_PREFIX + NamespaceUtils.getNamespace(typeSpec);
         String unqualifiedTypeName =
            NamespaceUtil.getUnqualifiedTypeName(typeSpec);
         QName qname = new QNameImpl(namespace, unqualifiedTypeName);
         result.add(qname);
      }
      return result.toArray(new QName[result.size()]);
   }

   /**
    *
    * Add the category.
    *
    * @param spec
    *        the category to be added.
    */
   public OperationResult add(final CategoryCreateSpec spec) {
      // Taking element 0 relies on addMulti giving at least one entry for a one-element array:
      // either the created category or a single error result, such as when spec is null and
      // reading its fields fails.
      return addMulti(new CategoryCreateSpec[]{spec})[0];
   }

   /**
    *
    * Add several categories.
    *
    * @param specs
    *        the category creation specs to be added.
    */
   public OperationResult[] addMulti(final CategoryCreateSpec[] specs) {
      // If spec k of n fails, the results hold the k-1 earlier successes followed by one error
      // entry, and the later specs are never attempted; for example, with 3 specs and a failure on
      // the second, the array has 2 entries. An empty array yields an empty result, and a null
      // array yields one error entry.
      final List<OperationResult> results = new LinkedList<>();
      try {
         Util.checkNotNull(specs, "specs");
         if (specs.length > 0) {
            for (CategoryCreateSpec spec : specs) {
               // Fetched for every spec, but Util keeps the service in the session after the first
               // lookup, so later calls return the cached instance.
               final TagService service = Util.getTagService();
               final OperationResult r = new OperationResult();
               r.result = createCategory(service, spec);
               // The new category's reference is reported both as the result and as the affected
               // entity.
               r.entity = r.result;
               results.add(r);
            }
         }
      } catch (final Exception e) {
         _logger.error(e.getMessage());
         final OperationResult r = new OperationResult();
         r.error = MixedUtil.getMethodFault(e);
         results.add(r);
      }

      return results.toArray(new OperationResult[results.size()]);
   }

   /**
    *
    * Update the category with the given {@code spec}.
    *
    * @param moRef
    *        the vc mo reference of the category.
    * @param spec
    *        the category spec to be applied to the category.
    */
   public OperationResult apply(final ManagedObjectReference moRef,
         final CategoryCreateSpec spec) {
      final OperationResult result = new OperationResult();
      // Set before the try so that a failed update still reports which category it was aimed at.
      result.entity = moRef;
      try {

         Util.checkNotNull(moRef, "moRef");
         Util.checkNotNull(spec, "spec");

         final TagService service = Util.getTagService();
         // 1) Construct the update spec object.
         final CategoryInfo info = new CategoryInfoImpl();
         info.setName(spec.categoryName);
         info.setDescription(spec.categoryDescription);
         // The boolean flag selects multiple cardinality when true and single when false; the same
         // mapping is repeated in createCategory.
         info.setCardinality(spec.multipleCardinality ? CategoryInfo.Cardinality.multiple
               : CategoryInfo.Cardinality.single);
         QName[] entityTypes = typeSpecsToQNames(spec.associableEntityTypes);
         info.setAssociableEntityType(entityTypes);

         // 2) Fire up the update request.
         service.updateCategory(moRef, info);
      } catch (final Exception e) {
         _logger.error(e.getMessage());
         result.error = MixedUtil.getMethodFault(e);
      }
      return result;
   }

   /**
    *
    * Remove the category.
    *
    * @param spec
    *        the category spec to be deleted.
    * @param moRef
    *        the vc mo reference of the category.
    */
   public OperationResult remove(final ManagedObjectReference moRef,
         final CategoryCreateSpec spec) {
      final OperationResult result = new OperationResult();
      // Only moRef is checked and used for the deletion; the spec argument is never read.
      result.entity = moRef;
      try {
         Util.checkNotNull(moRef, "moRef");
         final TagService service = Util.getTagService();
         // Invoke VC service
         service.deleteCategory(moRef);
      } catch (final Exception e) {
         _logger.error(e.getMessage());
         result.error = MixedUtil.getMethodFault(e);
      }
      return result;
   }

   /**
    * Creates a new category.
    *
    * @param service
    * @param spec
    * @return
    * @throws InterruptedException
    * @throws ExecutionException
    * @throws QueryServiceException
    */
   private ManagedObjectReference createCategory(TagService service, final CategoryCreateSpec spec)
         throws InterruptedException, ExecutionException, QueryServiceException {
      // Builds the same CategoryInfo that apply builds, so any change to how a spec is mapped has
      // to be made in both places.
      final CategoryInfo info = new CategoryInfoImpl();
      info.setName(spec.categoryName);
      info.setDescription(spec.categoryDescription);
      info.setCardinality(spec.multipleCardinality ? CategoryInfo.Cardinality.multiple
            : CategoryInfo.Cardinality.single);
      QName[] entityTypes = typeSpecsToQNames(spec.associableEntityTypes);
      info.setAssociableEntityType(entityTypes);

      return service.createCategory(info);
   }

}
