package com.vmware.vsphere.client.common.compositecommand;

import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

/**
 * This is the base class that should be extended by all commands.
 */
public abstract class BaseCommand {

    /**
     * Stores the command spec for the command
     */
    private BaseCommandSpec _commandSpec;

    /**
     * Command arguments
     */
    protected Object _arguments;

    /**
     * Runtime info for the command.
     * 
     * Subclasses should set and update values in 'runtimeInfo' as needed.
     */
    public final CommandRuntimeInfo runtimeInfo = new CommandRuntimeInfo();

    /**
     * Gets the command spec for that command class
     * 
     * @param <Type> BaseCommandSpec subclass type with the correct type check
     * @return the command spec in the expected class type
     */
    public <Type extends BaseCommandSpec> Type getCommandSpec() {
        // This is an unchecked cast. A wrong Type fails with ClassCastException where the caller
        // assigns the result, not here.
        return (Type) _commandSpec;
    }

    /**
     * Sets the command spec for that command class
     *
     * @param <Type> BaseCommandSpec subclass type with the correct type check
     * @param commandSpec the command spec to set
     */
    public <Type extends BaseCommandSpec> void setCommandSpec(Type commandSpec) {
        _commandSpec = commandSpec;

        // This should cover most common execution scenario, for other scenario the
        // runtimeInfo content should be updated properly.
        runtimeInfo.mutatedMor = _commandSpec.mor;
    }

    /**
     * Returns true if the command is complete
     */
    public boolean isComplete() {
        // Only SUCCEEDED and FAILED count as complete; every other state is treated as still in
        // progress.
        return runtimeInfo.state == CommandState.SUCCEEDED
                || runtimeInfo.state == CommandState.FAILED;
    }

    /**
     * Gets the command result. Returns null while the command is not complete.
     * It may also return null for a complete command, in which case the client will need to
     * check command error state and correctly handle no result.
     */
    public Object getResult() {
        // This guard means subclasses' getFormedResult is only reached once the command has
        // completed.
        if (!isComplete()) {
            return null;
        }
        return getFormedResult();
    }

    /**
     * Sets command argument for a command
     */
    public void setArguments(Object arguments) {
        _arguments = arguments;
    }

    /**
     * Abstract command execution method that needs to be implemented by subclasses; it should
     * also populate the runtimeInfo of the command.
     */
    public abstract void run() throws Exception;

    /**
     * Forms the command result. Returns null by default.
     *
     * @return completed and formed data
     */
    protected Object getFormedResult() {
        return null;
    }
}
