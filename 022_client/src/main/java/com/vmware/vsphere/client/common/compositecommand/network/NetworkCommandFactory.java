/*
 * Turns networking command specs into runnable command objects for the composite-command
 * framework. createCommand checks the spec's runtime type against a fixed chain of spec classes
 * and hands it to the matching private overload. Each overload first calls the inherited
 * resolveCommandSpec with the parent command and either null or a list of managed-object type
 * names, and then builds the command. A few overloads also copy the parent command's result into
 * the new command as its arguments, and one rewrites the spec's target reference before building.
 * A spec with no matching branch, and any exception thrown while building, yields null.
 */
package com.vmware.vsphere.client.common.compositecommand.network;

import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vim.host.NetworkSystem;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.BaseCommand;
import com.vmware.vsphere.client.common.compositecommand.CommandFactory;
import com.vmware.vsphere.client.common.compositecommand.DummyCommand;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;
import com.vmware.vsphere.client.common.compositecommand.api.spec.DummyCommandSpec;
import com.vmware.vsphere.client.dvportgroup.DvPortgroupReconfigureCommandSpec;
import com.vmware.vsphere.client.dvportgroup.impl.DvPortgroupReconfigureCommand;
import com.vmware.vsphere.client.dvs.api.spec.DvsApplyProductSpecCommandSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvsChangeResMgmtCommandSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvsCreateCommandSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvsCreatePortgroupCommandSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvsReconfigureCommandSpec;
import com.vmware.vsphere.client.dvs.api.spec.FetchDvPortsCommandSpec;
import com.vmware.vsphere.client.dvs.api.spec.LacpUpgradeVersionCommandSpec;
import com.vmware.vsphere.client.dvs.api.spec.ResControlUpgradeVersionCommandSpec;
import com.vmware.vsphere.client.dvs.commands.DvsAddNetworkResourcePoolCommand;
import com.vmware.vsphere.client.dvs.commands.DvsApplyProductSpecCommand;
import com.vmware.vsphere.client.dvs.commands.DvsChangeResMgmtCommand;
import com.vmware.vsphere.client.dvs.commands.DvsCreateCommand;
import com.vmware.vsphere.client.dvs.commands.DvsCreatePortgroupCommand;
import com.vmware.vsphere.client.dvs.commands.DvsReconfigureCommand;
import com.vmware.vsphere.client.dvs.commands.DvsReconfigurePortsCommand;
import com.vmware.vsphere.client.dvs.commands.DvsRemoveNetworkResourcePoolCommand;
import com.vmware.vsphere.client.dvs.commands.DvsUpdateNetworkResourcePoolCommand;
import com.vmware.vsphere.client.dvs.commands.FetchDvPortsCommand;
import com.vmware.vsphere.client.dvs.commands.resmgmt.DvPortgroupNrpUnassignCommand;
import com.vmware.vsphere.client.dvs.commands.resmgmt.ResControlUpgradeVersionCommand;
import com.vmware.vsphere.client.dvs.lacp.commands.LacpLegacyConfigRemoveCommand;
import com.vmware.vsphere.client.dvs.lacp.commands.LacpUpgradePhysicalNicReassignCommand;
import com.vmware.vsphere.client.dvs.lacp.commands.LacpUpgradeVersionCommand;
import com.vmware.vsphere.client.dvs.lacp.commands.LagCreateCommand;
import com.vmware.vsphere.client.dvs.lacp.specs.LacpLegacyConfigRemoveCommandSpec;
import com.vmware.vsphere.client.dvs.lacp.specs.LacpPhysicalNicReassignCommandSpec;
import com.vmware.vsphere.client.dvs.lacp.specs.LagCreateCommandSpec;
import com.vmware.vsphere.client.dvs.specs.DvsAddNetworkResourcePoolSpec;
import com.vmware.vsphere.client.dvs.specs.DvsReconfigurePortsCommandSpec;
import com.vmware.vsphere.client.dvs.specs.DvsRemoveNetworkResourcePoolSpec;
import com.vmware.vsphere.client.dvs.specs.DvsUpdateNetworkResourcePoolSpec;
import com.vmware.vsphere.client.dvs.specs.resmgmt.DvPortgroupNrpUnassignCommandSpec;
import com.vmware.vsphere.client.network.host.api.spec.AddVirtualNicCommandSpec;
import com.vmware.vsphere.client.network.host.api.spec.NetSysUpdateNetConfigCommandSpec;
import com.vmware.vsphere.client.network.host.api.spec.SetVirtualNicServiceCommandSpec;
import com.vmware.vsphere.client.network.host.api.spec.SetVirtualNicVsanServiceCommandSpec;
import com.vmware.vsphere.client.network.host.api.spec.UpdateHostRoutingCommandSpec;
import com.vmware.vsphere.client.network.host.commands.AddVirtualNicCommand;
import com.vmware.vsphere.client.network.host.commands.NetSysUpdateNetConfigCommand;
import com.vmware.vsphere.client.network.host.commands.RemoveVirtualNicCommand;
import com.vmware.vsphere.client.network.host.commands.SetVirtualNicServiceCommand;
import com.vmware.vsphere.client.network.host.commands.SetVirtualNicVsanServiceCommand;
import com.vmware.vsphere.client.network.host.commands.UpdateHostRoutingCommand;
import com.vmware.vsphere.client.network.host.commands.UpdateVirtualNicCommand;
import com.vmware.vsphere.client.network.host.iscsi.commands.BindVnicCommand;
import com.vmware.vsphere.client.network.host.iscsi.commands.UnbindVnicCommand;
import com.vmware.vsphere.client.network.host.iscsi.specs.BindVnicCommandSpec;
import com.vmware.vsphere.client.network.host.iscsi.specs.UnbindVnicCommandSpec;
import com.vmware.vsphere.client.network.host.specs.RemovePortgroupCommand;
import com.vmware.vsphere.client.network.host.specs.RemovePortgroupCommandSpec;
import com.vmware.vsphere.client.network.host.specs.RemoveVirtualNicCommandSpec;
import com.vmware.vsphere.client.network.host.specs.UpdateVirtualNicCommandSpec;
import com.vmware.vsphere.client.network.vm.api.spec.VmReconfigureCommandSpec;
import com.vmware.vsphere.client.network.vm.commands.VmReconfigureCommand;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Command factory extension to create Networking related commands.
 */
