/*
 * Answers vSphere client data queries about Auto Deploy hosts. Each public method takes a root
 * Folder reference, uses its server GUID to get the matching AutoDeployService from the factory,
 * and asks that service's HostOps or live rule set for data. getDeployedHosts also calls the
 * QueryExecutor twice. The first pass climbs the inventory tree to find each host's location. The
 * second is one batched "name" lookup for every referenced object, whose results are then joined
 * into DeployedHost rows.
 */
package com.vmware.vsphere.client.h5.autodeploy.impl;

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
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vsphere.client.h5.autodeploy.AutoDeployService;
import com.vmware.vsphere.client.h5.autodeploy.connection.impl.AutoDeployServiceFactory;
import com.vmware.vsphere.client.h5.autodeploy.host.DeployedHost;
import com.vmware.vsphere.client.h5.autodeploy.rule.HostComplianceData;
import com.vmware.vsphere.client.h5.autodeploy.util.HostComplianceHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;

public class HostOpsPropertyProvider implements PropertyProviderBean {

   private final AutoDeployServiceFactory _adServiceFactory;
   private final QueryExecutor _queryExecutor;

   public HostOpsPropertyProvider(AutoDeployServiceFactory adServiceFactory,
         QueryExecutor queryExecutor) {
      _adServiceFactory = adServiceFactory;
      _queryExecutor = queryExecutor;
   }

   /**
    * Returns the hosts the service reports as discovered. A null reply from the service becomes an
    * empty array, so callers never get null.
    */
   @type("Folder")
   public HostOps.DiscoveredHost[] getNonDeployedHosts(ManagedObjectReference rootFolder) {

      AutoDeployService adService = _adServiceFactory.getService(rootFolder.getServerGuid());

      HostOps hostOps = adService.getHostOps();
      HostOps.DiscoveredHost[] hosts = hostOps.retrieveDiscoveredHosts();

      return MoreObjects
            .firstNonNull(hosts, new HostOps.DiscoveredHost[0]);
   }

   @type("Folder")
   public ManagedObjectReference[] getDeployedHostReferences(
         ManagedObjectReference rootFolder) {

      AutoDeployService adService = _adServiceFactory.getService(rootFolder.getServerGuid());

      HostOps hostOps = adService.getHostOps();
      // A null filter is passed here, while getDeployedHosts passes its host argument through to
      // the same call. Each association's host reference is copied to the same index in the
      // result.
      HostOps.HostAssociation[] associations =
            hostOps.retrieveHostAssociations(null);

      if (associations == null) {
         return new ManagedObjectReference[0];
      } else {
         ManagedObjectReference[] result =
               new ManagedObjectReference[associations.length];

         for (int i = 0; i < associations.length; i++) {
            result[i] = associations[i].hostMoref;
         }

         return result;
      }
   }

	@type("Folder")
	public HostComplianceData[] getComplianceCheckResults(
			ManagedObjectReference rootFolder, String token) {

		Validate.notNull(rootFolder);
		Validate.notNull(token);

		AutoDeployService autoDeploy = _adServiceFactory
				.getService(rootFolder.getServerGuid());

		// Only the first entry of the live rule set list is used. The token names an earlier
		// compliance check whose bulk results are fetched here.
		ManagedObjectReference liveRulesetMo = autoDeploy.getRuleManager()
				.getLiveRuleSetList()[0];

		RuleSet liveRuleset = (RuleSet) autoDeploy
				.getManagedObject(liveRulesetMo);

		RuleSet.BulkCheckResult[] results = liveRuleset
				.getComplianceCheckResult(token);
		
		// The helper receives this provider as well as the query executor, so it can turn the raw
		// results into HostComplianceData items.
		HostComplianceHelper helper = new HostComplianceHelper(this, _queryExecutor);
		
		return helper.retrieveHostItemsData(results);

	}

