/*
 * Turns requests to add or remove iSCSI port bindings on a host into composite commands and runs
 * them. Each apply method checks the spec's params and builds one bind or unbind command spec per
 * params entry. It hangs these under a dummy root spec that carries the host reference, then runs
 * the tree with a command execution engine and the network command factory. The engine's result is
 * returned with its effect marked delayed. The only state the two methods share is the data
 * service given to the constructor.
 */
package com.vmware.vsphere.client.network.host.iscsi.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.common.compositecommand.CommandExecutionEngine;
import com.vmware.vsphere.client.common.compositecommand.CommandFactory;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;
import com.vmware.vsphere.client.common.compositecommand.api.spec.DummyCommandSpec;
import com.vmware.vsphere.client.common.compositecommand.network.NetworkCommandFactory;
import com.vmware.vsphere.client.network.host.iscsi.specs.BindVnicCommandSpec;
import com.vmware.vsphere.client.network.host.iscsi.specs.IscsiPortBindingAddSpec;
import com.vmware.vsphere.client.network.host.iscsi.specs.IscsiPortBindingParams;
import com.vmware.vsphere.client.network.host.iscsi.specs.IscsiPortBindingRemoveSpec;
import com.vmware.vsphere.client.network.host.iscsi.specs.UnbindVnicCommandSpec;
import com.vmware.vsphere.client.networking.util.Util;

import java.util.ArrayList;
import java.util.List;

public class IscsiPortInfoMutationProvider
      implements MutationProvider {
   private final DataService _dataService;

   public IscsiPortInfoMutationProvider(
         final DataService dataService) {
      _dataService = dataService;
   }

   /**
    * Example: params [{h1, v1}, {h1, v2}] build two bind specs, one per pair. Null params return
    * an error result for the entity instead of throwing. An empty params array still runs the
    * engine, with a root that has no dependents.
    */
   public OperationResult apply(
         final ManagedObjectReference entity,
         final IscsiPortBindingAddSpec spec)
   throws Exception {
      if (spec.params == null) {
         String errorMessage = Util.getLocalizedString(
               "iscsi.invalidPortBindingSpecParamsError");
         // The error is reported through the result rather than thrown, and no command is built or
         // run.
         OperationResult result = new OperationResult();
         result.entity = entity;
         result.error = MixedUtil.getRuntimeFault(errorMessage);
         return result;
      }

      List<BindVnicCommandSpec> bindVnicCommandsSpecs = new ArrayList<BindVnicCommandSpec>();
      for (IscsiPortBindingParams bindingParams : spec.params) {
         BindVnicCommandSpec bindVnicCommandSpec = new BindVnicCommandSpec();
         bindVnicCommandSpec.iscsiHbaName = bindingParams.iscsiHbaName;
         // The child specs get only the adapter and NIC names here; the host reference is set on
         // the root alone.
         bindVnicCommandSpec.vnicDevice = bindingParams.vnicDevice;

         bindVnicCommandsSpecs.add(bindVnicCommandSpec);
      }

      // The root spec does no work of its own; it only groups the per-binding specs as its
      // dependents, so all of them run in one engine execution.
      DummyCommandSpec rootCommandSpec = new DummyCommandSpec();
      rootCommandSpec.mor = entity;
      rootCommandSpec.dependentSpecs = bindVnicCommandsSpecs
            .toArray(new BaseCommandSpec[0]);

      CommandFactory factory = new NetworkCommandFactory();

      CommandExecutionEngine engine = new CommandExecutionEngine(
            rootCommandSpec, _dataService, factory);
      engine.execute();
      // The result is read only after execute has run the whole tree.
      OperationResult result = engine.getResult();
      // The effect on the engine's result is marked delayed before it is returned, and the removal
      // path does the same.
      result.effect.isDelayed = true;
      return result;
   }

   /**
    * Removes bindings the same way the add path creates them, but builds unbind specs. Each
    * entry's forceRemoval flag is copied, so forcing can differ per binding. Null params again
    * yield an error result without running anything.
    */
   public OperationResult apply(
         final ManagedObjectReference entity,
         final IscsiPortBindingRemoveSpec spec)
   throws Exception {
      if (spec.params == null) {
         String errorMessage = Util.getLocalizedString(
               "iscsi.invalidPortBindingSpecParamsError");
         OperationResult result = new OperationResult();
         result.entity = entity;
         result.error = MixedUtil.getRuntimeFault(errorMessage);
         return result;
      }

      List<UnbindVnicCommandSpec> unbindVnicCommandsSpecs =
            new ArrayList<UnbindVnicCommandSpec>();
      for (IscsiPortBindingParams bindingParams : spec.params) {
         UnbindVnicCommandSpec unbindVnicCommandSpec = new UnbindVnicCommandSpec();
         unbindVnicCommandSpec.iscsiHbaName = bindingParams.iscsiHbaName;
         unbindVnicCommandSpec.vnicDevice = bindingParams.vnicDevice;
         unbindVnicCommandSpec.forceRemoval = bindingParams.forceRemoval;
         unbindVnicCommandsSpecs.add(unbindVnicCommandSpec);
      }

      DummyCommandSpec rootCommandSpec = new DummyCommandSpec();
      rootCommandSpec.mor = entity;
      rootCommandSpec.dependentSpecs = unbindVnicCommandsSpecs
            .toArray(new BaseCommandSpec[0]);

      CommandFactory factory = new NetworkCommandFactory();

      CommandExecutionEngine engine = new CommandExecutionEngine(
            rootCommandSpec, _dataService, factory);
      engine.execute();
      OperationResult result = engine.getResult();
      result.effect.isDelayed = true;
      return result;
   }
}