@SuppressWarnings({"deprecation"})
public class NetworkCommandFactory extends CommandFactory {

   // Shared by all instances of the factory and written to only when createCommand catches a
   // failure while building a command.
   private static final Log _logger = LogFactory.getLog(NetworkCommandFactory.class);

   // Takes a spec, the command that precedes it (its parent) and a DataService, and returns a new
   // command or null. Exactly seven spec types forward dataService to their command's constructor:
   // ResControlUpgradeVersion, LacpUpgradeVersion, LacpLegacyConfigRemove,
   // LacpPhysicalNicReassign, DvPortgroupReconfigure, BindVnic and UnbindVnic. A null spec matches
   // no instanceof test, so it returns null without reaching the catch block.
   public BaseCommand createCommand(BaseCommandSpec commandSpec, BaseCommand parentCommand,
         DataService dataService) {
      // The try wraps every overload call, including those declared to throw Exception, so no
      // Exception escapes this method and each failure becomes a logged null.
      try {
         // Branches are tested from top to bottom and the first instanceof match wins. If one spec
         // class ever extends another, the subclass must be tested first, or it will be routed to
         // its superclass's overload.
         if (commandSpec instanceof DummyCommandSpec) {
            // Creates dummy command.
            return createConcreteCommand((DummyCommandSpec) commandSpec, parentCommand);

         } else if (commandSpec instanceof DvsReconfigureCommandSpec) {
            // The cast decides which private overload runs, because Java picks an overload by the
            // argument's static type, not by its runtime type.
            return createConcreteCommand((DvsReconfigureCommandSpec) commandSpec, parentCommand);

         } else if (commandSpec instanceof NetSysUpdateNetConfigCommandSpec) {
            // The overload for this spec reads the parent command's result without checking it, so
            // this spec is only usable as a child of another command.
            return createConcreteCommand((NetSysUpdateNetConfigCommandSpec) commandSpec,
                  parentCommand);

         } else if (commandSpec instanceof DvsCreateCommandSpec) {
            // The overload for this spec can also change the spec's target reference before the
            // command is built.
            return createConcreteCommand((DvsCreateCommandSpec) commandSpec, parentCommand);

         } else if (commandSpec instanceof DvsApplyProductSpecCommandSpec) {
            return createConcreteCommand((DvsApplyProductSpecCommandSpec) commandSpec, parentCommand);

         } else if (commandSpec instanceof DvsChangeResMgmtCommandSpec) {
            return createConcreteCommand((DvsChangeResMgmtCommandSpec) commandSpec, parentCommand);

         } else if (commandSpec instanceof DvsCreatePortgroupCommandSpec) {
            return createConcreteCommand((DvsCreatePortgroupCommandSpec) commandSpec, parentCommand);

         } else if (commandSpec instanceof VmReconfigureCommandSpec) {
            // The VM reconfigure spec is the only one here that is resolved against the
            // VirtualMachine type.
            return createConcreteCommand((VmReconfigureCommandSpec) commandSpec, parentCommand);

         } else if (commandSpec instanceof DvsAddNetworkResourcePoolSpec) {
            return createConcreteCommand((DvsAddNetworkResourcePoolSpec) commandSpec, parentCommand);

         } else if (commandSpec instanceof DvsUpdateNetworkResourcePoolSpec) {
            return createConcreteCommand((DvsUpdateNetworkResourcePoolSpec) commandSpec,
                  parentCommand);

         } else if (commandSpec instanceof DvsRemoveNetworkResourcePoolSpec) {
            return createConcreteCommand((DvsRemoveNetworkResourcePoolSpec) commandSpec,
                  parentCommand);

         } else if (commandSpec instanceof FetchDvPortsCommandSpec) {
            // The fetch spec is resolved against the same two switch type names as the switch
            // reconfigure specs.
            return createConcreteCommand((FetchDvPortsCommandSpec) commandSpec, parentCommand);

         } else if (commandSpec instanceof DvPortgroupNrpUnassignCommandSpec) {
            // Resolved against the portgroup type rather than the switch types.
            return createConcreteCommand((DvPortgroupNrpUnassignCommandSpec) commandSpec,
                  parentCommand);

         } else if (commandSpec instanceof AddVirtualNicCommandSpec) {
            // The four vNIC and portgroup spec types that follow are resolved with a null type
            // list.
            return createConcreteCommand((AddVirtualNicCommandSpec) commandSpec, parentCommand);

         } else if (commandSpec instanceof UpdateVirtualNicCommandSpec) {
            return createConcreteCommand((UpdateVirtualNicCommandSpec) commandSpec, parentCommand);

         } else if (commandSpec instanceof RemoveVirtualNicCommandSpec) {
            return createConcreteCommand((RemoveVirtualNicCommandSpec) commandSpec, parentCommand);

         } else if (commandSpec instanceof RemovePortgroupCommandSpec) {
            return createConcreteCommand((RemovePortgroupCommandSpec) commandSpec, parentCommand);

         } else if (commandSpec instanceof SetVirtualNicServiceCommandSpec) {
            // The two service spec types take the parent's result only when the parent is one of
            // three known command types.
            return createConcreteCommand((SetVirtualNicServiceCommandSpec) commandSpec,
                  parentCommand);

         } else if (commandSpec instanceof SetVirtualNicVsanServiceCommandSpec) {
            return createConcreteCommand((SetVirtualNicVsanServiceCommandSpec) commandSpec,
                  parentCommand);

         } else if (commandSpec instanceof ResControlUpgradeVersionCommandSpec) {
            // The first branch that also hands dataService to its overload, which passes it on to
            // the command's constructor.
            return createConcreteCommand((ResControlUpgradeVersionCommandSpec) commandSpec, parentCommand,
                  dataService);

         } else if (commandSpec instanceof LacpUpgradeVersionCommandSpec) {
            return createConcreteCommand((LacpUpgradeVersionCommandSpec) commandSpec, parentCommand,
                  dataService);

         } else if (commandSpec instanceof LacpLegacyConfigRemoveCommandSpec) {
            return createConcreteCommand((LacpLegacyConfigRemoveCommandSpec) commandSpec, parentCommand,
                  dataService);

         } else if (commandSpec instanceof LagCreateCommandSpec) {
            // LagCreate is the one LACP spec type that does not receive dataService.
            return createConcreteCommand((LagCreateCommandSpec) commandSpec, parentCommand);

         } else if (commandSpec instanceof LacpPhysicalNicReassignCommandSpec) {
            return createConcreteCommand((LacpPhysicalNicReassignCommandSpec) commandSpec, parentCommand,
                  dataService);

         } else if (commandSpec instanceof DvPortgroupReconfigureCommandSpec) {
            return createConcreteCommand((DvPortgroupReconfigureCommandSpec) commandSpec, parentCommand,
                  dataService);

         } else if (commandSpec instanceof DvsReconfigurePortsCommandSpec) {
            // The ports reconfigure spec carries no dataService, unlike the portgroup reconfigure
            // spec just above.
            return createConcreteCommand((DvsReconfigurePortsCommandSpec) commandSpec, parentCommand);

         } else if (commandSpec instanceof BindVnicCommandSpec) {
            // Both iSCSI bind and unbind specs receive dataService and are resolved against
            // HostSystem.
            return createConcreteCommand((BindVnicCommandSpec) commandSpec, parentCommand, dataService);

         } else if (commandSpec instanceof UnbindVnicCommandSpec) {
            return createConcreteCommand((UnbindVnicCommandSpec) commandSpec, parentCommand,
                  dataService);

         } else if (commandSpec instanceof UpdateHostRoutingCommandSpec) {
            // Last branch in the chain. A new spec type needs both a branch here and a matching
            // overload below, or it falls through to the null return.
            return createConcreteCommand((UpdateHostRoutingCommandSpec) commandSpec, parentCommand);
         }

         // Return null if the spec does not have predefined command to handle the spec.
         return null;

      } catch (Exception e) {
         // The exception is logged with its stack trace. A failed creation still returns null to
         // the caller, like an unhandled spec type, but the log tells the two apart.
         _logger.error("Failed to create networking command for spec "
               + commandSpec.getClass().getName(), e);
         // Getting here means commandSpec was non-null, since a null spec matches no branch and
         // exits earlier, so the getClass call in the log message cannot throw.
         return null;
      }
   }

