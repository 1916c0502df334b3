package com.vmware.vsphere.client.h5.perspective.services;

import com.vmware.vise.store.PersistenceService;
import com.vmware.vsphere.client.h5.perspective.exception.PerspectiveException;
import com.vmware.vsphere.client.h5.perspective.model.Assignment;
import com.vmware.vsphere.client.h5.perspective.model.AssignmentBase;
import com.vmware.vsphere.client.h5.perspective.model.AssignmentBase.AssignmentReprioritization;
import com.vmware.vsphere.client.h5.perspective.model.Perspective;
import com.vmware.vsphere.client.h5.perspective.model.PerspectiveBase;
import com.vmware.vsphere.client.h5.perspective.model.UiRestriction;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the PerspectiveService interface which uses the PersistenceService for storing/retrieving entities.
 */
public class PerspectiveServiceImpl implements PerspectiveService {

   private static final Log logger = LogFactory.getLog(PerspectiveServiceImpl.class);

   /**
    * The version which should be persisted for each entity.
    */
   private static final String CURRENT_VERSION = "1";

   /**
    * The URI from which PersistenceService entities are stored/loaded/deleted.
    */
   private static final String PERSPECTIVE_UI_USER = "user@perspective@viper";

   /**
    * Keys are exact Class objects. Only PerspectiveBase.class and AssignmentBase.class resolve;
    * any other class, including a subclass, maps to null.
    */
   private static final Map<Class<?>, String> TYPE_TO_COLLECTION_INDEX;

   static {
      TYPE_TO_COLLECTION_INDEX = new HashMap<Class<?>, String>();
      TYPE_TO_COLLECTION_INDEX.put(PerspectiveBase.class, "perspectives");
      TYPE_TO_COLLECTION_INDEX.put(AssignmentBase.class, "assignments");
   }

   private final PersistenceService persistenceService;
   private final PrincipalManagementService principalManagementService;
   private final JsonObjectMapper objectMapper;

   /**
    * The constructor.
    *
    * @param persistenceService
    *    The PersistenceService instance.
    * @param principalManagementService
    *    A service which provides utility functions about principals.
    * @param jsonObjectMapper
    *    An instance of an object which can transform Java objects to JSON strings and vice versa.
    */
   public PerspectiveServiceImpl(
      PersistenceService persistenceService,
      PrincipalManagementService principalManagementService,
      JsonObjectMapper jsonObjectMapper) {
      this.persistenceService = persistenceService;
      this.principalManagementService = principalManagementService;
      this.objectMapper = jsonObjectMapper;
   }

   /**
    * Save a perspective in the persistence service.
    *
    * The method does not ensure that the perspective upon saving will be a valid perspective such that if
    * it is assigned to a principal, the perspective would be valid within the assignee's UI.
    */
   @Override
   public PerspectiveBase savePerspective(PerspectiveBase perspective) throws Exception {
      if (perspective == null) {
         throw new IllegalArgumentException("Cannot save Perspective: the Perspective is not valid.");
      }

      // Don't let the Perspective to be saved if it has the same name with another Perspective
      boolean isPerspectiveNameUnique = isPerspectiveNameUnique(perspective.getName());

      // Uniqueness is checked only against stored perspectives whose version property is
      // CURRENT_VERSION.
      if (!isPerspectiveNameUnique) {
         throw new PerspectiveException(
            String.format("A perspective with name '%s' already exists.", perspective.getName()),
            "validation.perspective.sameName", new String[] { perspective.getName() });
      }

      savePerspectiveInternal(perspective);
      return perspective;
   }

