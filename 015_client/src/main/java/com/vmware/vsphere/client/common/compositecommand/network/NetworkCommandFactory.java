/*
 * Turns a network command spec into the matching executable command for the composite command
 * framework. createCommand tests the spec's runtime type against a fixed chain of branches and
 * passes it to a private overload typed to that spec. Each overload first calls the inherited
 * resolveCommandSpec with the spec, the parent command and either an array of managed-object type
 * names or null, then builds the command around the spec. A few overloads also hand over the
 * DataService, retarget the spec (switch creation under a datacenter) or copy the parent command's
 * current result into the new command as its arguments. Any failure is logged and the caller gets
 * null.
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
import com.vmware.vsphere.client.common.compositecommand.BaseCommandSpec;
import com.vmware.vsphere.client.common.compositecommand.CommandFactory;
import com.vmware.vsphere.client.common.compositecommand.DummyCommand;
import com.vmware.vsphere.client.common.compositecommand.DummyCommandSpec;
import com.vmware.vsphere.client.dvportgroup.DvPortgroupReconfigureCommand;
import com.vmware.vsphere.client.dvportgroup.DvPortgroupReconfigureCommandSpec;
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
import com.vmware.vsphere.client.dvs.lacp.specs.LacpUpgradeVersionCommandSpec;
import com.vmware.vsphere.client.dvs.lacp.specs.LagCreateCommandSpec;
import com.vmware.vsphere.client.dvs.specs.DvsAddNetworkResourcePoolSpec;
import com.vmware.vsphere.client.dvs.specs.DvsApplyProductSpecCommandSpec;
import com.vmware.vsphere.client.dvs.specs.DvsChangeResMgmtCommandSpec;
import com.vmware.vsphere.client.dvs.specs.DvsCreateCommandSpec;
import com.vmware.vsphere.client.dvs.specs.DvsCreatePortgroupCommandSpec;
import com.vmware.vsphere.client.dvs.specs.DvsReconfigureCommandSpec;
import com.vmware.vsphere.client.dvs.specs.DvsReconfigurePortsCommandSpec;
import com.vmware.vsphere.client.dvs.specs.DvsRemoveNetworkResourcePoolSpec;
import com.vmware.vsphere.client.dvs.specs.DvsUpdateNetworkResourcePoolSpec;
import com.vmware.vsphere.client.dvs.specs.FetchDvPortsCommandSpec;
import com.vmware.vsphere.client.dvs.specs.resmgmt.DvPortgroupNrpUnassignCommandSpec;
import com.vmware.vsphere.client.dvs.specs.resmgmt.ResControlUpgradeVersionCommandSpec;
import com.vmware.vsphere.client.network.host.commands.AddVirtualNicCommand;
import com.vmware.vsphere.client.network.host.commands.NetSysUpdateNetConfigCommand;
import com.vmware.vsphere.client.network.host.commands.RemoveVirtualNicCommand;
import com.vmware.vsphere.client.network.host.commands.SetVirtualNicServiceCommand;
import com.vmware.vsphere.client.network.host.commands.SetVirtualNicVsanServiceCommand;
import com.vmware.vsphere.client.network.host.commands.UpdateVirtualNicCommand;
import com.vmware.vsphere.client.network.host.iscsi.commands.BindVnicCommand;
import com.vmware.vsphere.client.network.host.iscsi.commands.UnbindVnicCommand;
import com.vmware.vsphere.client.network.host.iscsi.specs.BindVnicCommandSpec;
import com.vmware.vsphere.client.network.host.iscsi.specs.UnbindVnicCommandSpec;
import com.vmware.vsphere.client.network.host.specs.AddVirtualNicCommandSpec;
import com.vmware.vsphere.client.network.host.specs.NetSysUpdateNetConfigCommandSpec;
import com.vmware.vsphere.client.network.host.specs.RemovePortgroupCommand;
import com.vmware.vsphere.client.network.host.specs.RemovePortgroupCommandSpec;
import com.vmware.vsphere.client.network.host.specs.RemoveVirtualNicCommandSpec;
import com.vmware.vsphere.client.network.host.specs.SetVirtualNicServiceCommandSpec;
import com.vmware.vsphere.client.network.host.specs.SetVirtualNicVsanServiceCommandSpec;
import com.vmware.vsphere.client.network.host.specs.UpdateVirtualNicCommandSpec;
import com.vmware.vsphere.client.network.vm.commands.VmReconfigureCommand;
import com.vmware.vsphere.client.network.vm.specs.VmReconfigureCommandSpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Factory for creating concrete network commands.
*/
public class NetworkCommandFactory extends CommandFactory {
   /**
    * Shared class-wide logger; its only use is the catch in createCommand, where each failed
    * command build is logged at error level with the exception attached.
    */
   private static final Log _logger = LogFactory.getLog(NetworkCommandFactory.class);