   // Builds the add-vNIC command. It can start a chain, because both service-setting overloads
   // accept it as a parent and take its result.
   private BaseCommand createConcreteCommand(AddVirtualNicCommandSpec commandSpec,
         BaseCommand parentCommand) {
      // Passes null instead of a type list, as do the update-vNIC, remove-vNIC, remove-portgroup,
      // both service and dummy overloads.
      resolveCommandSpec(commandSpec, parentCommand, null);

      // The command is built from the spec alone; neither the parent's result nor dataService
      // reaches it.
      return new AddVirtualNicCommand(commandSpec);
   }

   private BaseCommand createConcreteCommand(UpdateVirtualNicCommandSpec commandSpec,
         BaseCommand parentCommand) {
      // Same null type list as the add-vNIC overload.
      resolveCommandSpec(commandSpec, parentCommand, null);

      return new UpdateVirtualNicCommand(commandSpec);
   }

   private BaseCommand createConcreteCommand(RemoveVirtualNicCommandSpec commandSpec,
         BaseCommand parentCommand) {
      // Resolved the same way as the other vNIC specs, with a null type list.
      resolveCommandSpec(commandSpec, parentCommand, null);

      return new RemoveVirtualNicCommand(commandSpec);
   }

   private BaseCommand createConcreteCommand(RemovePortgroupCommandSpec commandSpec,
         BaseCommand parentCommand) {
      // The command class is imported from a specs package, but it is built here like the other
      // commands, from the resolved spec alone.
      resolveCommandSpec(commandSpec, parentCommand, null);

      return new RemovePortgroupCommand(commandSpec);
   }