   @Override
   public PerspectiveBase updatePerspective(PerspectiveBase perspective) throws Exception {
      if (perspective == null || perspective.getId() == null) {
         throw new IllegalArgumentException("Cannot update Perspective: the Perspective is not valid.");
      }

      PerspectiveBase existingPerspective = loadPerspective(perspective.getId());

      if (existingPerspective == null) {
         throw new PerspectiveException(
            String.format("There is no existing perspective with id '%s'.", perspective.getId()),
            "validation.perspective.notExisting");
      }

      // If attempting to change the perspective's name, then
      // check if there exists a perspective with the same name
      if (!existingPerspective.getName().equals(perspective.getName())) {
         // The check runs only when the name changes. With an unchanged name, the perspective's
         // own stored record would be found and reported as a duplicate.
         boolean isPerspectiveNameUnique = isPerspectiveNameUnique(perspective.getName());
         if (!isPerspectiveNameUnique) {
            throw new PerspectiveException(
               String.format("A perspective with name '%s' already exists.", perspective.getName()),
               "validation.perspective.sameName", new String[] { perspective.getName() });
         }
      }

      savePerspectiveInternal(perspective);

      return perspective;
   }

   /**
    * Persist an assignment in a persistence service.
    * An IllegalArgumentException would be thrown if the assignment is invalid.
    */
   @Override
   public Assignment saveAssignment(AssignmentBase assignmentBase) throws Exception {
      // Priority 0 passes here, but isAssignmentReprioritizationValid requires at least 1. While a
      // stored assignment has priority 0, reprioritize returns false unless that assignment is
      // part of the request.
      if (assignmentBase == null || assignmentBase.getAssignee() == null || assignmentBase.getPriority() == null
         || assignmentBase.getPriority() < 0 || assignmentBase.getPerspectiveId() == null) {
         throw new IllegalArgumentException();
      }

      // Don't let the assignment to be created for an assignee which already has an existing assignment.
      AssignmentBase[] assignmentsForTheSameAssignee = loadByProperties(
         AssignmentBase.class,
         new KeyValuePair("version", CURRENT_VERSION),
         new KeyValuePair("assignee", assignmentBase.getAssignee().toString()));

      // Only one assignment is allowed per assignee: any stored assignment with the same assignee
      // string rejects the new one, whatever its perspective.
      if (assignmentsForTheSameAssignee != null && assignmentsForTheSameAssignee.length > 0) {
         throw new PerspectiveException(
            String.format("There are existing perspectives assigned to '%s'.", assignmentBase.getAssignee()),
            "validation.assignment.alreadyAssigned",
            new String[] { assignmentBase.getAssignee().toString() });
      }

      // Load the perspective which the assignment is assigned to.
      PerspectiveBase perspective = loadPerspective(assignmentBase.getPerspectiveId());

      // This check comes before saving, so no assignment is written here for a missing
      // perspective.
      if (perspective == null) {
         // This should never happen in a normal way.
         throw new IllegalStateException(String.format("No Perspective with id '%s'.", assignmentBase.getPerspectiveId()));
      }

      saveAssignmentInternal(assignmentBase);
      return new Assignment(assignmentBase, perspective);
   }