   /**
    * Maps a spec to a command by testing its runtime type against the branches below in order and
    * casting it to the matching overload. Java picks the overload from the cast's static type, so
    * each branch must cast to the same type it tested. The first matching test wins, which matters
    * only if one listed spec type extends another. A null spec fails every instanceof and reaches
    * the null return without an exception. The dataService argument is forwarded only to the
    * branches whose overload takes it; the others ignore it.
    */
   @Override
   public BaseCommand createCommand(BaseCommandSpec commandSpec,
                                    BaseCommand parentCommand,
                                    DataService dataService) {
      // Any exception from resolving a spec or building a command is caught here and logged with
      // its stack trace. The caller gets null, as for an unsupported spec type; the log tells the
      // two apart.
      try {
         // Dummy specs are still resolved against the parent before a DummyCommand wraps them.
         if (commandSpec instanceof DummyCommandSpec) {
            return createConcreteCommand((DummyCommandSpec)commandSpec, parentCommand);
         } else if (commandSpec instanceof DvsReconfigureCommandSpec) {
            // Switch reconfiguration; like most switch-level specs, it is resolved with both the
            // generic and the VMware switch type names.
            return createConcreteCommand((DvsReconfigureCommandSpec)commandSpec, parentCommand);
         } else if (commandSpec instanceof NetSysUpdateNetConfigCommandSpec) {
            // This branch needs a non-null parent. Its overload reads the parent's result without
            // a null check, so a null parent ends in a NullPointerException that the catch below
            // turns into a logged null.
            return createConcreteCommand((NetSysUpdateNetConfigCommandSpec)commandSpec, parentCommand);
         } else if (commandSpec instanceof DvsCreateCommandSpec) {
            // Switch creation may swap the spec's target reference after resolution; see its
            // overload.
            return createConcreteCommand((DvsCreateCommandSpec)commandSpec, parentCommand);
         } else if (commandSpec instanceof DvsApplyProductSpecCommandSpec) {
            return createConcreteCommand((DvsApplyProductSpecCommandSpec)commandSpec, parentCommand);
         } else if (commandSpec instanceof DvsChangeResMgmtCommandSpec) {
            return createConcreteCommand((DvsChangeResMgmtCommandSpec)commandSpec, parentCommand);
         } else if (commandSpec instanceof DvsCreatePortgroupCommandSpec) {
            return createConcreteCommand((DvsCreatePortgroupCommandSpec)commandSpec, parentCommand);
         } else if (commandSpec instanceof VmReconfigureCommandSpec) {
            return createConcreteCommand((VmReconfigureCommandSpec)commandSpec, parentCommand);
         } else if (commandSpec instanceof DvsAddNetworkResourcePoolSpec) {
             return createConcreteCommand((DvsAddNetworkResourcePoolSpec)commandSpec, parentCommand);
         } else if (commandSpec instanceof DvsUpdateNetworkResourcePoolSpec) {
             return createConcreteCommand((DvsUpdateNetworkResourcePoolSpec)commandSpec, parentCommand);
         } else if (commandSpec instanceof DvsRemoveNetworkResourcePoolSpec) {
             return createConcreteCommand((DvsRemoveNetworkResourcePoolSpec)commandSpec, parentCommand);
         } else if (commandSpec instanceof FetchDvPortsCommandSpec) {
             return createConcreteCommand((FetchDvPortsCommandSpec)commandSpec, parentCommand);
         } else if (commandSpec instanceof DvPortgroupNrpUnassignCommandSpec) {
             return createConcreteCommand((DvPortgroupNrpUnassignCommandSpec) commandSpec, parentCommand);
         } else if (commandSpec instanceof AddVirtualNicCommandSpec) {
            // The host NIC and portgroup specs from here down to
            // SetVirtualNicVsanServiceCommandSpec are all resolved with a null type-name array.
            return createConcreteCommand((AddVirtualNicCommandSpec)commandSpec, parentCommand);
         } else if (commandSpec instanceof UpdateVirtualNicCommandSpec) {
            return createConcreteCommand((UpdateVirtualNicCommandSpec)commandSpec, parentCommand);
         } else if (commandSpec instanceof RemoveVirtualNicCommandSpec) {
             return createConcreteCommand((RemoveVirtualNicCommandSpec)commandSpec, parentCommand);
         } else if (commandSpec instanceof RemovePortgroupCommandSpec) {
             return createConcreteCommand((RemovePortgroupCommandSpec)commandSpec, parentCommand);
         } else if (commandSpec instanceof SetVirtualNicServiceCommandSpec) {
            // The service-setting specs can follow an earlier NIC command in a chain; their
            // overloads copy that command's result into the new command.
            return createConcreteCommand((SetVirtualNicServiceCommandSpec)commandSpec, parentCommand);
         } else if (commandSpec instanceof SetVirtualNicVsanServiceCommandSpec) {
             return createConcreteCommand((SetVirtualNicVsanServiceCommandSpec)commandSpec, parentCommand);
         } else if (commandSpec instanceof ResControlUpgradeVersionCommandSpec) {
            // DataService is forwarded in this branch and in the LacpUpgradeVersion,
            // LacpLegacyConfigRemove, LacpPhysicalNicReassign, DvPortgroupReconfigure, BindVnic
            // and UnbindVnic branches; LagCreate and DvsReconfigurePorts do not receive it.
            return createConcreteCommand((ResControlUpgradeVersionCommandSpec)commandSpec, parentCommand, dataService);
         } else if (commandSpec instanceof LacpUpgradeVersionCommandSpec) {
            return createConcreteCommand((LacpUpgradeVersionCommandSpec)commandSpec, parentCommand, dataService);
         } else if (commandSpec instanceof LacpLegacyConfigRemoveCommandSpec) {
            return createConcreteCommand((LacpLegacyConfigRemoveCommandSpec)commandSpec, parentCommand, dataService);
         } else if (commandSpec instanceof LagCreateCommandSpec) {
            return createConcreteCommand((LagCreateCommandSpec)commandSpec, parentCommand);
         } else if (commandSpec instanceof LacpPhysicalNicReassignCommandSpec) {
            // The reassign spec becomes a LacpUpgradePhysicalNicReassignCommand and is resolved
            // against the host type name, not a switch.
            return createConcreteCommand((LacpPhysicalNicReassignCommandSpec)commandSpec, parentCommand, dataService);
         } else if (commandSpec instanceof DvPortgroupReconfigureCommandSpec) {
            return createConcreteCommand((DvPortgroupReconfigureCommandSpec)commandSpec, parentCommand, dataService);
         } else if (commandSpec instanceof DvsReconfigurePortsCommandSpec) {
            return createConcreteCommand((DvsReconfigurePortsCommandSpec)commandSpec, parentCommand);
         } else if (commandSpec instanceof BindVnicCommandSpec) {
            return createConcreteCommand((BindVnicCommandSpec)commandSpec, parentCommand, dataService);
         } else if (commandSpec instanceof UnbindVnicCommandSpec) {
            return createConcreteCommand((UnbindVnicCommandSpec)commandSpec, parentCommand, dataService);
         } else {
            // Reached for a null spec or for any spec type not in the chain, with nothing logged.
            return null;
         }
      } catch (Exception e) {
         // Only Exception is caught, so an Error from resolution or construction still propagates
         // to the caller. The exception goes in as the second argument so that its stack trace is
         // logged along with the message, which may be null.
         _logger.error(e.getMessage(), e);
         return null;
      }
   }

