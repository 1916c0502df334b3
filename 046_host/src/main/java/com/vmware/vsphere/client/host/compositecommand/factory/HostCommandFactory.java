/*
 * Maps a composite-command spec to a host-related command object by testing the spec's runtime
 * type in createCommand and handing it to one of three overloaded createConcreteCommand methods.
 * Each overload first calls the inherited resolveCommandSpec with the parent command and an array
 * of target type names, then wraps the spec in a new command. The dummy overload passes null for
 * that array. An exception from either step is logged by message and turns into a null return, the
 * same result an unrecognised spec type gets.
 */
package com.vmware.vsphere.client.host.compositecommand.factory;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vise.data.query.DataService;
import com.vmware.vsphere.client.common.compositecommand.BaseCommand;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;
import com.vmware.vsphere.client.common.compositecommand.CommandFactory;
import com.vmware.vsphere.client.common.compositecommand.DummyCommand;
import com.vmware.vsphere.client.common.compositecommand.api.spec.DummyCommandSpec;
import com.vmware.vsphere.client.host.compositecommand.commands.ReconfigureHostDasCommand;
import com.vmware.vsphere.client.host.compositecommand.commands.SetClusterAdvancedOptionsCommand;
import com.vmware.vsphere.client.host.compositecommand.specs.ReconfigureHostDasCommandSpec;
import com.vmware.vsphere.client.host.compositecommand.specs.SetClusterAdvancedOptionsCommandSpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link CommandFactory} implementation for Composite Commands related to
 * Host module.
 */
public class HostCommandFactory extends CommandFactory {
   private static final Log _logger = LogFactory.getLog(HostCommandFactory.class);

   @Override
   public BaseCommand createCommand(
         BaseCommandSpec commandSpec,
         BaseCommand parentCommand,
         DataService dataService) {
      try {
         // The checks are tried in order and the first matching spec type returns at once; any
         // other spec type falls through to the null return below.
         if (commandSpec instanceof DummyCommandSpec) {
            return createConcreteCommand(
                  (DummyCommandSpec) commandSpec,
                  parentCommand);
         } else if (commandSpec instanceof SetClusterAdvancedOptionsCommandSpec) {
            return createConcreteCommand(
                  (SetClusterAdvancedOptionsCommandSpec) commandSpec,
                  parentCommand);
         } else if (commandSpec instanceof ReconfigureHostDasCommandSpec) {
            return createConcreteCommand(
                  (ReconfigureHostDasCommandSpec) commandSpec,
                  parentCommand);
         }
      } catch (Exception e) {
         // Only the message is logged and the method then returns null, so a caller cannot tell a
         // failed resolution from an unsupported spec type.
         _logger.error(e.getMessage());
      }
      return null;
   }

   private BaseCommand createConcreteCommand(
         DummyCommandSpec commandSpec,
         BaseCommand parentCommand) throws Exception {
      // Null instead of a type-name array: unlike the other two overloads, the dummy command names
      // no target managed-object type.
      resolveCommandSpec(
            commandSpec,
            parentCommand,
            null);
      return new DummyCommand(commandSpec);
   }

   private BaseCommand createConcreteCommand(
         SetClusterAdvancedOptionsCommandSpec commandSpec,
         BaseCommand parentCommand) throws Exception {
      // Passes the simple class name "ClusterComputeResource" as the only target type name;
      // resolution runs before construction, so a throw here means no command is built.
      resolveCommandSpec(commandSpec,
            parentCommand,
            new String[] { ClusterComputeResource.class.getSimpleName() });

      return new SetClusterAdvancedOptionsCommand(commandSpec);
   }

   private BaseCommand createConcreteCommand(
         ReconfigureHostDasCommandSpec commandSpec,
         BaseCommand parentCommand) throws Exception {
      // Same pattern as the cluster command, but the only target type name given is "HostSystem".
      resolveCommandSpec(commandSpec,
            parentCommand,
            new String[] { HostSystem.class.getSimpleName() });
      return new ReconfigureHostDasCommand(commandSpec);
   }
}