   /**
    * Perform complete reprioritization of the assignments. The reprioritization will be applied only if all
    * assignments have valid priorities after it.
    *
    * @param assignmentReprioritizations
    *    The collection of AssignmentReprioritization objects.
    * @return
    *    boolean true if the reprioritization passes and is applied. In other cases return false.
    */
   @Override
   public boolean reprioritize(AssignmentReprioritization[] assignmentReprioritizations) throws Exception {
      if (assignmentReprioritizations == null || assignmentReprioritizations.length == 0) {
         throw new IllegalArgumentException("Assignment reprioritizations are null or empty.");
      }

      // This checks the requested values only among themselves: each must be non-null, at least 1
      // and distinct.
      if (!isAssignmentReprioritizationValid(assignmentReprioritizations)) {
         throw new IllegalArgumentException("Reprioritization priorities are not valid.");
      }

      logger.debug("Reprioritization started.");

      AssignmentBase[] baseAssignments = loadByProperties(
         AssignmentBase.class, new KeyValuePair("version", CURRENT_VERSION));

      // With no stored assignments the requested ids cannot exist, so false is returned instead of
      // an exception.
      if (baseAssignments == null || baseAssignments.length == 0) {
         logger.warn("Assignment reprioritization invoked but no assignments found.");
         return false;
      }

      Map<String, AssignmentBase> assignmentsPerId = toAssignmentMap(baseAssignments);

      // Update the priorities. Return false if an assignment is missing.
      for (AssignmentReprioritization assignmentReprioritization : assignmentReprioritizations) {
         AssignmentBase assignmentBaseToReprioritize =
            assignmentsPerId.get(assignmentReprioritization.getAssignmentId());

         // One unknown id aborts the whole request before anything is saved.
         if (assignmentBaseToReprioritize == null) {
            logger.error(String.format("No assignment with id '%s' found.", assignmentReprioritization.getAssignmentId()));
            return false;
         }
         // This changes only the copies loaded above. Nothing is persisted until the whole set
         // passes validation, so every early false return leaves storage untouched.
         assignmentBaseToReprioritize.setPriority(assignmentReprioritization.getNewPriority());
      }

      // Validation runs again over every stored assignment after the new priorities are applied,
      // because a requested priority may collide with one that was not part of the request.
      // Example: with A=1, B=2, C=3 stored, a request of only A→2 passes the first check but
      // leaves A=2 and B=2, so nothing is saved and false is returned.
      if (isAssignmentReprioritizationValid(baseAssignments)) {
         for (AssignmentReprioritization assignmentReprioritization : assignmentReprioritizations) {
            AssignmentBase assignmentToReprioritize =
               assignmentsPerId.get(assignmentReprioritization.getAssignmentId());
            saveAssignmentInternal(assignmentToReprioritize);
         }
         logger.debug("Reprioritization finished successfully.");
         return true;
      }
      logger.debug("Reprioritization will not have been valid if applied.");
      logger.debug("Reprioritization finished.");

      return false;
   }

   /**
    * Load all perspectives from the persistence service. If there are no perspectives then an empty array would be returned.
    */
   @Override
   public Perspective[] loadAllPerspectives() throws Exception {
      logger.debug("Loading all perspectives started.");

      PerspectiveBase[] basePerspectives = loadByProperties(PerspectiveBase.class, new KeyValuePair("version", CURRENT_VERSION));

      // With no perspectives, the assignment query is skipped entirely.
      if (basePerspectives == null || basePerspectives.length == 0) {
         logger.debug("Loading all perspectives finished.");
         return new Perspective[0];
      }

      AssignmentBase[] baseAssignments = loadByProperties(
         AssignmentBase.class, new KeyValuePair("version", CURRENT_VERSION));

      Perspective[] perspectives = groupAssignmentsInPerspectives(basePerspectives, baseAssignments);

      logger.debug("Loading all perspectives finished.");

      return perspectives;
   }

   @Override
   public Assignment[] loadAllAssignments() throws Exception {
      logger.debug("Loading all assignments started.");

      AssignmentBase[] baseAssignments = loadByProperties(
         AssignmentBase.class, new KeyValuePair("version", CURRENT_VERSION));

      if (baseAssignments == null) {
         return new Assignment[0];
      }

      List<Assignment> assignments = new ArrayList<Assignment>();

      Map<String, PerspectiveBase> perspectivesById = new HashMap<String, PerspectiveBase>();

      for (AssignmentBase assignment : baseAssignments) {
         if (assignment == null) {
            logger.warn("An assignment could not be deserialized from JSON.");
            continue;
         }
         String perspectiveId = assignment.getPerspectiveId();
         if (perspectiveId == null) {
            logger.warn(String.format("No perspectiveId for assignment '%s'.", assignment.getId()));
            continue;
         }

         // Each perspective is loaded once and reused for later assignments that point at it.
         // Missing perspectives are not cached and are looked up again each time.
         PerspectiveBase perspectiveForAssignment = perspectivesById.get(perspectiveId);

         if (perspectiveForAssignment != null) {
            assignments.add(new Assignment(assignment, perspectiveForAssignment));
         } else {
            try {
               perspectiveForAssignment = loadPerspective(perspectiveId);
               if (perspectiveForAssignment == null) {
                  logger.warn(String.format("No perspective for assignment '%s'.", assignment.getId()));
               } else {
                  perspectivesById.put(perspectiveForAssignment.getId(), perspectiveForAssignment);
                  assignments.add(new Assignment(assignment, perspectiveForAssignment));
               }
            } catch (Exception e) {
               logger.error(String.format("Cannot deserialize perspective with id '%s'.", assignment.getPerspectiveId()), e);
            }
         }
      }
      logger.debug("Loading all assignments finished.");

      return assignments.toArray(new Assignment[0]);
   }

