package com.vmware.vsphere.client.spbm.impl;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.ServerObjectRef.ObjectType;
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
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vsphere.client.spbm.PbmService;
import com.vmware.vsphere.client.spbm.PbmServiceFactory;
import com.vmware.vsphere.client.spbm.SpbmFeatures;
import com.vmware.vsphere.client.spbm.util.ManagedUtil;
import com.vmware.vsphere.client.spbm.util.PbmSessionUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DataProvider adapter that will handle entity-profile association queries. Based on the type
 * of managed object and the relation it will query PBM service for the list of associated entity of
 * requested type. Then the adapter will create new query to the VC data service, using the associated
 * entities as constraints.
 */
@type("VirtualMachine,Datastore")
public class ManagedEntityDataProviderAdapter
      implements DataProviderAdapter {

   private static final Log _logger = LogFactory.getLog(ManagedEntityDataProviderAdapter.class);
   private DataService _dataService;
   private PbmServiceFactory _pbmServiceFactory;
   // template vm relation used to filter associated vms
   private static final String VM_TEMPLATE_RELATION = "vmTemplate";
   /**
    * Relation values taken from the relational constraint; any other value, including null, keeps
    * only plain VMs.
    */
   private static final String VM_AND_VM_TEMPLATE_RELATION = "vmAndVmTemplate";

   /**
    * @param ds the data service used to query the associated entities
    * @param pbmServiceFactory factory providing the PBM services
    */
   public ManagedEntityDataProviderAdapter(DataService ds, PbmServiceFactory pbmServiceFactory) {
      _pbmServiceFactory = pbmServiceFactory;
      _dataService = ds;
   }

   /**
    * @param request The {@link RequestSpec} of the query to be executed.
    *
    * @return the data {@link Response}.
    *
    * @throws Exception if an error occurs during execution of the query.
    */
   @Override
   public Response getData(RequestSpec request) throws Exception {
      Validate.notNull(request);
      QuerySpec[] querySpecs = request.querySpec;
      // One result set per query spec, in the same order. A slot is null when its spec is not a
      // profile association query or nothing is associated.
      ResultSet[] resSets = new ResultSet[querySpecs.length];
      for (int i = 0; i < querySpecs.length; i++) {
         resSets[i] = processQuery(querySpecs[i]);
      }

      Response response = new Response();
      response.resultSet = resSets;
      return response;
   }

   /**
    * Processes an individual {@link QuerySpec}.
    *
    * @param querySpec The {@link QuerySpec} of the query to be executed.
    *
    * @return the {@link ResultSet} of the query.
    */
   private ResultSet processQuery(QuerySpec querySpec) {
      // Specs without a resource spec cannot carry a profile constraint and get a null result set.
      if (querySpec.resourceSpec == null)
         return null;

      // Extract the relational constraint from the query spec
      RelationalConstraint relConstraint =
         extractRelationalConstraint(querySpec.resourceSpec.constraint);
      if (relConstraint == null)
         return null;

      // Verify that related object is defined by uri
      if (!ObjectIdentityConstraint.class.isInstance(relConstraint.constraintOnRelatedObject))
         return null;

      // Verify that the uri is a profile uri
      ObjectIdentityConstraint identityConstraint =
         (ObjectIdentityConstraint) relConstraint.constraintOnRelatedObject;
      // Compare the uri prefix
      if (!ManagedUtil.isProfileObject(identityConstraint.target))
         return null;

      // Any failure, including PBM connection or lookup errors, is put into this spec's result
      // set, so the other specs in the request are still answered.
      try {
         // Get entities associated with the profile
         ManagedObjectReference[] moRefs =
            getTargetMoRefs((URI) identityConstraint.target,
               relConstraint.targetType,
               relConstraint.relation);
         // If no associated entities are found then return null
         if (moRefs == null || moRefs.length == 0)
            return null;
         // Construct ObjectIdentity constraint collection
         Constraint moRefObjectIdentityConstraint = buildObjIdentityConstraints(moRefs);

         // Clone the existing QuerySpec and replace the current constraint with the newly created one
         QuerySpec newQuerySpec =
            createQuerySpecForObjIdentityConstraints(querySpec, moRefObjectIdentityConstraint);
         // Get the result set from the vc data service using the newly generated query spec
         return QueryUtil.getData(_dataService, newQuerySpec);
      } catch (Exception e) {
         // Set the error to the result set query and return it
         ResultSet resultSet = new ResultSet();
         resultSet.error = e;
         resultSet.queryName = querySpec.name;
         resultSet.totalMatchedObjectCount = 0;
         return resultSet;
      }
   }

   /**
    * Extracts the relational constraint from a query spec.
    * @param constraint The QuerySpec constraint to be processed
    * @return The extracted relational constraint.
    */
   private RelationalConstraint extractRelationalConstraint(Constraint constraint) {
      if (constraint instanceof RelationalConstraint)
         return (RelationalConstraint) constraint;
      else if (constraint instanceof CompositeConstraint) {
         CompositeConstraint compositeConstraint = (CompositeConstraint) constraint;
         // Only the first level of an AND composite is searched
         if (compositeConstraint.conjoiner.equals(Conjoiner.AND)
            && compositeConstraint.nestedConstraints != null) {
            // Only the first relational constraint found is used; any later ones are ignored.
            for (Constraint c : compositeConstraint.nestedConstraints) {
               if (c instanceof RelationalConstraint)
                  return (RelationalConstraint) c;
            }
         }
      }

      // Also null for OR composites, so such queries get no result set from this adapter.
      return null;
   }

   /**
    * Creates a new {@link QuerySpec} from an existing query spec, replacing its root constraint
    * with the specified object identity constraints.
    *
    * @param originalQuerySpec The original {@link QuerySpec}.
    * @param objIdentityConstraint The root ObjectIdentity constraint.
    *
    * @return The new {@link QuerySpec} with the replaced root constraint.
    */
   private QuerySpec createQuerySpecForObjIdentityConstraints(QuerySpec originalQuerySpec,
         Constraint objIdentityConstraint) {
      QuerySpec querySpec = new QuerySpec(originalQuerySpec);
      if (querySpec.resourceSpec.constraint instanceof RelationalConstraint) {
         querySpec.resourceSpec.constraint = objIdentityConstraint;
      } else if (querySpec.resourceSpec.constraint instanceof CompositeConstraint) {
         CompositeConstraint originalCompositeConstraint =
            (CompositeConstraint) querySpec.resourceSpec.constraint;
         // An OR composite is left as it was; processQuery never gets here for one because
         // extraction returns null.
         if (originalCompositeConstraint.conjoiner.equals(Conjoiner.AND)
            && originalCompositeConstraint.nestedConstraints != null) {

            CompositeConstraint newCompositeConstraint = new CompositeConstraint();
            newCompositeConstraint.conjoiner = originalCompositeConstraint.conjoiner;
            newCompositeConstraint.nestedConstraints =
               new Constraint[originalCompositeConstraint.nestedConstraints.length];
            // Every relational constraint in the AND is replaced, not only the one that was
            // extracted. Other constraints keep their positions.
            for (int i = 0; i < originalCompositeConstraint.nestedConstraints.length; i++) {
               if (originalCompositeConstraint.nestedConstraints[i] instanceof RelationalConstraint) {
                  newCompositeConstraint.nestedConstraints[i] = objIdentityConstraint;
               } else {
                  newCompositeConstraint.nestedConstraints[i] =
                     originalCompositeConstraint.nestedConstraints[i];
               }
            }

            querySpec.resourceSpec.constraint = newCompositeConstraint;
         }
      }

      return querySpec;
   }

   /**
    * Constructs a collection of object identity constraints for a set of MOREfs.
    * @param moRefs The set of {@link ManagedObjectReference}s.
    * @return The root object identity constraint.
    */
   private Constraint buildObjIdentityConstraints(ManagedObjectReference[] moRefs) {
      CompositeConstraint cc = new CompositeConstraint();
      // OR, so an object matches if it is any one of the associated entities. For example, 3
      // moRefs give an OR of 3 identity constraints.
      cc.conjoiner = Conjoiner.OR;
      Constraint[] nestedConstraints = new Constraint[moRefs.length];
      for (int index = 0; index < moRefs.length; index++) {
         nestedConstraints[index] = QueryUtil.createObjectIdentityConstraint(moRefs[index]);
      }

      cc.nestedConstraints = nestedConstraints;
      return cc;
   }

   /**
    * Gets the ManagedObjectReferences for the entities that are associated to the specified
    * profile.
    *
    * @param profileUri The URI of the profile.
    * @param targetType The target type for the associated property.
    * @param relation Optional relation for vm entities.
    * @return {@link ManagedObjectReference} The managed object reference.
    */
   private ManagedObjectReference[] getTargetMoRefs(URI profileUri, String targetType,
      String relation) throws Exception {

      // Get guid and pbm service
      String vcServiceGuid = ManagedUtil.getVcGuid(profileUri);
      // The VC guid comes from the profile URI, and the PBM service is looked up for that VC.
      PbmService pbmService = PbmSessionUtil.getService(vcServiceGuid, _pbmServiceFactory);
      ProfileId profileId = ManagedUtil.uriToProfileId(profileUri);

      // Any target type other than Datastore or VirtualMachine leaves this null, which
      // processQuery treats as no result.
      ManagedObjectReference[] moRefs = null;

      // Query the associated entities of the requested type
      if ("Datastore".equals(targetType)) {
         moRefs = getRelatedDatastores(vcServiceGuid, pbmService, profileId);
      } else if ("VirtualMachine".equals(targetType)) {
         moRefs = getRelatedVMs(vcServiceGuid, pbmService, profileId, relation);
      }

      return moRefs;
   }

   /**
    * Gets the VM ManagedObjectReferences that are associated to the specified
    * profile.
    *
    * @param vcServiceGuid The vcServiceGuid.
    * @param pbmService The PBM service object.
    * @param profileId The PBM Profile id of the profile.
    * @param relation Optional relation for vm entities - vm or vmtemplate
    * @return {@link ManagedObjectReference} The managed object reference.
    */
   private ManagedObjectReference[] getRelatedVMs(String vcServiceGuid,
      PbmService pbmService, ProfileId profileId, String relation)
      throws Exception {
      // When there is a relation between a Profile and an VM, that means that the VM is
      // associated to the profile via the disk or its own profile. Thus, we need to check both
      // to be sure that we catch all relations
      List<ServerObjectRef> relatedServerObjectRefs = new ArrayList<>();
      // When the feature is present, VMs and disks come back from one call. Otherwise VM and disk
      // associations are queried separately and merged.
      if (pbmService.isFeatureSupported(SpbmFeatures.QUERY_ASSOCIATED_ENTITY_WITH_VIRTUAL_MACHINE_AND_DISKS)) {
         addAllToListIfNotNull(relatedServerObjectRefs, pbmService.getProfileManager()
            .queryAssociatedEntity(profileId, ObjectType.virtualMachineAndDisks.toString()));
      } else {
         addAllToListIfNotNull(relatedServerObjectRefs,
            pbmService.getProfileManager().queryAssociatedEntity(profileId,
               ObjectType.virtualMachine.toString()));
         addAllToListIfNotNull(relatedServerObjectRefs,
            pbmService.getProfileManager().queryAssociatedEntity(profileId,
               ObjectType.virtualDiskId.toString()));
      }

      // An empty array, which processQuery turns into a null result set.
      if (relatedServerObjectRefs.isEmpty()) {
         return new ManagedObjectReference[0];
      }

      // Remove duplicated VM refs. Related VMs derive from VM vs. disk profile relation
      Set<ManagedObjectReference> uniqueVmRefs = new HashSet<>();
      for (ServerObjectRef serverObjectRef : relatedServerObjectRefs) {
         // A VM linked both directly and through its disks maps to the same reference, so the set
         // keeps it once. Conversions that return null are skipped.
         ManagedObjectReference vmRef = ManagedUtil.serverObjectRefToVmMor(serverObjectRef,
            vcServiceGuid);
         if (vmRef != null) {
            uniqueVmRefs.add(vmRef);
         }
      }

      // Set order is not defined, so the order of the result can differ between calls.
      ManagedObjectReference[] moRefs = new ManagedObjectReference[uniqueVmRefs.size()];
      uniqueVmRefs.toArray(moRefs);

      // If there is a "relation"(vm/vmTemplate) for the vm then extract the desired
      // objects.
      ManagedObjectReference[] relationVMs = getVMsForRelation(moRefs, relation);

      return relationVMs;
   }

   /**
    * Add all elements from array into the given list if the array is not null.
    *
    * @param list - The list on which {@link List#addAll(java.util.Collection)} will be called with
    *           the elements of the array. Must not be null.
    * @param serverObjectRefs - The array which elements have to be put into the list if not null.
    *           Can be {@code null}.
    */
   private void addAllToListIfNotNull(List<ServerObjectRef> list, ServerObjectRef[] serverObjectRefs) {
      // A null array adds nothing, so a missing answer for one object type does not stop the other
      // from being used.
      if (serverObjectRefs != null) {
         list.addAll(Arrays.asList(serverObjectRefs));
      }
   }

   /**
    * Gets the DS ManagedObjectReferences that are associated to the specified
    * profile.
    */
   private ManagedObjectReference[] getRelatedDatastores(String vcServiceGuid,
      PbmService pbmService, ProfileId profileId)
         throws Exception {
      // Get ds server object refs and convert them to managed object ref
      BlockingFuture<ServerObjectRef[]> datastoreFuture = new BlockingFuture<>();
      // Asynchronous form of the call; get() below blocks this thread until it completes.
      pbmService.getProfileManager().queryAssociatedEntity(profileId,
         ObjectType.datastore.toString(),
         datastoreFuture);
      ServerObjectRef[] soRefs = datastoreFuture.get();
      // Null is passed up to processQuery, which returns a null result set for this spec.
      if (soRefs == null)
         return null;

      ManagedObjectReference[] targetMoRefs = new ManagedObjectReference[soRefs.length];
      for (int i = 0; i < targetMoRefs.length; i++) {
         targetMoRefs[i] = ManagedUtil.serverObjectRefToManagedObjectRef(soRefs[i], vcServiceGuid);
      }
      return targetMoRefs;
   }

   /**
    * Filters VMs by their config.template property according to the relation. Returns the input as
    * is when it is null or empty.
    */
   private ManagedObjectReference[] getVMsForRelation(ManagedObjectReference[] vmRefs,
      String relation) throws Exception {
      if (vmRefs == null || vmRefs.length == 0) {
         return vmRefs;
      }
      ArrayList<ManagedObjectReference> result = new ArrayList<>();
      // vmAndVmTemplate keeps all, vmTemplate keeps templates, any other relation keeps vms

      PropertyValue[] propertyValues =
         QueryUtil.getProperties(_dataService, vmRefs, new String[] { "config.template" });
      for (PropertyValue value : propertyValues) {
         if (VM_AND_VM_TEMPLATE_RELATION.equals(relation)) {
            result.add((ManagedObjectReference) value.resourceObject);
         } else {
            // A VM without a config.template value is left out of both relations.
            Boolean isVmTemplate = (Boolean) value.value;
            if (VM_TEMPLATE_RELATION.equals(relation)) {
               if (Boolean.TRUE.equals(isVmTemplate)) {
                  result.add((ManagedObjectReference) value.resourceObject);
               }
            } else {
               if (Boolean.FALSE.equals(isVmTemplate)) {
                  result.add((ManagedObjectReference) value.resourceObject);
               }
            }
         }
      }

      // Holds only VMs the data service returned properties for, in the order it returned them.
      return result.toArray(new ManagedObjectReference[0]);
   }

}
