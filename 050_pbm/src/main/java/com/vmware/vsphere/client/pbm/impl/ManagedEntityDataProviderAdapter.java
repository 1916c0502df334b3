/*
 * Answers data-service queries for VirtualMachine or Datastore objects related to a storage
 * profile by turning the relation into a plain identity query. getData runs processQuery on each
 * query spec. processQuery extracts the relational constraint, asks the PBM profile manager which
 * entities are associated with the profile URI, and rewrites the constraint into an OR of object
 * identity constraints that the DataService then resolves. VM lookups merge direct VM associations
 * with VMs derived from virtual disk keys, then filter by the template flag according to the
 * relation name. Queries of a shape this adapter does not serve get a null result set rather than
 * an error.
 */
package com.vmware.vsphere.client.pbm.impl;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vsphere.client.pbm.PbmService;
import com.vmware.vsphere.client.pbm.PbmServiceFactory;
import com.vmware.vsphere.client.pbm.util.ManagedUtil;
import com.vmware.vsphere.client.pbm.util.PbmSessionUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resolves VMs and datastores related to a storage profile
 */
@type("VirtualMachine,Datastore")
public class ManagedEntityDataProviderAdapter implements DataProviderAdapter {

   private static final Log _logger = LogFactory.getLog(ManagedEntityDataProviderAdapter.class);

   /**
    * The data service resolves the rewritten queries and supplies the config.template property;
    * the factory supplies the PBM session for each VC.
    */
   private DataService _dataService;
   private PbmServiceFactory _pbmServiceFactory;

   /**
    * Relation names recognised by getVMsForRelation; any other relation, including none, keeps
    * only non-template VMs.
    */
   private static final String VM_TEMPLATE_RELATION = "vmTemplate";
   private static final String VM_AND_VM_TEMPLATE_RELATION = "vmAndVmTemplate";

   public ManagedEntityDataProviderAdapter(
         DataService dataService, PbmServiceFactory pbmServiceFactory) {
      this._pbmServiceFactory = pbmServiceFactory;
      this._dataService = dataService;
   }

   @Override
   public Response getData(RequestSpec requestSpec) throws Exception {
      ValidationUtil.paramsNotNull(new Object[] { requestSpec });

      QuerySpec[] querySpecs = requestSpec.querySpec;
      // One result set per query spec, in the same order, so callers can match results to queries
      // by index; unsupported queries leave a null entry at their position.
      ResultSet[] resultSet = new ResultSet[querySpecs.length];
      for(int i = 0; i < querySpecs.length; i++) {
         resultSet[i] = processQuery(querySpecs[i]);
      }

      Response response = new Response();
      response.resultSet = resultSet;

      return response;
   }

   private ResultSet processQuery (QuerySpec querySpec) {

      // Exit early if the ResourceSpec is null
      if(querySpec.resourceSpec == null) {
         // Each early null return below marks a query shape this adapter does not handle, so the
         // caller gets a null entry for it.
         return null;
      }
      // Only support relational constraint
      RelationalConstraint relConstraint =
            extractRelationalConstraint(querySpec.resourceSpec.constraint);
      // Make sure relational constraint can be extracted
      if (relConstraint == null) {
         return null;
      }
      // The constraint on the related object must be an object identity
      // constraint
      if(!ObjectIdentityConstraint.class.isInstance(relConstraint.constraintOnRelatedObject)) {
         // We don't internally support this query
         return null;
      }
      // The identity target must be a profile URI, because getTargetMoRefs casts it to URI.
      ObjectIdentityConstraint objConstraint = (ObjectIdentityConstraint) relConstraint.constraintOnRelatedObject;

      // Exit early if the target is not a profile object
      if(!ManagedUtil.isProfileObject(objConstraint.target)) {
         return null;
      }
      try {
         // Get all the managed object references that are related to the profile
         ManagedObjectReference[] moRefs = getTargetMoRefs(
               (URI) objConstraint.target, relConstraint.targetType, relConstraint.relation);

         // Exit early if there are no targets associated with the profile
         if (moRefs == null || moRefs.length == 0) {
            return null;
         }

         // Only the relational part of the constraint is swapped. Any other AND-ed constraints
         // stay, so "VMs related to profile P with some property filter" becomes (vm-1 OR vm-2)
         // AND that filter.
         QuerySpec newQuerySpec = createQuerySpecForObjIdentityConstraints(
               querySpec,
               buildObjIdentityConstraints(moRefs));

         // Query the data service to get the data
         return QueryUtil.getData(_dataService, newQuerySpec);

      } catch (Exception e) {
         // Failures from PBM or the data service go back inside a result set tagged with the query
         // name and zero matches, so the other query specs in the same request still complete.
         ResultSet resultSet = new ResultSet();
         resultSet.error = e;
         resultSet.queryName = querySpec.name;
         resultSet.totalMatchedObjectCount = 0;
         return resultSet;
      }
   }