   /**
    * The method will try to find a perspective assigned to the specific assignee or his groups and return it.
    * It walks up the assignee's groups and find the assignment with the highest priority assigned directly to a
    * particular group which has an associated perspective.
    * All assignees in the application are mapped to their normalized forms before being compared.
    *
    * @see PerspectiveUtil.normalizeAssignee
    * @param assignee
    *    A simplified (not normalized) form of a user (as it is used by SSO).
    * @return
    *    The perspective with the highest priority assigned to the user or its groups.
    */
   @Override
   public PerspectiveBase loadPerspectiveForAssignee(String assignee) throws Exception {
      String[] relevantAssignees = principalManagementService.findNestedParentGroups(assignee);

      if (relevantAssignees.length > 0) {
         List<AssignmentBase> relevantAssignments = loadAssignmentsForAssignees(relevantAssignees);

         // The first assignment in AssignmentBase's natural order whose perspective loads is
         // returned, so that ordering alone decides which of several user and group assignments
         // wins.
         Collections.sort(relevantAssignments);

         for (AssignmentBase relevantAssignment : relevantAssignments) {
            if (relevantAssignment.getPerspectiveId() == null) {
               logger.warn(String.format("Assignment with id '%s' does not have an associated perspective.", relevantAssignment.getId()));
               continue;
            }

            PerspectiveBase perspective = loadPerspective(relevantAssignment.getPerspectiveId());

            if (perspective == null) {
               logger.warn(String.format("No perspective with id '%s'.", relevantAssignment.getPerspectiveId()));
               continue;
            }

            return perspective;
         }
         return null;
      }
      return null;
   }

   /**
    * Currently we don't take into account assignment priorities. By default we will secure all the UI elements used by
    * any perspectives.
    */
   @Override
   public UiRestriction loadUiRestrictionForAssignee(String assignee) throws Exception {
      // Lowercased before the group lookup; a null assignee fails here with a
      // NullPointerException.
      assignee = assignee.toLowerCase();
      String[] relevantAssignees = principalManagementService.findNestedParentGroups(assignee);

      if (relevantAssignees == null || relevantAssignees.length == 0) {
         return null;
      }

      List<AssignmentBase> relevantAssignments = loadAssignmentsForAssignees(relevantAssignees);


      Set<PerspectiveBase> relevantPerspectives = new HashSet<PerspectiveBase>();

      for (AssignmentBase relevantAssignment : relevantAssignments) {
         if (relevantAssignment.getPerspectiveId() == null) {
            logger.warn(String.format("Assignment with id '%s' does not have an associated perspective.", relevantAssignment.getId()));
            continue;
         }

         PerspectiveBase perspective = loadPerspective(relevantAssignment.getPerspectiveId());

         if (perspective == null) {
            logger.warn(String.format("No perspective with id '%s'.", relevantAssignment.getPerspectiveId()));
            continue;
         }

         relevantPerspectives.add(perspective);
      }

      // When no perspective can be reached, the result is null rather than an empty restriction.
      if (relevantPerspectives.isEmpty()) {
         return null;
      }

      return new UiRestriction(relevantPerspectives);
   }

   @Override
   public PerspectiveBase loadPerspective(String perspectiveId) throws Exception {
      String persistencePath = getPersistencePathForType(PerspectiveBase.class, perspectiveId);

      String perspectiveAsJsonString = persistenceService.loadData(PERSPECTIVE_UI_USER, persistencePath);

      if (perspectiveAsJsonString == null) {
         return null;
      }

      return objectMapper.readValue(perspectiveAsJsonString, PerspectiveBase.class);
   }

