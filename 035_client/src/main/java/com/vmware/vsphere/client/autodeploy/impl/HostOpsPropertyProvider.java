/*
 * Exposes Auto Deploy host data as query properties on a root Folder. Each public method first
 * gets the Auto Deploy service for the folder's server GUID, then reads either host operations or
 * the live rule set. getDeployedHosts is the main path: it collects host associations, works out
 * each host's location through retrieveHostLocations, fetches the "name" of every object involved
 * in one query, and builds one DeployedHost row per association in createDeployedHostRow.
 * getPropertyMap turns query executor results into a reference-to-value map for the location
 * lookups. The compliance method hands this provider and the executor to HostComplianceHelper.
 */
package com.vmware.vsphere.client.autodeploy.impl;

import com.google.common.base.MoreObjects;
import com.vmware.vim.binding.rbd.HostOps;
import com.vmware.vim.binding.rbd.PxeProfile;
import com.vmware.vim.binding.rbd.RuleSet;
import com.vmware.vim.binding.rbd.ScriptBundle;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.profile.host.HostProfile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vsphere.client.autodeploy.AutoDeployService;
import com.vmware.vsphere.client.autodeploy.connection.impl.AutoDeployServiceFactory;
import com.vmware.vsphere.client.autodeploy.host.DeployedHost;
import com.vmware.vsphere.client.autodeploy.rule.HostComplianceData;
import com.vmware.vsphere.client.autodeploy.util.HostComplianceHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;

public class HostOpsPropertyProvider implements PropertyProviderBean {
   /**
    * Resolves the Auto Deploy service for a server GUID taken from the root folder reference.
    */
   private final AutoDeployServiceFactory _adServiceFactory;
   private final QueryExecutor _queryExecutor;

   public HostOpsPropertyProvider(
         final AutoDeployServiceFactory adServiceFactory,
         final QueryExecutor queryExecutor) {
      _adServiceFactory = adServiceFactory;
      _queryExecutor = queryExecutor;
   }

   @type("Folder")
   public HostOps.DiscoveredHost[] getNonDeployedHosts(final ManagedObjectReference rootFolder) {
      final AutoDeployService adService = _adServiceFactory.getService(rootFolder.getServerGuid());
      final HostOps hostOps = adService.getHostOps();
      final HostOps.DiscoveredHost[] hosts = hostOps.retrieveDiscoveredHosts();
      // A null result from the service becomes an empty array, so callers never receive null.
      return MoreObjects.firstNonNull(hosts, new HostOps.DiscoveredHost[0]);
   }

   @type("Folder")
   public ManagedObjectReference[] getDeployedHostReferences(final ManagedObjectReference rootFolder) {
      final AutoDeployService adService = _adServiceFactory.getService(rootFolder.getServerGuid());
      final HostOps hostOps = adService.getHostOps();
      // This is the same call getDeployedHosts makes with a caller-supplied host, here with null
      // as the argument.
      final HostOps.HostAssociation[] associations = hostOps.retrieveHostAssociations(null);
      if (associations == null) {
         return new ManagedObjectReference[0];
      } else {
         // Holds one host reference per association, in association order.
         final ManagedObjectReference[] result = new ManagedObjectReference[associations.length];
         for (int i = 0; i < associations.length; i++) {
            result[i] = associations[i].hostMoref;
         }
         return result;
      }
   }

   @SuppressWarnings("nls")
   @type("Folder")
   public HostComplianceData[] getComplianceCheckResults(
         final ManagedObjectReference rootFolder,
         final String token) {
      // Both arguments are checked before any service call; a null throws
      // IllegalArgumentException.
      Validate.notNull(rootFolder);
      Validate.notNull(token);
      final AutoDeployService autoDeploy = _adServiceFactory.getService(rootFolder
            .getServerGuid());
      // Only the first live rule set is used; an empty list would throw
      // ArrayIndexOutOfBoundsException here.
      final ManagedObjectReference liveRulesetMo = autoDeploy.getRuleManager()
            .getLiveRuleSetList()[0];
      final RuleSet liveRuleset = (RuleSet) autoDeploy
            .getManagedObject(liveRulesetMo);
      final RuleSet.BulkCheckResult[] results = liveRuleset.getComplianceCheckResult(token);
      final HostComplianceHelper helper = new HostComplianceHelper(this,
            _queryExecutor);
      return helper.retrieveHostItemsData(results);
   }