   /**
    * Resolves the spec with a null type-name array, as all the host NIC overloads do, then wraps
    * it. Its command can later be the parent whose result becomes the arguments of a
    * SetVirtualNicService or SetVirtualNicVsanService command.
    */
   private BaseCommand createConcreteCommand(AddVirtualNicCommandSpec commandSpec,
                                             BaseCommand parentCommand) {
      resolveCommandSpec(commandSpec, parentCommand, null);
      return new AddVirtualNicCommand(commandSpec);
   }

   /**
    * Same shape as the add case: resolve with no type names, then wrap the spec. parentCommand is
    * used only by the resolver.
    */
   private BaseCommand createConcreteCommand(UpdateVirtualNicCommandSpec commandSpec,
                                             BaseCommand parentCommand) {
      resolveCommandSpec(commandSpec, parentCommand, null);
      return new UpdateVirtualNicCommand(commandSpec);
   }

   /**
    * Resolve with no type names, then wrap. Unlike the service setters, this command takes nothing
    * from the parent.
    */
   private BaseCommand createConcreteCommand(RemoveVirtualNicCommandSpec commandSpec,
                                             BaseCommand parentCommand) {
      resolveCommandSpec(commandSpec, parentCommand, null);
      return new RemoveVirtualNicCommand(commandSpec);
   }

