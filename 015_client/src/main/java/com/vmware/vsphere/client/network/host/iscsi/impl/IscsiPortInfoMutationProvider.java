/*
 * Turns a request to bind or unbind virtual NICs on iSCSI host bus adapters into one run of
 * composite network commands against the given entity. Each overload checks its spec, then maps
 * every params entry to a per-NIC command spec. It hangs those specs as dependents under a single
 * placeholder root that targets the entity, and executes them through a CommandExecutionEngine
 * built with a NetworkCommandFactory and the shared DataService. The engine's result is returned
 * to the caller with its effect marked as delayed.
 */
package com.vmware.vsphere.client.network.host.iscsi.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.common.compositecommand.BaseCommandSpec;
import com.vmware.vsphere.client.common.compositecommand.CommandExecutionEngine;
import com.vmware.vsphere.client.common.compositecommand.CommandFactory;
import com.vmware.vsphere.client.common.compositecommand.DummyCommandSpec;
import com.vmware.vsphere.client.common.compositecommand.network.NetworkCommandFactory;
import com.vmware.vsphere.client.network.host.iscsi.specs.BindVnicCommandSpec;
import com.vmware.vsphere.client.network.host.iscsi.specs.IscsiPortBindingAddSpec;
import com.vmware.vsphere.client.network.host.iscsi.specs.IscsiPortBindingParams;
import com.vmware.vsphere.client.network.host.iscsi.specs.IscsiPortBindingRemoveSpec;
import com.vmware.vsphere.client.network.host.iscsi.specs.UnbindVnicCommandSpec;
import com.vmware.vsphere.client.networking.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides functionality to bind/unbind iSCSI port information to/from a iSCSI host bus adapter.
 */
public class IscsiPortInfoMutationProvider implements MutationProvider
{
   /**
    * Set once in the constructor and passed unchanged to every CommandExecutionEngine that either
    * overload creates.
    */
   private final DataService _dataService;

   /**
    * Create IscsiPortInfoMutationProvider
    */
   public IscsiPortInfoMutationProvider(DataService dataService)
   {
      this._dataService = dataService;
   }

   /**
    * Bind iSCSI port to a iSCSI host bus adapter
    */
   public OperationResult apply(ManagedObjectReference entity,
         IscsiPortBindingAddSpec spec) throws Exception
   {
      // Fail early if there are no params.
      if (spec.params == null) {
         // A null params array is rejected before any command spec is built, so nothing is
         // executed; the caller gets a fresh result that carries the entity and a runtime fault
         // made from the localized message.
         String errorMessage = Util
               .getLocalizedString("iscsi.invalidPortBindingSpecParamsError");
         OperationResult result = new OperationResult();
         result.entity = entity;
         result.error = MixedUtil.getRuntimeFault(errorMessage);
         return result;
      }

      // Create array of BindVnicCommandSpec from the bind spec
      List<BindVnicCommandSpec> bindVnicCommandsSpecs = new ArrayList<BindVnicCommandSpec>();
      // Builds one bind spec per params entry, in array order; an empty params array leaves the
      // root with no dependents, and the engine is still run.
      for (IscsiPortBindingParams bindingParams : spec.params) {
         BindVnicCommandSpec bindVnicCommandSpec = new BindVnicCommandSpec();
         bindVnicCommandSpec.iscsiHbaName = bindingParams.iscsiHbaName;
         bindVnicCommandSpec.vnicDevice = bindingParams.vnicDevice;
         bindVnicCommandsSpecs.add(bindVnicCommandSpec);
      }

      // Rooting every per-NIC spec under one placeholder spec for the entity lets a single engine
      // run cover all of the bindings and return one OperationResult.
      DummyCommandSpec rootCommandSpec = new DummyCommandSpec();
      rootCommandSpec.mor = entity;
      rootCommandSpec.dependentSpecs = bindVnicCommandsSpecs
            .toArray(new BaseCommandSpec[0]);
      CommandFactory factory = new NetworkCommandFactory();
      CommandExecutionEngine engine = new CommandExecutionEngine(
            rootCommandSpec, _dataService, factory);
      engine.execute();
      OperationResult result = engine.getResult();
      // indicate that the apply is delayed
      result.effect.isDelayed = true;
      return result;
   }

   /**
    * Unbind iSCSI port from a iSCSI Host bus adapter.
    */
   public OperationResult apply(ManagedObjectReference entity,
         IscsiPortBindingRemoveSpec spec) throws Exception
   {
      // Same guard as the bind path: null params yield an error result, and no engine is created.
      if (spec.params == null) {
         String errorMessage = Util
               .getLocalizedString("iscsi.invalidPortBindingSpecParamsError");
         OperationResult result = new OperationResult();
         result.entity = entity;
         result.error = MixedUtil.getRuntimeFault(errorMessage);
         return result;
      }

      // Create array of UnbindVnicCommandSpec from the unbind spec
      List<UnbindVnicCommandSpec> unbindVnicCommandsSpecs = new ArrayList<UnbindVnicCommandSpec>();
      // Mirrors the bind loop, but also copies each entry's forceRemoval flag, which the bind path
      // does not copy.
      for (IscsiPortBindingParams bindingParams : spec.params) {
         UnbindVnicCommandSpec unbindVnicCommandSpec = new UnbindVnicCommandSpec();
         unbindVnicCommandSpec.iscsiHbaName = bindingParams.iscsiHbaName;
         unbindVnicCommandSpec.vnicDevice = bindingParams.vnicDevice;
         unbindVnicCommandSpec.forceRemoval = bindingParams.forceRemoval;
         unbindVnicCommandsSpecs.add(unbindVnicCommandSpec);
      }

      // The root is assembled exactly as in the bind overload, so the two overloads differ only in
      // the type and fields of their dependent specs.
      DummyCommandSpec rootCommandSpec = new DummyCommandSpec();
      rootCommandSpec.mor = entity;
      rootCommandSpec.dependentSpecs = unbindVnicCommandsSpecs
            .toArray(new BaseCommandSpec[0]);
      CommandFactory factory = new NetworkCommandFactory();
      CommandExecutionEngine engine = new CommandExecutionEngine(
            rootCommandSpec, _dataService, factory);
      engine.execute();
      OperationResult result = engine.getResult();
      // indicate that the apply is delayed
      result.effect.isDelayed = true;
      return result;
   }
}