   // Builds the service-setting command, which can follow an add-vNIC command or another
   // service-setting command in a chain.
   private BaseCommand createConcreteCommand(SetVirtualNicServiceCommandSpec commandSpec,
         BaseCommand parentCommand) {
      resolveCommandSpec(commandSpec, parentCommand, null);

      SetVirtualNicServiceCommand command = new SetVirtualNicServiceCommand(commandSpec);
      // instanceof is false for null, so a missing parent, or a parent of any other type, leaves
      // the arguments unset and the command works from its spec alone.
      if (parentCommand instanceof AddVirtualNicCommand
            || parentCommand instanceof SetVirtualNicServiceCommand
            || parentCommand instanceof SetVirtualNicVsanServiceCommand) {
         // getResult is called at creation time, so the command gets whatever the parent returns
         // at this moment. For example, in a chain of add vNIC, then set service, then set vSAN
         // service, each command receives its predecessor's result.
         command.setArguments(parentCommand.getResult());
      }

      return command;
   }

   // Mirrors the service-setting overload above, including the same three accepted parent types.
   private BaseCommand createConcreteCommand(SetVirtualNicVsanServiceCommandSpec commandSpec,
         BaseCommand parentCommand) {
      resolveCommandSpec(commandSpec, parentCommand, null);

      SetVirtualNicVsanServiceCommand command = new SetVirtualNicVsanServiceCommand(commandSpec);
      // Both service overloads accept each other as parents, so the two service commands can
      // follow one another in either order after an add-vNIC command.
      if (parentCommand instanceof AddVirtualNicCommand
            || parentCommand instanceof SetVirtualNicServiceCommand
            || parentCommand instanceof SetVirtualNicVsanServiceCommand) {
         // As above, the parent's result becomes this command's arguments only for the three
         // listed parent types.
         command.setArguments(parentCommand.getResult());
      }

      return command;
   }

