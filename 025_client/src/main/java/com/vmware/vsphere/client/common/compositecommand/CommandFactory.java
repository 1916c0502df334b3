package com.vmware.vsphere.client.common.compositecommand;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.vim.commons.util.VmodlUtil;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

/**
 * Builds commands from specs. Subclasses choose the concrete command and can call
 * resolveCommandSpec to fill in and check the target entity.
 */
public abstract class CommandFactory {

   /**
    * The implementation is expected to return a correct derived class from
    * BaseCommand for the given command spec
    *
    */
   public abstract BaseCommand createCommand(BaseCommandSpec commandSpec,
         BaseCommand parentCommand, DataService dataService);

   /**
    * This method verifies that the commandSpec contains an entity of the
    * correct type. If mor is null, it copies the mor value from the parent
    * command's runtimeInfo or spec.
    *
    * @param commandSpec
    * @param parentCommand
    * @param allowedMorTypes list of allowed entity types as simple Java class
    *        names; null allows any type.
    *
    * @throws IllegalArgumentException
    */
   public void resolveCommandSpec(BaseCommandSpec commandSpec,
         BaseCommand parentCommand, String[] allowedMorTypes)
         throws IllegalArgumentException {

      ManagedObjectReference mor = null;
      if (commandSpec == null) {
         throw new IllegalArgumentException("commandSpec is required");
      } else {
         // The parent is required only when the spec has no entity of its own. Order of
         // preference: the parent's createdMor, then its mutatedMor, then its spec's entity.
         if (commandSpec.mor == null) {
            if (parentCommand == null) {
               throw new IllegalArgumentException("parentCommand is required.");
            }

            if (parentCommand.runtimeInfo.createdMor != null) {
               mor = parentCommand.runtimeInfo.createdMor;
            } else if (parentCommand.runtimeInfo.mutatedMor != null) {
               mor = parentCommand.runtimeInfo.mutatedMor;
            } else if (parentCommand.getCommandSpec().mor != null) {
               mor = parentCommand.getCommandSpec().mor;
            }
         } else {
            mor = commandSpec.mor;
         }
      }

      if (mor == null) {
         throw new IllegalArgumentException("Managed Object is required.");
      }

      // Verify entity type
      String wsdlSpecMorType = mor.getType();
      // If the WSDL type maps to no Java class, the name stays blank and fails the check against
      // any real type name. Matching is by simple class name, ignoring case.
      String specMorType = "";
      Class<?> specMorClass = VmodlUtil.wsdlNameToJavaType(wsdlSpecMorType);
      if (specMorClass != null) {
         specMorType = specMorClass.getSimpleName();
      }

      // When no filtering by MO type is required, any type is allowed
      boolean isSpecMorTypeAllowed = false;
      // A null list allows any type, but an empty array allows none, so it always throws.
      if (null != allowedMorTypes) {
         for (String allowedMorType : allowedMorTypes) {
            if (allowedMorType.equalsIgnoreCase(specMorType)) {
               isSpecMorTypeAllowed = true;
               break;
            }
         }
      } else {
         isSpecMorTypeAllowed = true;
      }

      if (!isSpecMorTypeAllowed) {
         throw new IllegalArgumentException(
               "Managed Object should be of one of the following types: "
                     + joinStringArray(allowedMorTypes));
      }

      // The resolved entity is written back to the spec, so it is set for anyone reading the spec
      // later.
      commandSpec.mor = mor;
   }

   private String joinStringArray(String[] stringArray) {
      StringBuffer stringBuffer = new StringBuffer();
      boolean isFirst = true;
      for (String stringItem : stringArray) {
         if (!isFirst) {
            stringBuffer.append(", ");
         } else {
            isFirst = false;
         }

         stringBuffer.append(stringItem);
      }

      return stringBuffer.toString();
   }
}