   /**
    * Returns the constraint itself if it is relational, or else the first relational constraint
    * directly nested in an AND composite. OR composites, deeper nesting and null input all give
    * null.
    */
   private RelationalConstraint extractRelationalConstraint(Constraint constraint)
   {
      if(constraint instanceof RelationalConstraint) {
         return (RelationalConstraint) constraint;
      } else if (constraint instanceof CompositeConstraint) {
         CompositeConstraint compConstraint = (CompositeConstraint) constraint;
         // We only support AND composite constraint internally
         if(compConstraint.conjoiner.equals(Conjoiner.AND)) {
            if(compConstraint.nestedConstraints != null) {
               for(Constraint nestedConstraint : compConstraint.nestedConstraints) {
                  if(nestedConstraint instanceof RelationalConstraint) {
                     return (RelationalConstraint) nestedConstraint;
                  }
               }
            }
         }
      }
      return null;
   }

   private QuerySpec createQuerySpecForObjIdentityConstraints (
         QuerySpec querySpec, Constraint constraint) {

      // Mirrors extractRelationalConstraint: a relational constraint is replaced whole. In an AND
      // composite, every directly nested relational constraint is replaced, not just the first
      // one, while other nested entries are kept at their index.
      QuerySpec newQuerySpec = new QuerySpec(querySpec);
      if(newQuerySpec.resourceSpec.constraint instanceof RelationalConstraint) {
         newQuerySpec.resourceSpec.constraint = constraint;
      } else if (newQuerySpec.resourceSpec.constraint instanceof CompositeConstraint) {
         CompositeConstraint compConstraint = (CompositeConstraint)newQuerySpec.resourceSpec.constraint;
         // We only support AND composite constraint internally
         if(compConstraint.conjoiner.equals(Conjoiner.AND)) {
            if(compConstraint.nestedConstraints != null) {
               // A new composite with a new nested array is built, so the composite that was read
               // is not modified.
               CompositeConstraint newCompConstraint = new CompositeConstraint();
               newCompConstraint.conjoiner = compConstraint.conjoiner;
               newCompConstraint.nestedConstraints = new Constraint[compConstraint.nestedConstraints.length];
               for(int i=0; i<compConstraint.nestedConstraints.length;i++) {
                  if(compConstraint.nestedConstraints[i] instanceof RelationalConstraint) {
                     newCompConstraint.nestedConstraints[i] = constraint;
                  } else {
                     newCompConstraint.nestedConstraints[i] =
                           compConstraint.nestedConstraints[i];
                  }
               }
               newQuerySpec.resourceSpec.constraint = newCompConstraint;
            }
         }
      }
      return newQuerySpec;
   }

   /**
    * Builds an OR with one identity constraint per reference; for [vm-1, vm-2] the result matches
    * either object. moRefs must be non-null and non-empty, which processQuery checks before
    * calling.
    */
   private Constraint buildObjIdentityConstraints (ManagedObjectReference[] moRefs) {

      CompositeConstraint constraint = new CompositeConstraint();
      constraint.conjoiner = Conjoiner.OR;

      Constraint[] constraints = new Constraint[moRefs.length];
      for(int i=0;i<moRefs.length;i++) {
         constraints[i]=QueryUtil.createObjectIdentityConstraint(moRefs[i]);
      }
      constraint.nestedConstraints = constraints;
      return constraint;
   }

   private ManagedObjectReference[] getTargetMoRefs (URI profileURI, String targetType, String relation)
         throws Exception {

      // The VC GUID taken from the profile URI selects the PBM session and is also stamped into
      // every built reference, so the references resolve against the same server.
      String vcUid = ManagedUtil.getVcGuid(profileURI);
      PbmService pbmService = PbmSessionUtil.getService(vcUid, _pbmServiceFactory);
      ProfileId profileId = ManagedUtil.uriToProfileId(profileURI);

      ManagedObjectReference[] moRefs = null;
      // Any target type other than Datastore or VirtualMachine leaves moRefs null, which
      // processQuery turns into a null result.
      if ("Datastore".equals(targetType)) {
         moRefs = getRelatedDatastores(vcUid, pbmService, profileId);
      } else if ("VirtualMachine".equals(targetType)) {
         moRefs = getRelatedVMs(vcUid, pbmService, profileId, relation);
      }

      return moRefs;
   }