   /**
    * Delete a perspective by id.
    * No exception would be thrown if no such perspective exists.
    */
   @Override
   public void deletePerspective(String perspectiveId) throws Exception {
      // Check if a perspective with such id exists.
      // The corresponding assignments would be deleted as well
      if (loadPerspective(perspectiveId) == null) {
         // A missing perspective makes the call a no-op, and any assignments still pointing at its
         // id are left in place.
         return;
      }

      String persistencePath = getPersistencePathForType(PerspectiveBase.class, perspectiveId);

      AssignmentBase[] assignmentsForPerspective = loadByProperties(
         AssignmentBase.class,
         new KeyValuePair("version", CURRENT_VERSION),
         new KeyValuePair("perspectiveId", perspectiveId));

      logger.debug(String.format("Deleting Perspective '%s'...", perspectiveId));

      // Deleting the assignments that are assigned to the perspective, along with it.
      if (assignmentsForPerspective != null && assignmentsForPerspective.length > 0) {
         logger.debug(String.format(
            "Found '%d' assignments to delete along with Perspective '%s'.", assignmentsForPerspective.length, perspectiveId));

         // Assignments are removed before the perspective. If a delete fails partway, the
         // perspective still exists, and a repeated call finds and removes what remains.
         for (AssignmentBase assignment : assignmentsForPerspective) {
            persistenceService.deleteData(PERSPECTIVE_UI_USER, getPersistencePathForType(AssignmentBase.class, assignment.getId()));
         }
      }

      persistenceService.deleteData(PERSPECTIVE_UI_USER, persistencePath);

      logger.debug(String.format("Perspective '%s' deleted.", perspectiveId));
   }

   /**
    * Delete assignment. If no such assignment exists then no error would be thrown.
    *
    * @param assignmentId
    *    An existing assignment id.
    */
   @Override
   public void deleteAssignment(String assignmentId) throws Exception {
      // A missing id is a no-op rather than an error.
      if (loadAssignment(assignmentId) == null) {
         return;
      }
      logger.debug(String.format("Deleting Assignment '%s'...", assignmentId));
      String persistencePath = getPersistencePathForType(AssignmentBase.class, assignmentId);
      persistenceService.deleteData(PERSPECTIVE_UI_USER, persistencePath);
      logger.debug(String.format("Assignment '%s' deleted.", assignmentId));
   }

   /**
    * Check if there exists a perspective with the same name.
    */
   private boolean isPerspectiveNameUnique(String name) throws Exception {
      PerspectiveBase[] perspectivesWithTheSameName = loadByProperties(
         PerspectiveBase.class,
         new KeyValuePair("version", CURRENT_VERSION),
         new KeyValuePair("name", name));

      return perspectivesWithTheSameName == null || perspectivesWithTheSameName.length == 0;
   }

   private void savePerspectiveInternal(PerspectiveBase perspective) throws Exception {
      logger.debug(String.format("Persisting Perspective '%s'...", perspective.toString()));

      String perspectiveAsJsonString = objectMapper.writeValueAsString(perspective);

      String persistencePath = getPersistencePathForType(PerspectiveBase.class, perspective.getId());

      // The name is stored as a property so isPerspectiveNameUnique can query by it.
      Map<String, String> properties = toPropertyMap(
         new KeyValuePair("version", CURRENT_VERSION),
         new KeyValuePair("name", perspective.getName()));

      persistenceService.saveDataWithProperties(PERSPECTIVE_UI_USER, persistencePath, perspectiveAsJsonString,
         properties);

      logger.debug(String.format("Perspective '%s' persisted.", perspective.getId()));
   }

