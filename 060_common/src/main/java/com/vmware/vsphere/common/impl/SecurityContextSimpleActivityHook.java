package com.vmware.vsphere.common.impl;

import com.vmware.vcloud.activity.toolkit.simple.RejectedActivityExecutionException;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityHookAdapter;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Hook to add security context to a simple task. Simple task executor stuffs the last known security context
 * into the task if the task does not have one.
 */
public class SecurityContextSimpleActivityHook extends SimpleActivityHookAdapter {

    /**
     * Hook state is keyed by these constants' names as strings.
     */
    private enum HookStateKey {
        PRINCIPAL_ID, GROUP_NAMES;
    }

    private static final Logger logger = LoggerHelper.getLogger(SecurityContextSimpleActivityHook.class);

    @Override
    public <T> void beforeScheduled(SimpleActivity<T> activity) throws RejectedActivityExecutionException {
        // Captures the context held by the thread that calls this hook.
        persistSecurityContext(activity);
    }

    @Override
    public <T> void setupThread(SimpleActivity<T> activity) {
        // Restores the captured context into the thread that calls this hook.
        restoreSecurityContext(activity);
    }

    /**
     * Persist the last known security context into the scheduled task
     * so that the task can be restored with security context when the task runs.
     */
    private <T> void persistSecurityContext(SimpleActivity<T> activity) {
        // State already present is kept and not overwritten with this thread's context.
        if (activity.getHookState(HookStateKey.PRINCIPAL_ID.toString()) == null) {
            // The cast assumes the holder carries a PrincipalIdImpl. Any other PrincipalId type
            // throws ClassCastException.
            PrincipalIdImpl principalId = (PrincipalIdImpl) SecurityContextHolder.getPrincipalId();
            if (principalId != null) {
                activity.setHookState(HookStateKey.PRINCIPAL_ID.toString(), principalId);
            } else {
                getLogger(activity).trace("No principal found.");
            }
        } else {
            getLogger(activity).trace("Principal already present in state");
        }

        if (activity.getHookState(HookStateKey.GROUP_NAMES.toString()) == null) {
            List<String> groups = SecurityContextHolder.getGroupNames();
            if (groups != null) {
                // Stored as Serializable. restoreSecurityContext casts it back to ArrayList, so
                // the list placed in the holder must be an ArrayList.
                activity.setHookState(HookStateKey.GROUP_NAMES.toString(), (Serializable) groups);
            } else {
                getLogger(activity).trace("No group membership found.");
            }
        } else {
            getLogger(activity).trace("Group membership already present in state");
        }
    }
    
    /**
     * Restore security context from the scheduled task before the task runs.</br>
     * If security context is not present in the task, it will still be cleared out from the thread.
     */
    @SuppressWarnings("unchecked")
    private <T> void restoreSecurityContext(SimpleActivity<T> activity) {
        // Clearing first removes context left by an earlier activity on this thread. An activity
        // without stored state then runs with no context, not a stale one.
        SecurityContextHolder.clear();
        
        PrincipalIdImpl principalId = (PrincipalIdImpl) activity.getHookState(HookStateKey.PRINCIPAL_ID.toString());
        if (principalId != null) {
            SecurityContextHolder.setPrincipalId(principalId);
        } else {
            getLogger(activity).trace("PrincipalId is null.");
        }

        ArrayList<String> groups = (ArrayList<String>) activity.getHookState(HookStateKey.GROUP_NAMES.toString());
        if (groups != null) {
            SecurityContextHolder.setGroupNames(groups);
        } else {
            getLogger(activity).trace("Group membership is null.");
        }
    }

    private <T> Logger getLogger(SimpleActivity<T> activity) {
        return logger;
    }

}
