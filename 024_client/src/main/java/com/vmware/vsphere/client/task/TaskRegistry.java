package com.vmware.vsphere.client.task;

import com.vmware.vise.core.model.monitor.ClientTaskInfo;
import com.vmware.vise.core.model.monitor.TaskState;

import java.util.Iterator;

/**
 * Tasks are identified by their key: both addTask overloads reject a key already present, and
 * contains(ClientTaskInfo) matches on the task's key. The returned iterator yields only tasks
 * within the bounds of the given TaskIteratorSpec, in the order it sets.
 */
public interface TaskRegistry {
   /**
    * Register the task
    * 
    * @throws IllegalArgumentException if the task is already registered
    */
   public ClientTaskInfo addTask(ClientTaskInfo task) throws IllegalArgumentException;
   
   /**
    * Register the task
    * 
    * @throws IllegalArgumentException if a task with the specified key is already registered 
    * @throws IllegalArgumentException if the task.State does not match the state argument 
    */
   public ClientTaskInfo addTask(ClientTaskInfo task, TaskState state) throws IllegalArgumentException;
   
   /**
    * Update the task info. The event is broadcasted if any of the task properties changed
    */
   public void updateTask(ClientTaskInfo task);
   
   /**
    * @return the task from the registry with specified key
    */
   public ClientTaskInfo getTask(String key);
   
   /**
    * @return true if there is a task that matches the specified task key, false otherwise
    */
   public boolean contains(ClientTaskInfo task) throws NullPointerException;
   
   /**
    * @return true if there is a task that matches the specified key, false otherwise
    */
   public boolean contains(String key) throws IllegalArgumentException;
   
   /**
    * @return an iterator over the registry based on the spec
    */
   public Iterator<ClientTaskInfo> iterator(TaskIteratorSpec spec);
   
   /**
    * @return the number of stored tasks
    */
   public int size();
   
}