   /**
    * Load a single assignment by id or null if no such assignment exists.
    */
   private AssignmentBase loadAssignment(String assignmentId) throws Exception {
      String persistencePath = getPersistencePathForType(AssignmentBase.class, assignmentId);

      String assignmentAsJsonString = persistenceService.loadData(PERSPECTIVE_UI_USER, persistencePath);

      if (assignmentAsJsonString == null) {
         return null;
      }

      return objectMapper.readValue(assignmentAsJsonString, AssignmentBase.class);
   }

   /**
    * Persist the assignment.
    */
   private void saveAssignmentInternal(AssignmentBase assignmentBase) throws Exception {
      logger.debug(String.format("Persisting Assignment '%s'...", assignmentBase.toString()));

      String assignmentAsJsonString = objectMapper.writeValueAsString(assignmentBase);
      String persistencePath =
         getPersistencePathForType(AssignmentBase.class, assignmentBase.getId());
      // These properties are what the one-per-assignee check and deletePerspective query by; the
      // assignee must be non-null.
      Map<String, String> properties = toPropertyMap(
         new KeyValuePair("version", CURRENT_VERSION),
         new KeyValuePair("perspectiveId", assignmentBase.getPerspectiveId()),
         new KeyValuePair("assignee", assignmentBase.getAssignee().toString()));

      persistenceService.saveDataWithProperties(PERSPECTIVE_UI_USER, persistencePath, assignmentAsJsonString,
         properties);

      logger.debug(String.format("Assignment '%s' persisted.", assignmentBase.getId()));
   }

   private List<AssignmentBase> loadAssignmentsForAssignees(String[] assignees) {
      ArrayList<AssignmentBase> assignments = new ArrayList<AssignmentBase>(assignees.length);
      for (String relevantAssignee : assignees) {
         try {
            AssignmentBase[] currentAssignmentBase = loadByProperties(
               AssignmentBase.class,
               new KeyValuePair("version", CURRENT_VERSION),
               new KeyValuePair("assignee", relevantAssignee.toLowerCase()));

            // An assignee with more than one assignment contributes none of them; only a single
            // match is used.
            if (currentAssignmentBase.length > 1) {
               logger.warn(String.format("There are multiple assignments for assignee '%s'.", relevantAssignee));
            } else if (currentAssignmentBase.length != 0) {
               assignments.add(currentAssignmentBase[0]);
            }
         } catch (Exception e) {
            logger.warn(String.format("No assignment(s) for assignee '%s' could be loaded.", relevantAssignee), e);
         }
      }
      return assignments;
   }

   @SuppressWarnings("unchecked")
   private <E> E[] loadByProperties(Class<E> type, KeyValuePair... properties) throws Exception {
      Map<String, String> propertyMap = toPropertyMap(properties);
      String[] objectsAsJson = persistenceService.loadDataByProperties(
         PERSPECTIVE_UI_USER, getCollectionNameForType(type), propertyMap);
      if (objectsAsJson == null || objectsAsJson.length == 0) {
         // Generic arrays cannot be created directly, so an empty array of the requested type is
         // built reflectively. Callers get an empty array, not null, when the store returns
         // nothing.
         return (E[]) Array.newInstance(type, 0);
      }
      return objectMapper.fromJsonString(objectsAsJson, type);
   }

   private static <E> String getCollectionNameForType(Class<E> type) {
      return TYPE_TO_COLLECTION_INDEX.get(type);
   }

   private static String getPersistencePathForType(Class<?> type, String entityId) {
      // Example: PerspectiveBase.class with id "42" gives "perspectives/42"; a null id gives
      // "perspectives/null".
      return String.format("%s/%s", TYPE_TO_COLLECTION_INDEX.get(type), entityId);
   }

   private static boolean isAssignmentReprioritizationValid(AssignmentReprioritization[] reprioritizations) {
      Integer[] priorities = new Integer[reprioritizations.length];
      for (int i = 0; i < reprioritizations.length; i++) {
         priorities[i] = reprioritizations[i].getNewPriority();
      }
      return isAssignmentReprioritizationValid(priorities);
   }

