package com.vmware.vsphere.client.drs;

import com.vmware.vim.binding.vim.cluster.Action;
import com.vmware.vim.binding.vim.cluster.InitialPlacementAction;
import com.vmware.vim.binding.vim.cluster.MigrationAction;
import com.vmware.vim.binding.vim.cluster.Recommendation;
import com.vmware.vim.binding.vim.storageDrs.HbrDiskMigrationAction;
import com.vmware.vim.binding.vim.storageDrs.StorageMigrationAction;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.drs.model.RecommendationActionItemData;
import com.vmware.vsphere.client.drs.model.RecommendationData;
import com.vmware.vsphere.client.drs.model.RecommendationGridData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Provides the logic for processing DRS recommendations, dependency
 * graph building and delivering result sets sorted by priority for the UI.
 */
public class RecommendationsService {
   private final static int MAX_STAR_RATING = 5;

   /**
    * Produces a flat list with one row per action. Rows of a recommendation stay together, and
    * groups appear in rating order.
    */
   public List<RecommendationData> getRecommendationListItems(Recommendation[] recommendations) {
      // Building a dependency graph and getting a prioritized recommendation
      // list that can be returned in a flat format to the UI.

      // Build a dictionary for index based look up.
      Map<String, Recommendation> recDict = buildRecommendationsIndex(recommendations);

      // Get the dependencies per recommendation
      Map<String, Set<String>> nodeParents = getRecommendationsDependencies(recommendations);

      // Now build groups for recommendations and return an arranged hierarchy
      // to be returned to the UI
      List<List<String>> graphGroups = buildRecommendationsGroups(recDict, nodeParents);

      // And now package the data so it can be returned to the UI
      return makeDataGridData(graphGroups, recDict, nodeParents);
   }

   /**
    * Uses the same grouping and order as getRecommendationListItems, but gives one row per
    * recommendation with its actions nested.
    */
   public List<RecommendationGridData> getRecommendationGridItems(
         Recommendation[] recommendations) {
      // Building a dependency graph and getting a prioritized recommendation
      // list that can be returned in a flat format to the UI. Used for the new Datagrid

      // Build a dictionary for index based look up.
      Map<String, Recommendation> recDict = buildRecommendationsIndex(recommendations);

      // Get the dependencies per recommendation
      Map<String, Set<String>> nodeParents = getRecommendationsDependencies(recommendations);

      // Now build groups for recommendations and return an arranged hierarchy
      // to be returned to the UI
      List<List<String>> graphGroups = buildRecommendationsGroups(recDict, nodeParents);

      // And now package the data so it can be returned to the UI
      return makeDataRecommendationsGridData(graphGroups, recDict, nodeParents);
   }

   /**
    * Returns the references touched by one action. An HBR disk migration yields source then
    * destination only, without action.target. Every other action starts with action.target, then
    * adds its type-specific references.
    */
   public ManagedObjectReference[] extractTargetsFromAction(Action action) {
      List<ManagedObjectReference> targetObjectRefs = new ArrayList<ManagedObjectReference>();
      // Extract in a helper object all targets from an action. The case for disk
      // migration is special because it is the only one dealing
      // with
      // HostBasedReplication targets/migrations
      if (action instanceof HbrDiskMigrationAction) {
         HbrDiskMigrationAction hbrMigrationAction = (HbrDiskMigrationAction) action;
         targetObjectRefs.add(hbrMigrationAction.source);
         targetObjectRefs.add(hbrMigrationAction.destination);
      } else {
         targetObjectRefs.add(action.target);

         if (action instanceof InitialPlacementAction) {
            InitialPlacementAction initialPlacementAction = (InitialPlacementAction) action;
            targetObjectRefs.add(initialPlacementAction.targetHost);
         } else if (action instanceof MigrationAction) {
            MigrationAction migrationAction = (MigrationAction) action;
            targetObjectRefs.add(migrationAction.drsMigration.source);
            targetObjectRefs.add(migrationAction.drsMigration.destination);
         } else if (action instanceof StorageMigrationAction) {
            StorageMigrationAction storageMigAction = (StorageMigrationAction) action;
            targetObjectRefs.add(storageMigAction.source);
            targetObjectRefs.add(storageMigAction.destination);
         }
      }

      return targetObjectRefs.toArray(new ManagedObjectReference[targetObjectRefs.size()]);
   }

   public Map<String, Recommendation> buildRecommendationsIndex(Recommendation[] recommendations) {
      Map<String, Recommendation> recDict = new HashMap<String, Recommendation>();
      // A null or empty array gives an empty map. With duplicate keys the last recommendation
      // wins.
      if (!ArrayUtils.isEmpty(recommendations)) {
         for (Recommendation rec : recommendations) {
            recDict.put(rec.key, rec);
         }
      }
      return recDict;
   }