   /**
    * Create dummy command.
    *
    * @param commandSpec DummyCommandSpec
    * @param parentCommand The parent command.
    * @return DummyCommand
    */
   private BaseCommand createConcreteCommand(DummyCommandSpec commandSpec,
         BaseCommand parentCommand) throws Exception {
      // Resolved with a null type list like the vNIC specs. The dummy command is built from the
      // spec alone.
      resolveCommandSpec(commandSpec, parentCommand, null);

      return new DummyCommand(commandSpec);
   }

   private BaseCommand createConcreteCommand(DvsReconfigureCommandSpec commandSpec,
         BaseCommand parentCommand) throws Exception {
      // getSimpleName yields the bare names "DistributedVirtualSwitch" and
      // "VmwareDistributedVirtualSwitch", without package, and these are what resolveCommandSpec
      // receives.
      resolveCommandSpec(commandSpec, parentCommand,
            new String[] { DistributedVirtualSwitch.class.getSimpleName(),
                  VmwareDistributedVirtualSwitch.class.getSimpleName() });
      return new DvsReconfigureCommand(commandSpec);
   }

   private BaseCommand createConcreteCommand(NetSysUpdateNetConfigCommandSpec commandSpec,
         BaseCommand parentCommand) throws Exception {
      // Only the NetworkSystem type name is passed here.
      resolveCommandSpec(commandSpec, parentCommand,
            new String[] { NetworkSystem.class.getSimpleName() });

      NetSysUpdateNetConfigCommand command = new NetSysUpdateNetConfigCommand(commandSpec);
      // Unlike the service overloads, the parent's result is copied without a type check, so any
      // parent type is accepted. A null parent makes this call throw, and createCommand logs that
      // and returns null.
      command.setArguments(parentCommand.getResult());
      return command;
   }