   /**
    * RemovePortgroupCommand is imported from the specs package, but it is built like the NIC
    * commands: resolve with null type names, then wrap the spec.
    */
   private BaseCommand createConcreteCommand(RemovePortgroupCommandSpec commandSpec,
                                             BaseCommand parentCommand) {
      resolveCommandSpec(commandSpec, parentCommand, null);
      return new RemovePortgroupCommand(commandSpec);
   }
   
   private BaseCommand createConcreteCommand(SetVirtualNicServiceCommandSpec commandSpec,
                                             BaseCommand parentCommand) {
      resolveCommandSpec(commandSpec, parentCommand, null);
      SetVirtualNicServiceCommand command = new SetVirtualNicServiceCommand(commandSpec);
      // If the parent is a AddVirtualNicCommand, SetVirtualNicServiceCommand or
      // SetVirtualNicVsanServiceCommand set the result of the parent command as arguments of this command.
      if (parentCommand instanceof AddVirtualNicCommand ||
          parentCommand instanceof SetVirtualNicServiceCommand ||
          parentCommand instanceof SetVirtualNicVsanServiceCommand) {
         // A null parent, or a parent of any other type, fails the test and leaves the arguments
         // unset. Because getResult is read here and not at execution, the child gets only what
         // the parent holds when this factory runs.
         command.setArguments(parentCommand.getResult());
      }
      return command;
   }

   /**
    * Mirrors the overload above for SetVirtualNicVsanServiceCommand, with final parameters. The
    * same three parent types pass their result into it, so the two service setters can follow each
    * other in either order.
    */
   private BaseCommand createConcreteCommand(final SetVirtualNicVsanServiceCommandSpec commandSpec,
                                             final BaseCommand parentCommand) {
       resolveCommandSpec(commandSpec, parentCommand, null);
       final SetVirtualNicVsanServiceCommand command = new SetVirtualNicVsanServiceCommand(commandSpec);
       // If the parent is a AddVirtualNicCommand, SetVirtualNicServiceCommand or
       // SetVirtualNicVsanServiceCommand set the result of the parent command as arguments of this command.
       if (parentCommand instanceof AddVirtualNicCommand ||
               parentCommand instanceof SetVirtualNicServiceCommand ||
               parentCommand instanceof SetVirtualNicVsanServiceCommand) {
           command.setArguments(parentCommand.getResult());
       }
       return command;
   }

