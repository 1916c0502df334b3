package com.vmware.vsphere.client.common.compositecommand;

public abstract class BaseCommand {
   /*
    * Stores a reference to the command specification the object was created with.
    */
   private BaseCommandSpec _commandSpec;

   /**
    * Stores user-provided data that's retrieved during command execution.
    */
   protected Object _arguments;

   /**
    * Holds runtime information of the command.
    */
   public final CommandRuntimeInfo runtimeInfo = new CommandRuntimeInfo();

   /**
    * Gets the command's specification.
    */
   public <Type extends BaseCommandSpec> Type getCommandSpec() {
      // This cast is unchecked. A mismatch with the caller's chosen type surfaces as
      // ClassCastException at the call site.
      return (Type)_commandSpec;
   }

   /*
    * Sets the command's specification.
    */
   public <Type extends BaseCommandSpec> void setCommandSpec(Type commandSpec) {
      _commandSpec = commandSpec;

      // The runtime information records the managed object mutated by this command.
      runtimeInfo.mutatedMor = _commandSpec.mor;
   }

   /*
    * Indicates if the command has completed execution, be it successfully or not.
    */
   public boolean isComplete() {
      return runtimeInfo.state == CommandState.SUCCEEDED ||
         runtimeInfo.state == CommandState.FAILED;
   }

   /*
    * Returns command's result
    *
    * Returns null if the command hasn't completed or no result was formed.
    */
   public Object getResult() {
      // FAILED counts as complete, so a failed command can still return a formed result.
      if (!isComplete())
         return null;

      return getFormedResult();
   }

   /**
    * Specifies user-provided input parameters for the command.
    */
   public void setArguments(Object arguments)
   {
      _arguments = arguments;
   }

   /**
    * Executes the command.
    *
    * @exception Exception
    *   If the command failed to execute.
    */
   public abstract void run() throws Exception;

   /**
    * Forms the result to be returned by the command.
    */
   protected Object getFormedResult() {
      // Subclasses override this to supply a result. The default is no result.
      return null;
   }
}