   @type("Folder")
   public DeployedHost[] getDeployedHosts(
         final ManagedObjectReference rootFolder,
         final ManagedObjectReference hostParam) {
      final AutoDeployService adService = _adServiceFactory.getService(rootFolder.getServerGuid());
      final HostOps hostOps = adService.getHostOps();
      final HostOps.HostAssociation[] associations = hostOps.retrieveHostAssociations(hostParam);
      if (associations == null) {
         return new DeployedHost[0];
      }

      // hosts keeps association order, so index i later pairs associations[i] with result[i].
      // namedObjects is a set, so an object shared by several hosts is queried once. For example,
      // two hosts with the same host profile give three entries, not four.
      final ManagedObjectReference[] hosts = new ManagedObjectReference[associations.length];
      final HashSet<ManagedObjectReference> namedObjects = new HashSet<>();
      for (int i = 0; i < associations.length; i++) {
         hosts[i] = associations[i].hostMoref;
         namedObjects.add(associations[i].hostMoref);
         Collections.addAll(namedObjects, associations[i].associations);
      }

      final Map<ManagedObjectReference, ManagedObjectReference> hostLocations;
      // Any failure is wrapped in a RuntimeFault that keeps the original exception as its cause.
      try {
         hostLocations = retrieveHostLocations(hosts);
      } catch (final Exception e) {
         final RuntimeFault rf = new RuntimeFault("Unable to retrieve host locations");
         rf.setFaultCause(e);
         throw rf;
      }

      // Locations are added so their names come from the same single name query.
      namedObjects.addAll(hostLocations.values());
      final HashMap<ManagedObjectReference, String> entityNames = new HashMap<>();
      try {
         // Objects missing from the query result get a null name in the rows.
         final PropertyValue[] nameQueryResult = _queryExecutor.getProperty(
               namedObjects.toArray(new ManagedObjectReference[namedObjects.size()]), "name");
         for (final PropertyValue pv : nameQueryResult) {
            entityNames.put((ManagedObjectReference)pv.resourceObject, (String)pv.value);
         }
      } catch (final Exception e) {
         final RuntimeFault rf = new RuntimeFault("Unable to retrieve association names");
         rf.setFaultCause(e);
         throw rf;
      }

      final DeployedHost[] result = new DeployedHost[hosts.length];
      for (int i = 0; i < result.length; i++) {
         // The location is looked up by host reference and is null if no parent was returned for
         // that host.
         result[i] = createDeployedHostRow(associations[i], hostLocations.get(associations[i].hostMoref), entityNames);
      }

      return result;
   }