   /**
    * Even a dummy spec goes through resolution, so a failure in the resolver still yields a logged
    * null instead of a DummyCommand.
    */
   private BaseCommand createConcreteCommand(DummyCommandSpec commandSpec,
                                             BaseCommand parentCommand) throws Exception {
      resolveCommandSpec(commandSpec, parentCommand, null);
      return new DummyCommand(commandSpec);
   }

   /**
    * Resolved with both switch type names; getSimpleName yields the strings
    * "DistributedVirtualSwitch" and "VmwareDistributedVirtualSwitch".
    */
   private BaseCommand createConcreteCommand(DvsReconfigureCommandSpec commandSpec,
                                             BaseCommand parentCommand) throws Exception {
      resolveCommandSpec(commandSpec, parentCommand,
                         new String[] {DistributedVirtualSwitch.class.getSimpleName(),
                           VmwareDistributedVirtualSwitch.class.getSimpleName()});
      return new DvsReconfigureCommand(commandSpec);
   }

   /**
    * Resolves against the NetworkSystem type name, then copies the parent's result into the
    * command as its arguments. Unlike the service setters, there is no type check on the parent,
    * so any parent's result is accepted, and a null parent throws here.
    */
   private BaseCommand createConcreteCommand(NetSysUpdateNetConfigCommandSpec commandSpec,
                                             BaseCommand parentCommand) throws Exception {
      resolveCommandSpec(commandSpec, parentCommand, new String[]{NetworkSystem.class.getSimpleName()});
      NetSysUpdateNetConfigCommand command = new NetSysUpdateNetConfigCommand(commandSpec);
      command.setArguments(parentCommand.getResult());
      return command;
   }

   private BaseCommand createConcreteCommand(DvsCreateCommandSpec commandSpec,
                                             BaseCommand parentCommand) throws Exception {
      resolveCommandSpec(commandSpec, parentCommand, new String[]{Datacenter.class.getSimpleName(),
            Folder.class.getSimpleName()});

      // After resolution, the spec's mor is checked by type name. A mor of type "Datacenter"
      // leaves this overload pointing at that datacenter's network folder, while a mor of type
      // "Folder", or of any other type, keeps its original target.
      if (Datacenter.class.getSimpleName().equals(commandSpec.mor.getType())) {
         // Looks up the managed object behind the reference. A failed lookup or a failed cast is
         // caught in createCommand.
         Datacenter datacenter = (Datacenter) ManagedObjectUtil.getManagedObject(commandSpec.mor);
         // Create the DVS in the datacenter's proper network folder
         commandSpec.mor = datacenter.getNetworkFolder();
      }
      // The spec is changed in place, so the spec object the caller passed in now also points at
      // the folder.
      return new DvsCreateCommand(commandSpec);
   }

   /**
    * Resource-management change on a switch, resolved with both switch type names. The parent is
    * used only during resolution.
    */
   private BaseCommand createConcreteCommand(DvsChangeResMgmtCommandSpec commandSpec,
                                             BaseCommand parentCommand) throws Exception {
      resolveCommandSpec(commandSpec, parentCommand,
                         new String[] {DistributedVirtualSwitch.class.getSimpleName(),
                           VmwareDistributedVirtualSwitch.class.getSimpleName()});
      return new DvsChangeResMgmtCommand(commandSpec);
   }

   /**
    * Portgroup creation is resolved against the switch type names, not the
    * DistributedVirtualPortgroup name that the portgroup-level specs use.
    */
   private BaseCommand createConcreteCommand(DvsCreatePortgroupCommandSpec commandSpec,
                                             BaseCommand parentCommand) throws Exception {
      resolveCommandSpec(commandSpec, parentCommand,
                         new String[] {DistributedVirtualSwitch.class.getSimpleName(),
                           VmwareDistributedVirtualSwitch.class.getSimpleName()});
      return new DvsCreatePortgroupCommand(commandSpec);
   }

   /**
    * The only overload resolved against the VirtualMachine type name.
    */
   private BaseCommand createConcreteCommand(VmReconfigureCommandSpec commandSpec,
                                             BaseCommand parentCommand)
                                                throws Exception {
      resolveCommandSpec(commandSpec, parentCommand,
                         new String[] {VirtualMachine.class.getSimpleName()});
      return new VmReconfigureCommand(commandSpec);
   }