   @type("Folder")
   public DeployedHost[] getDeployedHosts(ManagedObjectReference rootFolder,
         ManagedObjectReference hostParam) {

      AutoDeployService adService = _adServiceFactory.getService(rootFolder.getServerGuid());
      HostOps hostOps = adService.getHostOps();
      HostOps.HostAssociation[] associations =
            hostOps.retrieveHostAssociations(hostParam);

      if (associations == null) {
         return new DeployedHost[0];
      }

      ManagedObjectReference[] hosts = new ManagedObjectReference[associations.length];
      // Collects every object whose display name the rows need: the host, each of its associated
      // objects, and later each host's location. Using a set means a profile shared by many hosts
      // is queried once.
      HashSet<ManagedObjectReference> namedObjects = new HashSet<ManagedObjectReference>();
      for (int i = 0; i < associations.length; i++) {
         hosts[i] = associations[i].hostMoref;

         namedObjects.add(associations[i].hostMoref);
         Collections.addAll(namedObjects, associations[i].associations);
      }

      Map<ManagedObjectReference, ManagedObjectReference> hostLocations;
      try {
         hostLocations = retrieveHostLocations(hosts);
      } catch (Exception e) {
         RuntimeFault rf = new RuntimeFault("Unable to retrieve host locations");
         rf.setFaultCause(e);
         throw rf;
      }
      namedObjects.addAll(hostLocations.values());

      HashMap<ManagedObjectReference, String> entityNames = new HashMap<ManagedObjectReference, String>();
      // A single property query fetches names for all collected objects. The results are keyed by
      // the object each value belongs to.
      try {
         PropertyValue[] nameQueryResult =
               _queryExecutor.getProperty(namedObjects.toArray(
                     new ManagedObjectReference[namedObjects.size()]),
                     "name");
         for (PropertyValue pv : nameQueryResult) {
            entityNames.put(
                  (ManagedObjectReference) pv.resourceObject,
                  (String) pv.value);
         }
      } catch (Exception e) {
         RuntimeFault rf = new RuntimeFault("Unable to retrieve association names");
         rf.setFaultCause(e);
         throw rf;
      }

      // Rows keep the order of the associations, because index i of hosts and of associations
      // refer to the same host.
      DeployedHost[] result = new DeployedHost[hosts.length];
      for (int i = 0; i < result.length; i++) {
         result[i] = createDeployedHostRow(
               associations[i],
               hostLocations.get(associations[i].hostMoref),
               entityNames);
      }

      return result;
   }

   /**
    * Maps each host to the object shown as its location, which by default is its direct parent.
    * Only parents whose type name is exactly "ComputeResource" are replaced. For those, the code
    * looks up the compute resource's parent, then that parent's parent. Example: host-1 →
    * ComputeResource cr-1 → Folder f-1 → Datacenter dc-1 gives dc-1. If f-1's parent were Folder
    * f-0 instead, the location would be f-1.
    */
   private Map<ManagedObjectReference, ManagedObjectReference> retrieveHostLocations(
         ManagedObjectReference[] hosts) throws Exception {
      Map<ManagedObjectReference, ManagedObjectReference> result = getPropertyMap(hosts, "parent");

      Set<ManagedObjectReference> computeResources = new HashSet<ManagedObjectReference>();
      for (ManagedObjectReference hp : result.values()) {
         if (ComputeResource.class.getSimpleName().equals(hp.getType())) {
            computeResources.add(hp);
         }
      }
      // When no host sits directly under a ComputeResource, the two extra parent queries are
      // skipped.
      if (computeResources.size() == 0) {
         return result;
      }

      Map<ManagedObjectReference, ManagedObjectReference> crParents =
            getPropertyMap(
                  computeResources.toArray(new ManagedObjectReference[computeResources.size()]),
                  "parent");

      Map<ManagedObjectReference, ManagedObjectReference> folderParents =
            getPropertyMap(
                  crParents.values().toArray(new ManagedObjectReference[crParents.values().size()]),
                  "parent");

      for (Map.Entry<ManagedObjectReference, ManagedObjectReference> e : result.entrySet()) {
         ManagedObjectReference hostParent = e.getValue();
         if (!ComputeResource.class.getSimpleName().equals(hostParent.getType())) {
            continue;
         }

         ManagedObjectReference crParent = crParents.get(hostParent);
         ManagedObjectReference folderParent = folderParents.get(crParent);
         if (Datacenter.class.getSimpleName().equals(folderParent.getType())) {
            e.setValue(folderParent);
         } else {
            e.setValue(crParent);
         }
      }

      return result;
   }

   /**
    * Builds a map from each returned object to its property value. The value is cast to T without
    * checking, so the caller's expected type must match the property. Objects the query returns no
    * value for have no entry.
    */
   private <T> Map<ManagedObjectReference, T> getPropertyMap(
         ManagedObjectReference[] objects, String property) throws Exception {
      Map<ManagedObjectReference, T> result = new HashMap<ManagedObjectReference, T>();
      PropertyValue[] propertyValues = _queryExecutor.getProperty(objects, property);
      for (PropertyValue pv : propertyValues) {
         result.put(
               (ManagedObjectReference) pv.resourceObject,
               (T) pv.value);
      }
      return result;
   }

   /**
    * Fills one row from prefetched names. No further queries are made here. A location missing
    * from the map gives a null locationName.
    */
   private static DeployedHost createDeployedHostRow(
         HostOps.HostAssociation assoc, ManagedObjectReference location, final Map<ManagedObjectReference, String> entityNames) {
      DeployedHost result = new DeployedHost();
      result.host = assoc.hostMoref;
      result.hostName = entityNames.get(assoc.hostMoref);
      result.location = location;
      result.locationName = entityNames.get(location);

      // Associated objects are sorted by the simple type name of their reference. If two share a
      // type, the later one overwrites the earlier. Types other than PxeProfile, HostProfile and
      // ScriptBundle are ignored.
      for (ManagedObjectReference item : assoc.associations) {
         // This check runs only when JVM assertions are enabled.
         assert entityNames.containsKey(item);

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
