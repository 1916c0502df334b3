package com.vmware.vsphere.client.hostprofile.data.h5.compliancefailures;

import com.vmware.vsphere.client.hostprofile.data.ComplianceFailureValue;
import com.vmware.vsphere.client.hostprofile.data.ComplianceFailuresByCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * This class creates flat list of compliance failure objects used on the H5 client
 *  to provide tree view.
 *
 */
public class ComplianceFailureFactory {

   /**
    * One generator per factory instance. Every group and failure id comes from it, and parent
    * links rely on ids being drawn in the order entries are built.
    */
   private final IdGenerator idGen = new IdGenerator();

   /**
    * Creates a hierarchical list of the entities which are used by the client.
    * @param complianceFailuresByCategories list of the compliance failures - the original java bean structure
    * @return hierachical list of the entities which are used by the client.
    */
   public List<ComplianceFailureEntity> getComplianceFailureEntities(ComplianceFailuresByCategory[] complianceFailuresByCategories) {
      // Each category's group entry is followed by its failures. For example, category A with two
      // failures and B with one gives [groupA, a1, a2, groupB, b1], where a1 and a2 hold groupA's
      // id as parentId.
      List<ComplianceFailureEntity> failureGroupList = new ArrayList<ComplianceFailureEntity>();
      // The array must not be null. An empty array gives an empty list.
      for (ComplianceFailuresByCategory currentCategory : complianceFailuresByCategories) {
         List<ComplianceFailureEntity> currentList = getComplianceFailureEntities(currentCategory);
         failureGroupList.addAll(currentList);
      }

      return failureGroupList;
   }

   /**
    * Creates flat list of the entities which are used to display in list view.
    * @param complianceFailuresByCategories list of the compliance failures - the original java bean structure
    * @return list of the entities which are used in list view.
    */
   public List<ComplianceFailuresFlatData> getFlatComplianceFailures(ComplianceFailuresByCategory[] complianceFailuresByCategories) {
      // Has no group entries and no ids: one entry per failure, with the category name copied onto
      // each.
      List<ComplianceFailuresFlatData> failureGroupList = new ArrayList<ComplianceFailuresFlatData>();
      for (ComplianceFailuresByCategory currentCategory : complianceFailuresByCategories) {
         List<ComplianceFailuresFlatData> currentList = getComplianceFlatFailureEntities(currentCategory);
         failureGroupList.addAll(currentList);
      }

      return failureGroupList;
   }

   /**
    * Creates list of compliance failures per category.
    */
   private List<ComplianceFailuresFlatData> getComplianceFlatFailureEntities(ComplianceFailuresByCategory currentCategory) {

      List<ComplianceFailuresFlatData> currentList = new ArrayList<ComplianceFailuresFlatData>();

      String category = currentCategory.category;

      // complianceFailures must not be null. An empty array adds nothing for this category.
      for (ComplianceFailureValue complianceFailure : currentCategory.complianceFailures) {
         ComplianceFailuresFlatData currentFailure = new ComplianceFailuresFlatData(category,
                                                                                    complianceFailure.failureMessage,
                                                                                    complianceFailure.hostValue,
                                                                                    complianceFailure.parameterName,
                                                                                    complianceFailure.profileInstance,
                                                                                    complianceFailure.profileValue,
                                                                                    complianceFailure.profilePath);

         currentList.add(currentFailure);
      }

      return  currentList;
   }

   /**
    * Creates a list of entities grouped by category.
    */
   private List<ComplianceFailureEntity> getComplianceFailureEntities(ComplianceFailuresByCategory currentCategory) {
      List<ComplianceFailureEntity> currentList = new ArrayList<ComplianceFailureEntity>();

      // Add the group entry, followed by the failures for current category
      ComplianceFailureGroup group = getComplianceFailureGroup(currentCategory);
      // Added even when the category has no failures, so an empty category still appears as a
      // node.
      currentList.add(group);

      // Must run right after the group is created. createFailures takes the generator's current id
      // as the parent, so drawing another id in between would attach these failures to the wrong
      // node.
      List<ComplianceFailureElement> failuresForCurrentCategory = createFailures(currentCategory);
      currentList.addAll(failuresForCurrentCategory);

      return currentList;
   }

   /**
    * Creates objects of compliance failure group.
    * @param currentCategory the current category
    * @return object of the compliance failure group.
    */
   private ComplianceFailureGroup getComplianceFailureGroup(ComplianceFailuresByCategory currentCategory) {
      String categoryName = currentCategory.category;
      return new ComplianceFailureGroup(idGen.incrementAndGetId(), categoryName);
   }

   /**
    * Creates failures for current category.
    *
    * @param category the category with its compliance failures
    * @return list of the compliance failures
    */
    private List<ComplianceFailureElement> createFailures(ComplianceFailuresByCategory category) {
      // Read before the loop draws new ids, so every failure in this category gets the same
      // parent.
      int parentId = idGen.getCurrentId();
      List<ComplianceFailureElement> failures = new ArrayList<ComplianceFailureElement>();
      for (ComplianceFailureValue failureValue : category.complianceFailures) {
         int failureId = idGen.incrementAndGetId();
         // parameterName fills the element's category slot and failureMessage fills its
         // description.
         ComplianceFailureElement currentElement = new ComplianceFailureElement(failureId,
                                                                                parentId,
                                                                                failureValue.parameterName,
                                                                                failureValue.hostValue,
                                                                                failureValue.profileValue,
                                                                                failureValue.failureMessage);
         failures.add(currentElement);
      }

      return failures;
   }

}