   private BaseCommand createConcreteCommand(DvsCreateCommandSpec commandSpec,
         BaseCommand parentCommand) throws Exception {
      // Both Datacenter and Folder are listed, so the target may be either kind of object at this
      // point.
      resolveCommandSpec(commandSpec, parentCommand,
            new String[] { Datacenter.class.getSimpleName(), Folder.class.getSimpleName() });

      // This check runs after resolveCommandSpec, so it sees mor as that call leaves it. For
      // example, a spec whose mor has type "Datacenter" is redirected to that datacenter's network
      // folder, while a mor of type "Folder" passes through unchanged.
      if (Datacenter.class.getSimpleName().equals(commandSpec.mor.getType())) {
         // Turns the reference into a Datacenter object so that its network folder can be read.
         Datacenter datacenter = ManagedObjectUtil.getManagedObject(commandSpec.mor);
         // The spec object is changed in place, so the caller's spec also holds the folder
         // reference after this call.
         commandSpec.mor = datacenter.getNetworkFolder();
      }
      // From here on the command only ever sees a reference that was either passed in as
      // non-Datacenter or replaced by a network folder.
      return new DvsCreateCommand(commandSpec);
   }

   private BaseCommand createConcreteCommand(DvsChangeResMgmtCommandSpec commandSpec,
         BaseCommand parentCommand) throws Exception {
      // Same two switch type names as the reconfigure overload. The command gets only the spec.
      resolveCommandSpec(commandSpec, parentCommand,
            new String[] { DistributedVirtualSwitch.class.getSimpleName(),
                  VmwareDistributedVirtualSwitch.class.getSimpleName() });
      return new DvsChangeResMgmtCommand(commandSpec);
   }

   private BaseCommand createConcreteCommand(DvsCreatePortgroupCommandSpec commandSpec,
         BaseCommand parentCommand) throws Exception {
      // Portgroup creation is resolved against the switch that will hold the portgroup, using the
      // two switch type names.
      resolveCommandSpec(commandSpec, parentCommand,
            new String[] { DistributedVirtualSwitch.class.getSimpleName(),
                  VmwareDistributedVirtualSwitch.class.getSimpleName() });
      return new DvsCreatePortgroupCommand(commandSpec);
   }

   private BaseCommand createConcreteCommand(VmReconfigureCommandSpec commandSpec,
         BaseCommand parentCommand) throws Exception {
      // The only overload whose type list names the VirtualMachine type.
      resolveCommandSpec(commandSpec, parentCommand,
            new String[] { VirtualMachine.class.getSimpleName() });
      return new VmReconfigureCommand(commandSpec);
   }

   private BaseCommand createConcreteCommand(DvsAddNetworkResourcePoolSpec commandSpec,
         BaseCommand parentCommand) throws Exception {
      // The add, update and remove network resource pool overloads all use the same two switch
      // type names and build their commands from the spec alone.
      resolveCommandSpec(commandSpec, parentCommand,
            new String[] { DistributedVirtualSwitch.class.getSimpleName(),
                  VmwareDistributedVirtualSwitch.class.getSimpleName() });
      return new DvsAddNetworkResourcePoolCommand(commandSpec);
   }

