package com.vmware.vsphere.client.h5.vm.filter;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.vm.QuestionInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.common.api.filters.QueryFilterBuilder;
import com.vmware.vise.common.api.filters.annotations.QueryFilter;
import com.vmware.vise.data.query.ObjectReferenceService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Contains dynamic filter builders
 */
public class VmQueryFilterBuilder implements QueryFilterBuilder {

   /**
    * Path of the VM's pending question, read from the source VM.
    */
   private final String VM_QUESTION_PROP_NAME = "runtime/question";
   /**
    * Property matched against the source question's first message id to find other VMs.
    */
   private final String VM_QUESTION_FIRST_MESSAGE_ID_PROP_NAME = "vmQuestionId";

   private final QueryServiceFactory _queryServiceFactory;
   private final ObjectReferenceService _objectReferenceService;

   public VmQueryFilterBuilder(QueryServiceFactory queryServiceFactory,
         ObjectReferenceService objectReferenceService) {
      _queryServiceFactory = queryServiceFactory;
      _objectReferenceService = objectReferenceService;
   }

   /**
    * <p>
    * Builds a filter that selects all other VMs in the same vCenter that are waiting for the
    * same question as the source VM (the one with id {@code vmId}).
    * </p>
    * <p>
    * Note: If the source VM is not waiting for a question, {@code null} is returned.
    * </p>
    *
    * @param vmId id of the source VM
    *
    * @return a filter for the VM query
    */
   @QueryFilter("otherVmsWithSameQuesitonFilter")
   public Filter otherVmsWithSameQuesitonFilter(String vmId) {
      // A null id fails here with NullPointerException instead of returning null.
      Validate.notNull(vmId);

      QueryService queryService = _queryServiceFactory.getQueryService();

      ManagedObjectReference vmRef;
      {
         // If the id resolves to anything other than a ManagedObjectReference, no filter is
         // returned.
         Object reference = _objectReferenceService.getReference(vmId, true);
         if (!(reference instanceof ManagedObjectReference)) {
            return null;
         }
         vmRef = (ManagedObjectReference) reference;
      }

      // Get the VirtualMachine instance, so we can read its runtime/question property
      ResultSet vmQuestionResult =
         queryService
            .select(VM_QUESTION_PROP_NAME)
            .from(vmRef.getType())
            .where(
               new PropertyPredicate(
                  "@modelKey",
                  PropertyPredicate.ComparisonOperator.EQUAL,
                  vmRef))
            .fetch();

      // A VM that the query no longer returns gets no filter.
      if (vmQuestionResult.getItems() == null || vmQuestionResult.getItems().isEmpty()) {
         return null;
      }
      // The select above names one property, so its value is at index 0 of the first item.
      List<Object> propVals =
         ((ResourceItem) vmQuestionResult.getItems().get(0)).getPropertyValues();
      QuestionInfo vmQuestion = (QuestionInfo) propVals.get(0);

      // A VM with no pending question, or a question without messages, gets no filter.
      if (vmQuestion == null || vmQuestion.getMessage() == null
            || vmQuestion.getMessage().length == 0) {
         return null;
      }

      // Only the first message's id is compared, so VMs match on that id alone, whatever their
      // later messages are.
      String firstMessageId = vmQuestion.getMessage()[0].getId();

      // Build filter to return all VMs from the same vCenter
      // with the same first message id in their vmQuestion
      PropertyPredicate sameVcVmsPredicates =
         new PropertyPredicate(
            "@instanceUuid",
            PropertyPredicate.ComparisonOperator.EQUAL,
            vmRef.getServerGuid());

      // Without this predicate the source VM would match its own question and be listed among the
      // "other" VMs.
      PropertyPredicate excludeSourceVmPredicate =
         new PropertyPredicate(
            "@modelKey",
            PropertyPredicate.ComparisonOperator.NOT_EQUAL,
            vmRef);

      PropertyPredicate sameQuestionVmsPredicate =
         new PropertyPredicate(
            VM_QUESTION_FIRST_MESSAGE_ID_PROP_NAME,
            PropertyPredicate.ComparisonOperator.EQUAL,
            firstMessageId);

      // Sized for the three predicates added below.
      List<PropertyPredicate> predicates = new ArrayList<>(3);
      predicates.add(sameVcVmsPredicates);
      predicates.add(excludeSourceVmPredicate);
      predicates.add(sameQuestionVmsPredicate);

      return new Filter(predicates);
   }

   /**
    * Returns the hosts based on their managed object reference.
    *
    * @param datacenterId The datacenter's id
    * @param hosts The ids of the relevant hosts
    * @return a Filter which accepts only the passed hosts, or null if the datacenter
    *         reference could not be resolved
    */
   @QueryFilter("hostsInDatacenterByMorObjectsFilter")
   public Filter hostsInDatacenterByMorObjectsFilter(
      final String datacenterId, final String[] hosts) {
      // A null id or host array fails here with NullPointerException.
      Validate.notNull(datacenterId);
      Validate.notNull(hosts);
      // The hosts array may be empty; otherwise every id must be non-null and non-blank, or
      // IllegalArgumentException is thrown.
      Validate.isTrue(hosts.length == 0
         || StringUtils.isNoneBlank(hosts));

      // Retrieve the datacenter mor
      ManagedObjectReference ref =
         (ManagedObjectReference) _objectReferenceService.getReference(datacenterId, true);

      // A datacenter id that resolves to null returns no filter, as the method doc states.
      if (!(ref instanceof ManagedObjectReference)) {
         return null;
      }

      List<PropertyPredicate> predicateList = new ArrayList<PropertyPredicate>();

      // Retrieve the hosts mor's
      List<Object> hostObjectsToBeIncluded = getObjectRefsById(hosts);

      // add predicate to include hosts
      addObjectsByMorPredicate(predicateList, hostObjectsToBeIncluded);

      return new Filter(predicateList);
   }

   /**
    * Returns the object references associated with the passed array of ids.
    *
    * @param objectIds The objects' ids or model keys
    * @return a list of object references
    */
   private List<Object> getObjectRefsById(final String[] objectIds) {
      // One entry per id, in input order, added as returned by the reference service without type
      // checks.
      List<Object> objects = new ArrayList<Object>(objectIds.length);
      for (String objectId : objectIds) {
         objects.add(_objectReferenceService.getReference(objectId, true));
      }
      return objects;
   }

   /**
    * Adds a PropertyPredicate to filter the objects by their model keys.
    *
    * @param predicateList The list to add the predicate to
    * @param objects The object references to match
    */
   private void addObjectsByMorPredicate(final List<PropertyPredicate> predicateList,
         final Collection<Object> objects) {
      // A single IN predicate on the model key, so only objects whose reference is in the list
      // match.
      PropertyPredicate alreadySelectedObjects =
         new PropertyPredicate("@modelKey",
            PropertyPredicate.ComparisonOperator.IN, objects);
      predicateList.add(alreadySelectedObjects);
   }
}
