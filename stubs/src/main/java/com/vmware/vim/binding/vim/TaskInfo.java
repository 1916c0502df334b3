// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.MethodName;
import java.util.Calendar;

public class TaskInfo extends DataObject {
   public String key;
   public ManagedObjectReference task;
   public LocalizableMessage description;
   public MethodName name;
   public String descriptionId;
   public ManagedObjectReference entity;
   public String entityName;
   public State state;
   public Boolean cancelled;
   public Boolean cancelable;
   public MethodFault error;
   public Object result;
   public Integer progress;
   public TaskReason reason;
   public Calendar queueTime;
   public Calendar startTime;
   public Calendar completeTime;
   public int eventChainId;
   public String changeTag;
   public String parentTaskKey;
   public String rootTaskKey;
   public String activationId;
   private transient Exception otherError;
   public Boolean isCancelled() {
      return cancelled;
   }
   public Exception getError() {
      return error != null ? error : otherError;
   }
   /**
    * The library's TaskInfo holds its error only as a MethodFault. This stub takes any Exception
    * and keeps one that is not a MethodFault in the transient otherError field, which getError
    * returns when error is null.
    */
   public void setError(Exception error) {
      this.error = error instanceof MethodFault ? (MethodFault) error : null;
      this.otherError = error instanceof MethodFault ? null : error;
   }
   public String getEntityName() {
      return entityName;
   }
   public State getState() {
      return state;
   }
   public void setState(State state) {
      this.state = state;
   }
   public Object getResult() {
      return result;
   }
   public void setResult(Object result) {
      this.result = result;
   }
   public enum State {
      error, queued, running, success;
   }
}