   /*
    * Takes the list of Recommendations, and maps each recommendation to its parents,
    * i.e. the other recommendations that list it as a prerequisite.
    */
   public Map<String, Set<String>> getRecommendationsDependencies(Recommendation[] allRecs) {
      // allRecs must not be null here, unlike in buildRecommendationsIndex, and all n*n pairs are
      // scanned. A parent is a recommendation that lists this key as a prerequisite.
      // Self-references are ignored, and a key listed twice counts once. Example: if A lists B,
      // then B maps to {A} and A maps to {}.
      Map<String, Set<String>> dependencyMap = new HashMap<String, Set<String>>();

      for (Recommendation rec : allRecs) {
         Set<String> parentList = new HashSet<String>();
         dependencyMap.put(rec.key, parentList);

         for (Recommendation possibleParent : allRecs) {
            if (!possibleParent.key.equals(rec.key) && !ArrayUtils.isEmpty(possibleParent.prerequisite)) {
               for (String childKey : possibleParent.prerequisite) {
                  if(childKey.equals(rec.key)) {
                     parentList.add(possibleParent.key);
                     break;
                  }      
               }               
            }
         }
      }
      
      return dependencyMap;
   }

   public List<List<String>> buildRecommendationsGroups(Map<String, Recommendation> recDict,
         Map<String, Set<String>> parentRecs) {
      // Using the dependency map, we build graphs on the recommendations
      List<Set<String>> graphs = makeGraphs(recDict, parentRecs);

      List<List<String>> recGroups = new ArrayList<List<String>>();
      // Each group is linearized, then sorted by rating. The sort is stable, so the linearized
      // order survives only among equal ratings. Groups are sorted after their contents because
      // GroupComparator looks only at each group's first key, which by then is its highest-rated
      // one.
      for (Set<String> graph : graphs) {
         // Now that we have a list of graphs, we want to "linearize" them, which
         // means sort by prerequisite recommendations,
         // so that we don't see, eg., "Host Maintenance" come before "Host
         // Remediation" in the recommendations list.
         recGroups.add(linearizeGraph(graph, recDict, parentRecs));
      }

      // Sort the recommendations groups
      for (List<String> group : recGroups) {
         // First sort within groups
         Collections.sort(group, new RecommendationsComparator(recDict));
      }

      // Then sort the groups themselves
      Collections.sort(recGroups, new GroupComparator(recDict));

      return recGroups;
   }

   public List<RecommendationData> makeDataGridData(List<List<String>> graphGroups,
                                                           Map<String, Recommendation> recDict,
                                                           Map<String, Set<String>> nodeParents) {
      List<RecommendationData> data = new ArrayList<RecommendationData>();

      // Now flatten the groups of graphs into a linear list of action items,
      // with the first action item of each recommendation carrying its
      // prerequisite and dependant recommendations.
      for (List<String> graph : graphGroups) {
         // Go through each list, and get the children for each recommendation
         for (String recKey : graph) {
            Recommendation rec = recDict.get(recKey);

            // Only the first row of a recommendation (cnt 0) carries prerequisite and dependant
            // keys. A recommendation with no actions yields no rows, and rec.action must not be
            // null.
            int cnt = 0;
            for (Action action : rec.action) {
               ManagedObjectReference[] targetObjects = extractTargetsFromAction(action);
               RecommendationData listItem = createRecommendationListItemData(rec, action);
               listItem.isFirst = cnt == 0;
               listItem.targetObjects = targetObjects;

               if (listItem.isFirst) {
                  // Without prerequisites this field keeps its default, whereas the grid variant
                  // always sets an array, empty if need be.
                  if(rec.getPrerequisite() != null) {
                     Set<String> prerequisiteRecommendations = new HashSet<String>();
                     // Prerequisites are collected transitively, skipping keys not in recDict.
                     addSubGraph(recDict, rec.getPrerequisite(), prerequisiteRecommendations);
                     listItem.prerequisiteRecommendations = prerequisiteRecommendations.toArray(new String[0]);
                  }             
                  
                  Set<String> dependantRecommendations = getDependantRecommendations(nodeParents, recKey);
                  listItem.dependantRecommendations = dependantRecommendations.toArray(new String[0]);
               }

               data.add(listItem);
               cnt++;
            }
         }
      }
      return data;
   }