   /**
    * To verify if a set of assignments can be reprioritized.
    *
    * @param baseAssignments
    *    non-null AssignmentBase collection
    * @return
    *    true if all priorities are not null, positive and unique integers.
    *    false otherwise.
    */
   private static boolean isAssignmentReprioritizationValid(AssignmentBase[] baseAssignments) {
      Integer[] priorities = new Integer[baseAssignments.length];
      for (int i = 0; i < baseAssignments.length; i++) {
         priorities[i] = baseAssignments[i].getPriority();
      }
      return isAssignmentReprioritizationValid(priorities);
   }

   private static boolean isAssignmentReprioritizationValid(Integer[] priorities) {
      Set<Integer> observedPriorities = new HashSet<Integer>(priorities.length);

      for (Integer priority : priorities) {
         // Examples: [1, 3, 2] and [1, 5] pass; [1, 1], [0] and [null] fail; an empty array
         // passes. Gaps are allowed, duplicates are not.
         if (priority == null || priority < 1 || observedPriorities.contains(priority)) {
            return false;
         }
         observedPriorities.add(priority);
      }
      return true;
   }

   private static Perspective[] groupAssignmentsInPerspectives(PerspectiveBase[] basePerspectives, AssignmentBase[] baseAssignments) {
      Perspective[] perspectives = new Perspective[basePerspectives.length];

      Map<String, LinkedList<AssignmentBase>> assignmentsPerPerspective = new HashMap<String, LinkedList<AssignmentBase>>();

      if (baseAssignments != null && baseAssignments.length > 0) {
         // Assignments are bucketed by perspectiveId. Buckets whose id matches no loaded
         // perspective are never read, so those assignments are left out of the result.
         for (AssignmentBase assignmentBase : baseAssignments) {
            if (assignmentBase != null) {
               LinkedList<AssignmentBase> assignmentsForPerspective = assignmentsPerPerspective.get(assignmentBase.getPerspectiveId());

               if (assignmentsForPerspective == null) {
                  assignmentsForPerspective = new LinkedList<AssignmentBase>();
                  assignmentsPerPerspective.put(assignmentBase.getPerspectiveId(), assignmentsForPerspective);
               }

               assignmentsForPerspective.add(assignmentBase);
            }
         }
      }

      // Each result keeps the index of its input perspective. A null input entry stays null, and
      // every other entry gets an assignment array, empty when none match.
      for (int i = 0; i < basePerspectives.length; i++) {
         if (basePerspectives[i] != null) {
            LinkedList<AssignmentBase> assignmentsForPerspective = assignmentsPerPerspective.get(basePerspectives[i].getId());

            if (assignmentsForPerspective != null && !assignmentsForPerspective.isEmpty()) {
               perspectives[i] = new Perspective(basePerspectives[i], assignmentsForPerspective.toArray(new AssignmentBase[0]));
            } else {
               perspectives[i] = new Perspective(basePerspectives[i], new AssignmentBase[0]);
            }
         }
      }
      return perspectives;
   }

   private static Map<String, AssignmentBase> toAssignmentMap(AssignmentBase[] assignments) {
      Map<String, AssignmentBase> assignmentsPerId = new HashMap<String, AssignmentBase>();
      for (AssignmentBase assignment : assignments) {
         // With duplicate ids, the later assignment replaces the earlier one.
         assignmentsPerId.put(assignment.getId(), assignment);
      }
      return assignmentsPerId;
   }


   private static Map<String, String> toPropertyMap(KeyValuePair... keyValuePairs) {
      Map<String, String> properties = new HashMap<String, String>();
      for (KeyValuePair keyValuePair : keyValuePairs) {
         // A repeated key keeps the last value.
         properties.put(keyValuePair.key, keyValuePair.value);
      }
      return properties;
   }

   /**
    * A simple holder of a String key-value pair, used for the properties passed to the PersistenceService.
    */
   private static class KeyValuePair {
      private String key;
      private String value;

      private KeyValuePair(String key, String value) {
         this.key = key;
         this.value = value;
      }
   }
}