   private ManagedObjectReference[] getRelatedVMs(String vcUid, PbmService pbmService,
         ProfileId profileId, String relation) throws Exception {

      // Get the related VMs through the VM and disks objects
      BlockingFuture<ServerObjectRef[]> vmFuture = new BlockingFuture<ServerObjectRef[]>();
      // get blocks until the server replies, so the VM query finishes before the disk query is
      // sent.
      pbmService.getProfileManager().queryAssociatedEntity(profileId,
            ServerObjectRef.ObjectType.virtualMachine.toString(), vmFuture);
      ServerObjectRef[] vms = vmFuture.get();
      // VMs are also related through their disks associated with the profile
      BlockingFuture<ServerObjectRef[]> disksFuture = new BlockingFuture<ServerObjectRef[]>();
      pbmService.getProfileManager().queryAssociatedEntity(profileId,
            ServerObjectRef.ObjectType.virtualDiskId.toString(), disksFuture);
      ServerObjectRef[] disks = disksFuture.get();

      // Exit early if no VMs or disks are attached to the profile
      if (vms == null && disks == null) {
         return null;
      }

      // Create a unique list using hash
      Set<ManagedObjectReference> vmSet = new HashSet<ManagedObjectReference>();

      if (vms != null) {
         for (ServerObjectRef vm : vms) {
            // Convert to Managed Object Reference
            vmSet.add(ManagedUtil.buildMoRef(vm.key, "VirtualMachine", vcUid));
         }
      }
      if (disks != null) {
         for (ServerObjectRef disk : disks) {
            // Get the vmKey from the disk Key
            String[] vmDiskKeys = disk.key.split(":");
            if (vmDiskKeys.length != 2) {
               _logger.error("Failed to parse virtual disk key. Expected <vm-id>:<device-key>, got: " + disk.key);
               continue;
            }
            // Build the VM reference
            vmSet.add(ManagedUtil.buildMoRef(vmDiskKeys[0], "VirtualMachine", vcUid));
         }
      }

      // Template filtering runs only after the merge, so it covers VMs found through disks as well
      // as direct associations.
      return getVMsForRelation(vmSet.toArray(new ManagedObjectReference[0]), relation);
   }

   private ManagedObjectReference[] getRelatedDatastores(String vcUid, PbmService pbmService,
         ProfileId profileId) throws Exception {

      BlockingFuture<ServerObjectRef[]> datastoreFuture = new BlockingFuture<ServerObjectRef[]>();
      pbmService.getProfileManager().queryAssociatedEntity(profileId,
            ServerObjectRef.ObjectType.datastore.toString(), datastoreFuture);
      ServerObjectRef[] refs = datastoreFuture.get();

      // A null reply gives null; an empty array passes through as an empty result, which
      // processQuery also treats as having no targets.
      if (refs == null) {
         return null;
      }

      ManagedObjectReference[] moRefs = new ManagedObjectReference[refs.length];
      for(int i = 0; i < moRefs.length; i++) {
         moRefs[i] = ManagedUtil.serverObjectRefToManagedObjectRef(refs[i], vcUid);
      }
      return moRefs;
   }

   /**
    * Filters the VMs by relation
    *
    * return only templates[vmTemplate], both[vmAndVmTemplate] or only vms otherwise
    */
   private ManagedObjectReference[] getVMsForRelation(
         ManagedObjectReference[] moRefs, String relation) throws Exception {

      // A null or empty input is returned unchanged without a property query.
      if (moRefs == null || moRefs.length == 0) {
         return moRefs;
      }

      List<ManagedObjectReference> res = new ArrayList<ManagedObjectReference>();

      // A single property read covers all references. The loop takes each reference from the
      // returned PropertyValue, so the output follows the order the data service returns, not the
      // order of moRefs.
      PropertyValue[] props = QueryUtil.getProperties(_dataService, moRefs,
            new String[] { "config.template" });

      for (PropertyValue propVal : props) {
         if (VM_AND_VM_TEMPLATE_RELATION.equals(relation)) {
            // Use all objects
            res.add((ManagedObjectReference) propVal.resourceObject);
         } else {
            // A VM whose config.template value is null matches neither TRUE nor FALSE, so it is
            // dropped from both the template and the non-template results. Only vmAndVmTemplate
            // keeps it.
            Boolean isTemp = (Boolean) propVal.value;
            if (VM_TEMPLATE_RELATION.equals(relation)) {
               // Only get templates
               if(Boolean.TRUE.equals(isTemp)) {
                  res.add((ManagedObjectReference) propVal.resourceObject);
               }
            } else {
               // Ignore templates
               if(Boolean.FALSE.equals(isTemp)) {
                  res.add((ManagedObjectReference) propVal.resourceObject);
               }
            }
         }
      }
      return res.toArray(new ManagedObjectReference[0]);

   }
}