   public List<RecommendationGridData> makeDataRecommendationsGridData(
         List<List<String>> graphGroups, Map<String, Recommendation> recDict,
         Map<String, Set<String>> nodeParents) {

      List<RecommendationGridData> data = new ArrayList<RecommendationGridData>();

      for (List<String> graph : graphGroups) {
         // Go through each list, and get the children for each recommendation
         for (String recKey : graph) {

            Recommendation rec = recDict.get(recKey);
            RecommendationGridData gridItem = new RecommendationGridData();

            // Reverse the scale
            int rating = 5 - rec.rating + 1;

            // The reversal maps rating 5 to priority 1 and rating 2 to priority 4.
            gridItem.priorityRating = Integer.toString(rating);
            gridItem.reasonText = rec.reasonText;

            gridItem.recommendationId = rec.key;

            gridItem.actions = new ArrayList<RecommendationActionItemData>(rec.action.length);

            for (Action action : rec.action) {
               ManagedObjectReference[] targetObjects = extractTargetsFromAction(action);

               RecommendationActionItemData actionItemData = new RecommendationActionItemData();
               actionItemData.action = action;
               actionItemData.recommendation = rec;
               actionItemData.targetObjects = targetObjects;

               gridItem.actions.add(actionItemData);
            }
            
            Set<String> prerequisiteRecommendations = new HashSet<String>();
            addSubGraph(recDict, rec.getPrerequisite(), prerequisiteRecommendations);
            gridItem.prerequisiteRecommendations = prerequisiteRecommendations.toArray(new String[0]);
            
            Set<String> dependantRecommendations = getDependantRecommendations(nodeParents, recKey);
            gridItem.dependantRecommendations = dependantRecommendations.toArray(new String[0]);

            data.add(gridItem);
         }
      }

      return data;
   }

   /**
    * Returns every recommendation that requires recKey directly or through a chain of parents.
    * Example: C required by B, and B required by A, gives {B, A}.
    */
   private static Set<String> getDependantRecommendations(Map<String, Set<String>> nodeParents, String recKey) {
      Set<String> dependantRecommendations = new HashSet<String>();
      Set<String> recommendationParents = nodeParents.get(recKey);
      
      if(recommendationParents != null) {
         dependantRecommendations.addAll(recommendationParents);
         
         for(String parentKey : recommendationParents) {
            // Recursively gather all dependencies                                
            dependantRecommendations.addAll(getDependantRecommendations(nodeParents, parentKey));
         }
      }
      
      return dependantRecommendations;
   }
   
   private static RecommendationData createRecommendationListItemData(
         Recommendation recommendation, Action action) {
      RecommendationData item = new RecommendationData();
      item.parentRecommendation = copyRecommendation(recommendation);
      item.action = action;
      
      // Reverse the scale
      int rating = 5 - recommendation.rating + 1;

      item.priorityRating = Integer.toString(rating);

      return item;
   }

   /**
    * The copy carries every listed field except action, which keeps its default. The prerequisite
    * and target arrays are shared, not cloned.
    */
   private static Recommendation copyRecommendation(Recommendation recommendation) {
      Recommendation parent = new Recommendation();

      parent.key = recommendation.key;
      parent.type = recommendation.type;
      parent.time = recommendation.time;
      parent.rating = recommendation.rating;
      parent.reason = recommendation.reason;
      parent.reasonText = recommendation.reasonText;
      parent.warningText = recommendation.warningText;
      parent.warningDetails = recommendation.warningDetails;
      parent.prerequisite = recommendation.prerequisite;
      parent.target = recommendation.target;

      return parent;
   }

   private static List<String> linearizeGraph(Set<String> graph,
                                              Map<String, Recommendation> allRecs,
                                              Map<String, Set<String>> dependencyMap) { 
       // Duplicate dependencyMap to prevent unwanted modifications. 
       Map<String, Set<String>> dependencyMapClone = new HashMap<>(); 
       // Parent sets are copied because the loop below empties them, while the caller's map is
       // reused for every group and for the output.
       for (Map.Entry<String, Set<String>> entry : dependencyMap.entrySet()) {
           dependencyMapClone.put(entry.getKey(), new HashSet<String>(entry.getValue()));
       }
      
       // Result is simply a list of recommendations protected by the guarantee that the partial order provided 
       // by the recommendation graph is not violated. In the end, it will contain all recommendations from 'graph'.
       List<String> result = new ArrayList<>();
       
       // A queue used for storing recommendations which have passed the check mentioned above (violation of the  
       // partial order). In other words, if recommendations M2 and M3 have M1 as a prerequisite, it will be added 
       // only when M2 and M3 have themselves been added.
       List<String> parentlessRecs = new ArrayList<>();
       
       // Initially, all recommendations with no parents are placed in the queue.
       for (String key : graph) {
           // Each key in graph must have an entry in dependencyMap, or this throws.
           if (dependencyMapClone.get(key).size() == 0) {
               parentlessRecs.add(key);
           }
       }
       
       // Each time we start processing a new recommendation, it is guaranteed that its parent recommendations  
       // have been processed before. First step is simply taking the element from the head of the queue. Then we
       // take the list with children of that recommendation, and remove it from the parents of each one
       // (update 'dependencyMapClone'). Then, if we encounter a child with zero parents now, we add it to the
       // queue so that it's processed at some point in the future.  
       while (parentlessRecs.size() > 0) {
           // The queue head is taken first, so keys come out in breadth-first order. A key is
           // emitted only after every recommendation listing it as a prerequisite. Keys whose
           // parent set never empties, as in a cycle, are left out.
           String rec = parentlessRecs.get(0);
           parentlessRecs.remove(0);
           result.add(rec);
           if (ArrayUtils.isEmpty(allRecs.get(rec).prerequisite)) {
               continue;
           }
           for (String child : allRecs.get(rec).prerequisite)
           {
               // Prerequisite keys unknown to the map are skipped.
               if(dependencyMapClone.containsKey(child))
               {
               Set<String> parentSet = dependencyMapClone.get(child);
               boolean removed = parentSet.remove(rec);
               if (removed && parentSet.size() == 0) {
                   parentlessRecs.add(child);
               }
            }
           }
       }
       return result;
    }

