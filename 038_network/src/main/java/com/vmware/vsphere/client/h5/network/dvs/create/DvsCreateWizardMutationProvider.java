/*
 * Validates a distributed switch creation request from the wizard, turns it into a switch create
 * command spec with optional follow-up command specs, and submits it through the mutation service.
 * DvsCreateWizardSpecBuilder builds each command spec. The checks run first, so an invalid request
 * fails with IllegalArgumentException before any spec is built.
 */
package com.vmware.vsphere.client.h5.network.dvs.create;

import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvsCreateCommandSpec;
import com.vmware.vsphere.client.h5.network.dvs.create.model.DvsCreateWizardMutationSpec;

import java.util.ArrayList;
import java.util.List;

public class DvsCreateWizardMutationProvider implements MutationProvider {

   private final MutationService _mutationService;

   public DvsCreateWizardMutationProvider(MutationService mutationService) {
      _mutationService = mutationService;
   }

   public OperationResult add(DvsCreateWizardMutationSpec spec) {

      if (spec.parentEntityMor == null) {
         throw new IllegalArgumentException("Parent entity not provided");
      }
      if (spec.uniqueDvsName == null) {
         throw new IllegalArgumentException("DVS name not provided");
      }
      if (spec.selectedVersion == null) {
         throw new IllegalArgumentException("DVS version not provided");
      }
      // Both bounds are inclusive: 1 and 32 pass, while 0 or 33 throw.
      if (spec.numberOfUplinks < 1 || spec.numberOfUplinks > 32) {
         throw new IllegalArgumentException("The number of uplinks must be between 1 and 32");
      }

      DvsCreateWizardSpecBuilder specBuilder = new DvsCreateWizardSpecBuilder();

      // Build createDvsCommandSpec
      DvsCreateCommandSpec dvsCreateCommandSpec =
         specBuilder.buildDvsCreateCommandSpec(spec);

      // Build dependentSpecs
      List<BaseCommandSpec> dependentSpecs = new ArrayList<BaseCommandSpec>(2);
      // The list keeps insertion order, so when both flags are set the resource-management spec
      // comes before the portgroup spec.
      if (spec.niocEnabled) {
         dependentSpecs.add(specBuilder.buildDvsChangeResMgmtCommandSpec());
      }
      if (spec.createDefaultPortgroup) {
         dependentSpecs.add(specBuilder.buildDvsCreatePortgroupCommandSpec(spec.defaultPortgroupName));
      }
      // When neither flag is set, dependentSpecs on the create spec is left unset rather than
      // given an empty array.
      if (!dependentSpecs.isEmpty()) {
         dvsCreateCommandSpec.dependentSpecs =
            dependentSpecs.toArray(new BaseCommandSpec[dependentSpecs.size()]);
      }

      return _mutationService.add(dvsCreateCommandSpec);
   }

}