  /**
   * The add, update and remove network resource pool overloads share one shape: resolve with both
   * switch type names, then wrap the spec without a DataService.
   */
  private BaseCommand createConcreteCommand(DvsAddNetworkResourcePoolSpec commandSpec,
                                             BaseCommand parentCommand) throws Exception {
      resolveCommandSpec(commandSpec, parentCommand,
                         new String[] { DistributedVirtualSwitch.class.getSimpleName(),
                         VmwareDistributedVirtualSwitch.class.getSimpleName()});

      return new DvsAddNetworkResourcePoolCommand(commandSpec);
  }


  private BaseCommand createConcreteCommand(DvsUpdateNetworkResourcePoolSpec commandSpec,
          BaseCommand parentCommand) throws Exception {
      resolveCommandSpec(commandSpec, parentCommand,
                         new String[] { DistributedVirtualSwitch.class.getSimpleName(),
                         VmwareDistributedVirtualSwitch.class.getSimpleName()});

      return new DvsUpdateNetworkResourcePoolCommand(commandSpec);
  }

  private BaseCommand createConcreteCommand(DvsRemoveNetworkResourcePoolSpec commandSpec,
           BaseCommand parentCommand) throws Exception {
      resolveCommandSpec(commandSpec, parentCommand,
                         new String[] { DistributedVirtualSwitch.class.getSimpleName(),
                         VmwareDistributedVirtualSwitch.class.getSimpleName()});

      return new DvsRemoveNetworkResourcePoolCommand(commandSpec);
  }

   /**
    * Port fetching also resolves against the switch type names; the command receives only the
    * spec.
    */
   private BaseCommand createConcreteCommand(FetchDvPortsCommandSpec commandSpec,
                                             BaseCommand parentCommand) throws Exception {
      resolveCommandSpec(commandSpec, parentCommand,
                         new String[] { DistributedVirtualSwitch.class.getSimpleName(),
                           VmwareDistributedVirtualSwitch.class.getSimpleName() });
      return new FetchDvPortsCommand(commandSpec);
   }

   /**
    * Resolves against DistributedVirtualPortgroup instead of the switch names that the resource
    * pool add, update and remove overloads use.
    */
   private BaseCommand createConcreteCommand(DvPortgroupNrpUnassignCommandSpec commandSpec,
                                             BaseCommand parentCommand) throws Exception {
      resolveCommandSpec(commandSpec, parentCommand,
                         new String[] { DistributedVirtualPortgroup.class.getSimpleName() });

      return new DvPortgroupNrpUnassignCommand(commandSpec);
   }

   /**
    * The DataService goes to the command as given; if the caller passed null, the command is still
    * built and receives null.
    */
   private BaseCommand createConcreteCommand(ResControlUpgradeVersionCommandSpec commandSpec,
                                             BaseCommand parentCommand,
                                             DataService dataService) throws Exception {
      resolveCommandSpec(commandSpec, parentCommand,
            new String[] { DistributedVirtualSwitch.class.getSimpleName(),
                  VmwareDistributedVirtualSwitch.class.getSimpleName() });
      return new ResControlUpgradeVersionCommand(commandSpec, dataService);
   }

   /**
    * Uses the same switch type names as the resource-control upgrade and also passes the
    * DataService.
    */
   private BaseCommand createConcreteCommand(LacpUpgradeVersionCommandSpec commandSpec,
                                             BaseCommand parentCommand,
                                             DataService dataService) throws Exception {
      resolveCommandSpec(commandSpec, parentCommand,
            new String[] { DistributedVirtualSwitch.class.getSimpleName(),
                  VmwareDistributedVirtualSwitch.class.getSimpleName() });
      return new LacpUpgradeVersionCommand(commandSpec, dataService);
   }