   private static List<Set<String>> makeGraphs(Map<String, Recommendation> allRecs,
         Map<String, Set<String>> dependencyMap) {
      List<Set<String>> graphList = new ArrayList<Set<String>>();

      // Each parentless recommendation heads a graph holding it and all its transitive
      // prerequisites, and graphs sharing any key are merged. Example: A requires C and B requires
      // C gives one group {A, B, C}. A key with parents but no parentless ancestor joins no group.
      for (Map.Entry<String, Set<String>> rec : dependencyMap.entrySet()) {
         Set<String> parentsSet = rec.getValue();
         if (parentsSet.size() == 0) {
            // If it has no parents, then it's the head of a graph. Now, test to see if its children
            // intersect with the children of another head-recommendation. If so, repeatedly see if
            // there are graphs that need to be unioned with this one
            // (e.g., if rec1 and rec2 both point to rec3 as children, we can't have two graphs: they must intersect)

            // Start by building the graph from the current head rec
            Set<String> subGraph = new HashSet<String>();
            subGraph.add(rec.getKey());
            // The children of a recommendation are its prerequisite recommendations (that must be run before it)
            addSubGraph(allRecs, allRecs.get(rec.getKey()).prerequisite, subGraph);

            boolean intersectionFound = true;

            // check to see if there are any intersections with the existing graphs
            while (intersectionFound) {
               intersectionFound = false;

               // After a merge the scan restarts, since the enlarged set may now overlap graphs
               // checked before. The merged graph is removed here and re-added at the end, so
               // graphList never holds overlapping sets.
               for (int curGraph = 0; !intersectionFound && curGraph < graphList.size(); curGraph++) {
                  Set<String> graph = graphList.get(curGraph);
                  // check for intersections
                  for (String key : subGraph) {
                     // found intersection, break out and union two graphs
                     if (graph.contains(key)) {
                        graph.addAll(subGraph);
                        graphList.remove(curGraph);
                        subGraph = graph;
                        intersectionFound = true;
                        break;
                     }
                  }
               }
            }

            graphList.add(subGraph);
         }
      }
      return graphList;
   }

   private static void addSubGraph(Map<String, Recommendation> allRecs, String[] children,
         Set<String> subGraph) {
      // Keys missing from allRecs are skipped, and their prerequisites are not followed.
      if (!ArrayUtils.isEmpty(children)) {
         for (String recKey : children) {
            if (allRecs.containsKey(recKey)) {
               subGraph.add(recKey);
               addSubGraph(allRecs, allRecs.get(recKey).prerequisite, subGraph);
            }
         }
      }
   }

   private static class RecommendationsComparator implements Comparator<String> {
      private final Map<String, Recommendation> recDict;

      public RecommendationsComparator(final Map<String, Recommendation> recDict) {
         this.recDict = recDict;
      }

      @Override
      public int compare(String o1, String o2) {
         Recommendation rec1 = recDict.get(o1);
         Recommendation rec2 = recDict.get(o2);
         // A higher rating sorts first. Every compared key must be in recDict.
         return rec2.getRating() - rec1.getRating();
      }
   }

   private static class GroupComparator implements Comparator<List<String>> {
      private final Map<String, Recommendation> recDict;

      public GroupComparator(final Map<String, Recommendation> recDict) {
         this.recDict = recDict;
      }

      @Override
      public int compare(List<String> o1, List<String> o2) {
         // Groups must be non-empty. After the inner sort, the first key carries the group's
         // highest rating, so groups are ordered by it, descending.
         Recommendation rec1 = recDict.get(o1.get(0));
         Recommendation rec2 = recDict.get(o2.get(0));
         return rec2.getRating() - rec1.getRating();
      }
   }
}