   /**
    * Returns a map host -> host's location. For standalone hosts the location
    * is the datacenter or folder containing the host; for other hosts it is
    * the host's parent (e.g. the cluster).
    */
   private Map<ManagedObjectReference, ManagedObjectReference> retrieveHostLocations(
         final ManagedObjectReference[] hosts) throws Exception {
      // Retrieve the parent of each host
      final Map<ManagedObjectReference, ManagedObjectReference> result = getPropertyMap(hosts, "parent");

      // Separate all ComputeResource values in a separate collection
      final Set<ManagedObjectReference> computeResources = new HashSet<>();
      // A parent whose type name is exactly "ComputeResource" marks a standalone host; any other
      // parent type, such as a cluster, is not collected.
      for (final ManagedObjectReference hp : result.values()) {
         if (ComputeResource.class.getSimpleName().equals(hp.getType())) {
            computeResources.add(hp);
         }
      }

      // No values in computeResources? Then no host is standalone
      // -> return previous result.
      if (computeResources.size() == 0) {
         // No standalone hosts means the second and third queries are skipped.
         return result;
      }

      // Retrieve the parent of all standalone computeResources
      final Map<ManagedObjectReference, ManagedObjectReference> crParents = getPropertyMap(
            computeResources.toArray(new ManagedObjectReference[computeResources.size()]), "parent");

      // This fetches the parent of each ComputeResource's parent, which is needed to tell whether
      // that parent sits directly under a Datacenter.
      final Map<ManagedObjectReference, ManagedObjectReference> folderParents = getPropertyMap(
            crParents.values().toArray(
                  new ManagedObjectReference[crParents.values().size()]), "parent");

      // Map standalone hosts to their datacenter or containing folder
      for (final Map.Entry<ManagedObjectReference, ManagedObjectReference> e : result.entrySet()) {
         // setValue changes the result map in place while it is iterated, which entrySet entries
         // allow.
         final ManagedObjectReference hostParent = e.getValue();
         if (!ComputeResource.class.getSimpleName().equals(hostParent.getType())) {
            // Not a standalone host, keep its parent as the location
            continue;
         }

         final ManagedObjectReference crParent = crParents.get(hostParent);
         final ManagedObjectReference folderParent = folderParents.get(crParent);
         // Example: for host -> ComputeResource -> folder F -> Datacenter D, the location becomes
         // D. If F's parent is another folder, the location is F.
         if (Datacenter.class.getSimpleName().equals(folderParent.getType())) {
            e.setValue(folderParent);
         } else {
            e.setValue(crParent);
         }
      }

      return result;
   }

   /**
    * The cast to T is unchecked, so a wrong T surfaces as a ClassCastException where the caller
    * uses the value. If an object appears twice in the results, the later value replaces the
    * earlier one.
    */
   private <T> Map<ManagedObjectReference, T> getPropertyMap(
         final ManagedObjectReference[] objects,
         final String property) throws Exception {
      final Map<ManagedObjectReference, T> result = new HashMap<>();
      final PropertyValue[] propertyValues = _queryExecutor.getProperty(objects, property);
      for (final PropertyValue pv : propertyValues) {
         @SuppressWarnings("unchecked")
         final T value = (T)pv.value;
         result.put((ManagedObjectReference)pv.resourceObject, value);
      }
      return result;
   }

   /**
    * Builds one row from an association, its precomputed location and the shared name map. Names
    * absent from the map stay null.
    */
   private static DeployedHost createDeployedHostRow(
         final HostOps.HostAssociation assoc,
         final ManagedObjectReference location,
         final Map<ManagedObjectReference, String> entityNames) {
      final DeployedHost result = new DeployedHost();
      result.host = assoc.hostMoref;
      result.hostName = entityNames.get(assoc.hostMoref);
      result.location = location;
      result.locationName = entityNames.get(location);

      // Each associated object is classified by its exact type name, and objects of other types
      // are ignored. If two objects share a type, the later one wins.
      for (final ManagedObjectReference item : assoc.associations) {
         // This check runs only with assertions enabled. Every item was added to namedObjects, so
         // its name is expected in the map.
         assert(entityNames.containsKey(item));
         if (PxeProfile.class.getSimpleName().equals(item.getType())) {
            result.pxeProfile = item;
            result.pxeProfileName = entityNames.get(item);
         } else if (HostProfile.class.getSimpleName().equals(item.getType())) {
            result.hostProfile = item;
            result.hostProfileName = entityNames.get(item);
         } else if (ScriptBundle.class.getSimpleName().equals(item.getType())) {
            result.scriptBundle = item;
            result.scriptBundleName = entityNames.get(item);
         }
      }

      return result;
   }
}
