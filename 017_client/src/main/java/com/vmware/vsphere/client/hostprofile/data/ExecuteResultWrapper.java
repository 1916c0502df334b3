/*
 * The wrapping constructor fills the metadata map through AmfTypeRestorer, writeExternal sends the
 * result and the map together, and readExternal rebuilds both on the receiving side after the
 * no-arg constructor runs. Each getter call then writes the map's values back into configSpec
 * before returning the result, so the restore happens on the receiving side too.
 */
package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.vim.profile.host.ExecuteResult;
import com.vmware.vsphere.client.hostprofile.util.AmfTypeRestorer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps an ExecuteResult and keeps the Flex-incompatible parts of its
 * configSpec in a flat map, so they can be restored after serialization.
 */
public class ExecuteResultWrapper implements Externalizable {
    private ExecuteResult _executeResult;
    private Map<String, String> _incompatibleConfigMetadata;

    // Default constructor is required for Externalizable type implementation
    public ExecuteResultWrapper() {
    }

    /**
     * A null executeResult leaves the map null as well, so both getters later skip restoring and
     * return null.
     */
    public ExecuteResultWrapper(ExecuteResult executeResult) {
        _executeResult = executeResult;

        persistConfigIncompatibleProperties();
    }

    /**
     * Always starts from a fresh HashMap, so no entries carry over; the third argument to the
     * extractor is passed as null.
     */
    private void persistConfigIncompatibleProperties() {
        if (_executeResult != null) {
            _incompatibleConfigMetadata = new HashMap<String, String>();

            AmfTypeRestorer.extractIncompatibleFlexObjects(_executeResult.configSpec,
                    _incompatibleConfigMetadata, null);
        }
    }

    /**
     * Runs only when both the result and the map are present; it is repeated on every getter call
     * rather than done once.
     */
    private void restoreConfigIncompatibleValues() {
        if (_executeResult != null && _incompatibleConfigMetadata != null) {
            AmfTypeRestorer.restoreIncompatibleFlexObjects(_executeResult.configSpec,
                    _incompatibleConfigMetadata);
        }
    }

    public ExecuteResult getExecuteResult() {
        restoreConfigIncompatibleValues();
        return _executeResult;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The write order (result first, then map) must match the read order in readExternal, or
        // the casts there fail.
        out.writeObject(_executeResult);
        out.writeObject(_incompatibleConfigMetadata);
    }

    /**
     * The unchecked cast is needed because readObject returns Object; the map's generic type
     * cannot be checked at runtime.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        _executeResult = (ExecuteResult) in.readObject();
        _incompatibleConfigMetadata = (Map<String, String>) in.readObject();
    }

    /**
     * Behaves the same as getExecuteResult, restoring configSpec before returning.
     */
    public ExecuteResult get_executeResult() {
        restoreConfigIncompatibleValues();
        return _executeResult;
    }
}
