/*
 * Turns an array of category-grouped compliance failures into one of two list shapes. The first is
 * a tree list in which each group entity is followed by its element entities. The second is a flat
 * list of grid rows. Tree nodes are numbered by one IdGenerator owned by the factory, so ids keep
 * rising across calls on the same instance and never restart. For each category the group is
 * created first, and then its failures, which take the group's id as their parent id.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.compliancefailures;

import com.vmware.vsphere.client.hostprofile.data.ComplianceFailureValue;
import com.vmware.vsphere.client.hostprofile.data.ComplianceFailuresByCategory;

import java.util.ArrayList;
import java.util.List;

public class ComplianceFailureFactory {

   /**
    * Starts at 0, so ids are unique only within one factory instance.
    */
   private final IdGenerator idGen = new IdGenerator();

   /**
    * Example: two categories with 2 and 1 failures give group 1, elements 2 and 3 with parent 1,
    * group 4, and element 5 with parent 4, in that order. A null array throws NullPointerException
    * in the for-each loop.
    */
   public List<ComplianceFailureEntity> getComplianceFailureEntities(
         ComplianceFailuresByCategory[] complianceFailuresByCategories) {
      List<ComplianceFailureEntity> failureGroupList = new ArrayList<ComplianceFailureEntity>();
      for (ComplianceFailuresByCategory currentCategory : complianceFailuresByCategories) {

         List<ComplianceFailureEntity> currentList = getComplianceFailureEntities(currentCategory);
         failureGroupList.addAll(currentList);
      }
      return failureGroupList;
   }

 /**
  * Return list of compliance failures.
  */
   public List<ComplianceFailuresFlatData> getFlatComplianceFailures(
         ComplianceFailuresByCategory[] complianceFailuresByCategories) {
      List<ComplianceFailuresFlatData> failureGroupList = new ArrayList<ComplianceFailuresFlatData>();
      for (ComplianceFailuresByCategory currentCategory : complianceFailuresByCategories) {

         List<ComplianceFailuresFlatData> currentList = getComplianceFlatFailureEntities(currentCategory);
         failureGroupList.addAll(currentList);
      }
      return failureGroupList;
   }

   /**
    * Get flat compliance failures object list for one category.
    */
   private List<ComplianceFailuresFlatData> getComplianceFlatFailureEntities(ComplianceFailuresByCategory currentCategory) {
      // Never touches the id generator, so building flat rows leaves tree ids unchanged. Each row
      // keeps the category name together with the failure's message, values, parameter name,
      // instance and path.
      List<ComplianceFailuresFlatData> currentList = new ArrayList<>();
      String category = currentCategory.category;
      for(ComplianceFailureValue complianceFailure : currentCategory.complianceFailures){
         ComplianceFailuresFlatData currentFailure = new ComplianceFailuresFlatData(category,
               complianceFailure.failureMessage, complianceFailure.hostValue,
               complianceFailure.parameterName,complianceFailure.profileInstance,
               complianceFailure.profileValue, complianceFailure.profilePath);
         currentList.add(currentFailure);
      }
      return currentList;
   }

   private List<ComplianceFailureEntity> getComplianceFailureEntities(ComplianceFailuresByCategory currentCategory) {
      List<ComplianceFailureEntity> currentList = new ArrayList<ComplianceFailureEntity>();
      // Must run before createFailures, because that method reads the group's id from the
      // generator's current value.
      ComplianceFailureGroup group = getComplianceFailureGroup(currentCategory);
      currentList.add(group);
      List<ComplianceFailureElement> failuresForCurrentCategory = createFailures(currentCategory);
      currentList.addAll(failuresForCurrentCategory);
      return currentList;
   }

   private ComplianceFailureGroup getComplianceFailureGroup(ComplianceFailuresByCategory currentCategory) {
      String categoryName = currentCategory.category;
      return new ComplianceFailureGroup(idGen.incrementAndGetId(), categoryName);
   }

   private List<ComplianceFailureElement> createFailures(final ComplianceFailuresByCategory category) {
      // Reads the id just issued to the group, because no failure id has been drawn yet.
      int parentId = idGen.getCurrentId();
      List<ComplianceFailureElement> failures = new ArrayList<ComplianceFailureElement>();
      for (ComplianceFailureValue failureValue : category.complianceFailures) {
         int failureId = idGen.incrementAndGetId();
         ComplianceFailureElement currentElement = new ComplianceFailureElement(failureId, parentId,
               failureValue.parameterName, failureValue.hostValue,
               failureValue.profileValue, failureValue.failureMessage);
         failures.add(currentElement);
      }
      return failures;
   }

}
