/*
 * Converts task info into a flat update with a request id, status name, description, progress
 * percentage and error text. newSddcTaskUpdate reads each part of the info separately and leaves a
 * field at its default (null, or 0 for progress) when the info lacks that part. A null info yields
 * a failed update with a localized not-found message. newSddcTaskTimeoutUpdate builds a failed
 * update whose error text comes from the caller. buildErrorMessage joins the message list of a
 * standard error into one string.
 */
package com.vmware.vsphere.client.admin.sddc.link.spec;

import com.vmware.cis.task.Info;
import com.vmware.cis.task.Progress;
import com.vmware.cis.task.Status;
import com.vmware.vapi.bindings.ApiError;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vsphere.client.commonservice.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class SddcTaskUpdate {
    public UUID requestId;
    public String status; // Name of the task status
    public String description; // description or NULL
    public int progress = 0;
    public String error; // Error message or NULL

    public static SddcTaskUpdate newSddcTaskUpdate(UUID requestId, Info taskInfo) {
        // A null request id throws NullPointerException before any update is built.
        Objects.requireNonNull(requestId);

        SddcTaskUpdate taskUpdate = new SddcTaskUpdate();
        taskUpdate.requestId = requestId;

        // For situations where a task object is not found, return an update for a failed task.
        if (taskInfo == null) {
            taskUpdate.status = Status.FAILED.name();
            taskUpdate.error = Util.getLocalizedString("cis.tasks.taskNotFound");
            return taskUpdate;
        }

        if (taskInfo.getStatus() != null) {
            taskUpdate.status = taskInfo.getStatus().name();
        }

        if (taskInfo.getDescription() != null) {
            taskUpdate.description = taskInfo.getDescription().getLocalized();
            // The default message is used only when the localized text is null.
            if (taskUpdate.description == null) {
                taskUpdate.description = taskInfo.getDescription().getDefaultMessage();
            }
        }

        Progress progress = taskInfo.getProgress();
        // The total must be positive to avoid dividing by zero. For example, 3 of 4 completed
        // gives 75, and the int cast truncates, so 2 of 3 gives 66.
        if (progress != null && progress.getTotal() > 0) {
            taskUpdate.progress = (int) (100.0 * progress.getCompleted() / progress.getTotal());
        }

        ApiError taskInfoError = taskInfo.getError();
        if (taskInfoError != null) {
            // A standard error has its message list joined, and any other error falls back to its
            // localized message.
            if ((Object)taskInfoError instanceof com.vmware.vapi.std.errors.Error) {
                taskUpdate.error = buildErrorMessage((com.vmware.vapi.std.errors.Error)(Object)taskInfoError);
            } else {
                taskUpdate.error = taskInfo.getError().getLocalizedMessage();
            }
        }

        return taskUpdate;
    }

    public static SddcTaskUpdate newSddcTaskTimeoutUpdate(UUID requestId, String error) {
        // A null request id throws NullPointerException, as in newSddcTaskUpdate.
        Objects.requireNonNull(requestId);

        SddcTaskUpdate taskUpdate = new SddcTaskUpdate();
        taskUpdate.requestId = requestId;
        taskUpdate.status = Status.FAILED.name();
        taskUpdate.error = error;
        return taskUpdate;
    }

    private static String buildErrorMessage(com.vmware.vapi.std.errors.Error taskInfoError) {
        List<LocalizableMessage> messages = taskInfoError.getMessages();
        // With a null or empty message list, the error's own localized message is used instead.
        if (messages == null || messages.isEmpty()) {
            return taskInfoError.getLocalizedMessage();
        }

        List<String> result = new ArrayList<String>(messages.size());
        for (LocalizableMessage message : messages) {
            // Each message uses its localized text when present, else its default text. Entries
            // are joined with newlines, so two messages "a" and "b" give "a\nb".
            if (message.getLocalized() != null) {
                result.add(message.getLocalized());
            } else {
                result.add(message.getDefaultMessage());
            }
        }
        return String.join("\n", result);
    }
}