   /**
    * Resolves only against VmwareDistributedVirtualSwitch, leaving out the generic switch name, as
    * LagCreate below also does.
    */
   private BaseCommand createConcreteCommand(LacpLegacyConfigRemoveCommandSpec commandSpec,
                                             BaseCommand parentCommand,
                                             DataService dataService) throws Exception {
      resolveCommandSpec(commandSpec, parentCommand,
            new String[] { VmwareDistributedVirtualSwitch.class.getSimpleName() });
      return new LacpLegacyConfigRemoveCommand(commandSpec, dataService);
   }

   /**
    * Names only the VMware switch type and, unlike the neighbouring LACP overloads, builds its
    * command without the DataService.
    */
   private BaseCommand createConcreteCommand(LagCreateCommandSpec commandSpec,
                                             BaseCommand parentCommand) throws Exception {
      resolveCommandSpec(commandSpec, parentCommand,
            new String[] { VmwareDistributedVirtualSwitch.class.getSimpleName() });
      return new LagCreateCommand(commandSpec);
   }

   /**
    * Resolved against HostSystem rather than a switch, and built as
    * LacpUpgradePhysicalNicReassignCommand with the DataService.
    */
   private BaseCommand createConcreteCommand(LacpPhysicalNicReassignCommandSpec commandSpec,
                                             BaseCommand parentCommand,
                                             DataService dataService) throws Exception {
      resolveCommandSpec(commandSpec, parentCommand,
            new String[] { HostSystem.class.getSimpleName() });
      return new LacpUpgradePhysicalNicReassignCommand(commandSpec, dataService);
   }

   /**
    * Resolves against DistributedVirtualPortgroup and, unlike the Nrp unassign overload, also
    * passes the DataService.
    */
   private BaseCommand createConcreteCommand(DvPortgroupReconfigureCommandSpec commandSpec,
                                             BaseCommand parentCommand,
                                             DataService dataService) throws Exception {
      resolveCommandSpec(commandSpec, parentCommand,
            new String[] { DistributedVirtualPortgroup.class.getSimpleName() });

      return new DvPortgroupReconfigureCommand(commandSpec, dataService);
   }

   /**
    * Resolves against both switch type names; only the spec reaches the command.
    */
   private BaseCommand createConcreteCommand(DvsReconfigurePortsCommandSpec commandSpec,
                                             BaseCommand parentCommand) throws Exception {
      resolveCommandSpec(commandSpec, parentCommand,
            new String[] { DistributedVirtualSwitch.class.getSimpleName(),
                  VmwareDistributedVirtualSwitch.class.getSimpleName() });
      return new DvsReconfigurePortsCommand(commandSpec);
   }

   /**
    * Follows the same switch pattern. Its branch sits near the top of the dispatch chain, but its
    * overload is defined here.
    */
   private BaseCommand createConcreteCommand(DvsApplyProductSpecCommandSpec commandSpec,
                                             BaseCommand parentCommand) throws Exception {
      resolveCommandSpec(commandSpec, parentCommand,
            new String[] { DistributedVirtualSwitch.class.getSimpleName(),
                  VmwareDistributedVirtualSwitch.class.getSimpleName() });
      return new DvsApplyProductSpecCommand(commandSpec);
   }

   /**
    * Resolves against HostSystem and passes the DataService; the UnbindVnic overload below has the
    * same shape.
    */
   private BaseCommand createConcreteCommand(BindVnicCommandSpec commandSpec,
                                             BaseCommand parentCommand,
                                             DataService dataService) throws Exception {
      resolveCommandSpec(commandSpec, parentCommand,
            new String[] { HostSystem.class.getSimpleName() });
      return new BindVnicCommand(commandSpec, dataService);
   }

   /**
    * Counterpart to the BindVnic overload, with the same HostSystem type name and the same
    * DataService hand-off.
    */
   private BaseCommand createConcreteCommand(UnbindVnicCommandSpec commandSpec,
                                             BaseCommand parentCommand,
                                             DataService dataService) throws Exception {
      resolveCommandSpec(commandSpec, parentCommand, new String[]{HostSystem.class.getSimpleName()});
      return new UnbindVnicCommand(commandSpec, dataService);
   }

}