   private BaseCommand createConcreteCommand(DvsUpdateNetworkResourcePoolSpec commandSpec,
         BaseCommand parentCommand) throws Exception {
      // Resolved exactly as the add-pool overload.
      resolveCommandSpec(commandSpec, parentCommand,
            new String[] { DistributedVirtualSwitch.class.getSimpleName(),
                  VmwareDistributedVirtualSwitch.class.getSimpleName() });
      return new DvsUpdateNetworkResourcePoolCommand(commandSpec);
   }

   private BaseCommand createConcreteCommand(DvsRemoveNetworkResourcePoolSpec commandSpec,
         BaseCommand parentCommand) throws Exception {
      // Resolved exactly as the add-pool overload.
      resolveCommandSpec(commandSpec, parentCommand,
            new String[] { DistributedVirtualSwitch.class.getSimpleName(),
                  VmwareDistributedVirtualSwitch.class.getSimpleName() });
      return new DvsRemoveNetworkResourcePoolCommand(commandSpec);
   }

   private BaseCommand createConcreteCommand(FetchDvPortsCommandSpec commandSpec,
         BaseCommand parentCommand) throws Exception {
      // Fetching ports uses the same switch type names as the overloads that change the switch.
      resolveCommandSpec(commandSpec, parentCommand,
            new String[] { DistributedVirtualSwitch.class.getSimpleName(),
                  VmwareDistributedVirtualSwitch.class.getSimpleName() });
      return new FetchDvPortsCommand(commandSpec);
   }

   private BaseCommand createConcreteCommand(final DvPortgroupNrpUnassignCommandSpec commandSpec,
         final BaseCommand parentCommand) throws Exception {
      // The only other overload resolved against DistributedVirtualPortgroup is the portgroup
      // reconfigure one.
      resolveCommandSpec(commandSpec, parentCommand,
            new String[] { DistributedVirtualPortgroup.class.getSimpleName() });

      return new DvPortgroupNrpUnassignCommand(commandSpec);
   }

   private BaseCommand createConcreteCommand(
         final ResControlUpgradeVersionCommandSpec commandSpec, final BaseCommand parentCommand,
         final DataService dataService) throws Exception {
      // The switch type names are the same as for the reconfigure overloads, but the command also
      // gets dataService.
      resolveCommandSpec(
            commandSpec,
            parentCommand,
            new String[] { DistributedVirtualSwitch.class.getSimpleName(),
                  VmwareDistributedVirtualSwitch.class.getSimpleName() });

      // dataService is handed to the command constructor untouched; this factory never calls it.
      return new ResControlUpgradeVersionCommand(commandSpec, dataService);
   }

   private BaseCommand createConcreteCommand(
         final LacpUpgradeVersionCommandSpec commandSpec, final BaseCommand parentCommand,
         final DataService dataService) throws Exception {
      // Same two switch type names as the resource-control upgrade overload, and dataService is
      // again forwarded.
      resolveCommandSpec(
            commandSpec,
            parentCommand,
            new String[] { DistributedVirtualSwitch.class.getSimpleName(),
                  VmwareDistributedVirtualSwitch.class.getSimpleName() });

      return new LacpUpgradeVersionCommand(commandSpec, dataService);
   }

   private BaseCommand createConcreteCommand(
         final LacpLegacyConfigRemoveCommandSpec commandSpec, final BaseCommand parentCommand,
         final DataService dataService) throws Exception {
      // Only VmwareDistributedVirtualSwitch is listed, which is narrower than the two-name list
      // the LACP upgrade overload uses.
      resolveCommandSpec(
            commandSpec,
            parentCommand,
            new String[] { VmwareDistributedVirtualSwitch.class.getSimpleName() });

      // Like the other LACP commands built with dataService, this one gets it through its
      // constructor.
      return new LacpLegacyConfigRemoveCommand(commandSpec, dataService);
   }

   private BaseCommand createConcreteCommand(
         final LagCreateCommandSpec commandSpec, final BaseCommand parentCommand) throws Exception {
      // Uses the same narrower single-name list as the legacy config removal, but no dataService
      // is passed.
      resolveCommandSpec(
            commandSpec,
            parentCommand,
            new String[] { VmwareDistributedVirtualSwitch.class.getSimpleName() });

      return new LagCreateCommand(commandSpec);
   }

   private BaseCommand createConcreteCommand(
         final LacpPhysicalNicReassignCommandSpec commandSpec, final BaseCommand parentCommand,
         final DataService dataService) throws Exception {
      // Resolved against HostSystem rather than a switch type, unlike the other LACP overloads.
      resolveCommandSpec(
            commandSpec,
            parentCommand,
            new String[] { HostSystem.class.getSimpleName() });

      // The command class name differs from the spec name; the spec's NIC reassignment is carried
      // out by this upgrade command.
      return new LacpUpgradePhysicalNicReassignCommand(commandSpec, dataService);
   }

   private BaseCommand createConcreteCommand(
         final DvPortgroupReconfigureCommandSpec commandSpec, final BaseCommand parentCommand,
         final DataService dataService) throws Exception {
      // Resolved against the portgroup type, and the command also gets dataService.
      resolveCommandSpec(
            commandSpec,
            parentCommand,
            new String[] { DistributedVirtualPortgroup.class.getSimpleName() });

      return new DvPortgroupReconfigureCommand(commandSpec, dataService);
   }

   private BaseCommand
   createConcreteCommand(final DvsReconfigurePortsCommandSpec commandSpec,
         final BaseCommand parentCommand) throws Exception {
      // Same two switch type names as the other switch overloads. This command gets no
      // dataService.
      resolveCommandSpec(commandSpec, parentCommand,
            new String[] { DistributedVirtualSwitch.class.getSimpleName(),
                  VmwareDistributedVirtualSwitch.class.getSimpleName() });

      return new DvsReconfigurePortsCommand(commandSpec);
   }

   private BaseCommand createConcreteCommand(final DvsApplyProductSpecCommandSpec commandSpec,
         final BaseCommand parentCommand) throws Exception {
      // Resolved like the other switch-level overloads, and the command is built from the spec
      // alone.
      resolveCommandSpec(commandSpec, parentCommand,
            new String[] { DistributedVirtualSwitch.class.getSimpleName(),
                  VmwareDistributedVirtualSwitch.class.getSimpleName() });

      return new DvsApplyProductSpecCommand(commandSpec);
   }

   private BaseCommand createConcreteCommand(
         final BindVnicCommandSpec commandSpec, final BaseCommand parentCommand,
         final DataService dataService) throws Exception {
      // The bind and unbind overloads are identical apart from the command class: both use
      // HostSystem and forward dataService.
      resolveCommandSpec(
            commandSpec,
            parentCommand,
            new String[] { HostSystem.class.getSimpleName() });

      // dataService goes only to the command's constructor.
      return new BindVnicCommand(commandSpec, dataService);
   }

   private BaseCommand createConcreteCommand(
         final UnbindVnicCommandSpec commandSpec, final BaseCommand parentCommand,
         final DataService dataService) throws Exception {
      // Same HostSystem resolution as the bind overload.
      resolveCommandSpec(
            commandSpec,
            parentCommand,
            new String[] { HostSystem.class.getSimpleName() });

      return new UnbindVnicCommand(commandSpec, dataService);
   }

   private BaseCommand createConcreteCommand(final UpdateHostRoutingCommandSpec commandSpec,
         final BaseCommand parentCommand) throws Exception {
      // Host routing is resolved against HostSystem like the iSCSI overloads, but no dataService
      // reaches the command.
      resolveCommandSpec(
            commandSpec,
            parentCommand,
            new String[] { HostSystem.class.getSimpleName() });

      // Built from the resolved spec alone.
      return new UpdateHostRoutingCommand(commandSpec);
   }
}
