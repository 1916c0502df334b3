package com.vmware.vsphere.client.task.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.monitor.ClientTaskInfo;
import com.vmware.vise.core.model.monitor.TaskState;
import com.vmware.vise.security.UserSessionListener;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vsphere.client.task.TaskIteratorSpec;
import com.vmware.vsphere.client.task.TaskRegistry;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.ThreadSafe;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements {@link TaskRegistry}.
 *  
 * The key of a task is a string generated as follows:
 * {@link #TASK_MOREF_TYPE} - {@link ClientTaskInfo#queueTime} - {@link #_idCounter}.incrementAndGet()
 */
@ThreadSafe
public class ClientTaskRegistry implements TaskRegistry, UserSessionListener {

   /**
    * Type prefix of every generated key and task reference. getTaskKeyToken skips this part when
    * parsing, so changing it does not invalidate stored keys.
    */
   private static final String TASK_MOREF_TYPE = "ClientTask";
   
   
   /**
    * the longest time to maintain a task in the registry = one year
    */
   public static final long MAX_TASK_AGE_IN_MILLIS = 365L * 24 * 60 * 60 * 1000;

   /**
    * the maximum number of tasks to maintain in the registry
    */
   public static final int MAX_NUMBER_OF_TASKS = 10000;
   
   /**
    * Lower bound used by iterator when no maxAge is given. The sequence counter starts at 1, so no
    * real key equals this token, and the exclusive subMap bound loses nothing.
    */
   private static final TaskKeyToken MIN_TASK_KEY_TOKEN = new TaskKeyToken(0L,0L);
   private static final TaskKeyToken MAX_TASK_KEY_TOKEN = new TaskKeyToken(Long.MAX_VALUE,Long.MAX_VALUE);
   
   private static final Log _logger = LogFactory.getLog(ClientTaskRegistry.class);
   
   private final ReadWriteLock _readWriteLock = new ReentrantReadWriteLock();
   
   private final Lock _readLock = _readWriteLock.readLock();
   
   private final Lock _writeLock = _readWriteLock.writeLock();
   
   /**
    * incrementAndGet makes the first sequence number 1. The counter keeps keys unique even when
    * several tasks share one queue time.
    */
   private final AtomicLong _idCounter = new AtomicLong(0);
   
   /**
    * Registry containing {@link ImmutableTaskInfo}, organized by {@link TaskKeyToken},
    * which allows for convenient time based access.  
    */
   @GuardedBy("_readWriteLock")
   private final NavigableMap<TaskKeyToken,ImmutableTaskInfo> _registry = new TreeMap<TaskKeyToken,ImmutableTaskInfo>();
   
   /**
    * This map keeps the intended terminal state of the tasks, grouped by session ID.
    */
   @GuardedBy("_readWriteLock")
   private final Map<String, Map<TaskKeyToken, TaskState>> _terminalStatesBySessionId = 
         new HashMap<String, Map<TaskKeyToken, TaskState>>();
   
   /**
    * This map keeps the session ID of the tasks registered with a session. 
    */
   @GuardedBy("_readWriteLock")
   private final Map<TaskKeyToken, String> _sessionIdByTaskKey = new HashMap<TaskKeyToken, String>();
   
   /**
    * {@inheritDoc}
    */
   @Override
   public ClientTaskInfo addTask(ClientTaskInfo task_) throws IllegalArgumentException {
      // Tasks added here never get session bookkeeping, so sessionEnded leaves them untouched.
      return addTaskInternal(task_, null, null);
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public ClientTaskInfo addTask(ClientTaskInfo task_, TaskState terminalState_) 
         throws IllegalArgumentException {
      // Rejected here because sessionEnded would write this value as the task's final state.
      if (terminalState_ == null) {
         throw new IllegalArgumentException("terminalState is null");
      }
      
      // A failed session lookup is only logged. The task is still added, but with a null session
      // ID it gets no terminal-state handling.
      HttpSession session = null;
      try {
         session = SessionUtil.getHttpSession();
      } catch (Exception e) {
         _logger.warn("Cannot get session: " + e.getMessage());
         _logger.debug("Trace:", e);
      }
      
      return addTaskInternal(task_, ((session != null) ? session.getId() : null), terminalState_);
   }
   
   /**
    * Registers a new {@link ClientTaskInfo} into the registry.
    *  
    * @param task_ the task to add to the registry; must not be null and must not have a key already
    * @param sessionId the session ID associated with the task; may be null
    * @param terminalState the intended terminal state; may be null
    * @return a clone of the task passed in, but with a new key and if not provided with a task reference, a new
    * task reference; if the task is evicted right away (e.g. it is older than one year), null is returned
    *  
    * @throws IllegalArgumentException if task_ is null or has a key (i.e., has already been added to the registry)
    */
   private ClientTaskInfo addTaskInternal(
         ClientTaskInfo task_, String sessionId, TaskState terminalState) 
         throws IllegalArgumentException {
      if (task_ == null) {
         throw new IllegalArgumentException("Attempt to add a null task is illegal.");
      }
      
      // copy the task so as to not mess with the original task
      ClientTaskInfo clonedTask = ObjectUtil.shallowCopy(task_, ClientTaskInfo.class);
      
      // check if the task has already been added to the registry
      if (clonedTask.key != null){
         throw new IllegalArgumentException(
               "If the task has a key then it means the task has already been added.");   
      }
      
      // get a key for the task
      final TaskKeyToken result = getKeyToken(task_);
      // For a queue time of 1000 and sequence number 7 the key is "ClientTask-1000-7".
      // getTaskKeyToken splits it back on '-' into the same token.
      clonedTask.key = generateKey(result._timeStamp, result._sequenceNr);    
      
      // if no task reference assigned, it generates one
      if (clonedTask.taskRef == null || !(clonedTask.taskRef instanceof ManagedObjectReference)){
         // The generated reference carries the key as its value, so the reference and the key
         // identify the same registry entry.
         clonedTask.taskRef = generateTaskReference(clonedTask.key, clonedTask.serverGuid);
      } 
      
      // Snapshot is taken before locking. Later changes to clonedTask or task_ do not reach the
      // registry.
      final ImmutableTaskInfo taskInfo = new ImmutableTaskInfo(clonedTask);
      
      // insertion in the registry
      Set<TaskKeyToken> evictedTasks;
      _writeLock.lock();
      try{
         // The sequence number makes the token unique, so this put never replaces an existing
         // task.
         _registry.put(result, taskInfo);
         if (sessionId != null) {
            _sessionIdByTaskKey.put(result, sessionId);
            Map<TaskKeyToken,TaskState> taskKeys = _terminalStatesBySessionId.get(sessionId);
            if (taskKeys == null) {
               taskKeys = new HashMap<TaskKeyToken, TaskState>();
               _terminalStatesBySessionId.put(sessionId, taskKeys);
            }
            taskKeys.put(result, terminalState);
         }
         
         // Eviction runs under the same write lock as the insert, so the size and age limits hold
         // again before the lock is released.
         evictedTasks = removeExcessAndExpiredTasks();
      } finally{
         _writeLock.unlock();
      }
      
      // The new task itself can be evicted at once: when its queue time is more than a year old,
      // or when it is the oldest entry in a full registry. The result is a fresh copy, so caller
      // edits do not reach the registry.
      return (evictedTasks.contains(result) ? null: taskInfo.getClientTaskInfo());
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public ClientTaskInfo getTask(String taskKey_) {
      if (taskKey_ == null){
         throw new IllegalArgumentException("Null task key.");
      }
      // A key without exactly three '-' separated parts throws IllegalArgumentException.
      // Non-numeric time or sequence parts throw NumberFormatException.
      final TaskKeyToken taskKeyToken = getTaskKeyToken(taskKey_);
      
      ImmutableTaskInfo immutableTaskInfo;
      _readLock.lock();
      try{
         immutableTaskInfo = _registry.get(taskKeyToken);
      } finally{
         _readLock.unlock();
      }
      if(immutableTaskInfo == null){
         return null;
      }
      return immutableTaskInfo.getClientTaskInfo();
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public void updateTask(ClientTaskInfo task_) {
      if (task_ == null) {
         throw new IllegalArgumentException("Cannot update from a null task");
      }
      final ImmutableTaskInfo newTask = new ImmutableTaskInfo(task_);
      // The task must still carry the key assigned by addTask. The key is read from the snapshot,
      // not from task_.
      String taskKey = (String)newTask.getFieldValue("key");
      if (taskKey == null) {
         throw new IllegalArgumentException("Cannot update a task not in the registry.");
      }
      final TaskKeyToken taskKeyToken = getTaskKeyToken(taskKey);
      
      _writeLock.lock();
      try {
         ImmutableTaskInfo taskToUpdate = _registry.get(taskKeyToken);
         if (taskToUpdate == null) {
            throw new IllegalArgumentException("The specified task is not registered");
         }
         TaskState currentState = (TaskState)taskToUpdate.getFieldValue("state");
         // Bookkeeping is dropped only on a change into CANCELED, SUCCESS or ERROR. After that,
         // sessionEnded no longer overrides the task's state.
         if (currentState != task_.state && 
             (task_.state == TaskState.CANCELED 
               || task_.state == TaskState.SUCCESS 
               || task_.state == TaskState.ERROR)) {
            // the current task is now completed -> remove the session bookkeeping
            String ownerSessionId = _sessionIdByTaskKey.remove(taskKeyToken);
            Map<TaskKeyToken, TaskState> sessionTasks = _terminalStatesBySessionId.get(ownerSessionId);
            if (sessionTasks != null) {
               sessionTasks.remove(taskKeyToken);
               if (sessionTasks.isEmpty()) {
                  _terminalStatesBySessionId.remove(ownerSessionId);
               }
            }
         }
         // The whole snapshot is replaced. Every public field of task_ is stored, including fields
         // the caller left unset.
         _registry.put(taskKeyToken, newTask);
      } finally {
         _writeLock.unlock();
      }
   }
   
   @Override
   public Iterator<ClientTaskInfo> iterator(TaskIteratorSpec iteratorSpec_) {
      ValidationUtil.paramsNotNull(iteratorSpec_);
      // maxAge and minAge are compared directly with queue timestamps. fromKey (maxAge, 0) admits
      // every task with timestamp maxAge, since sequence numbers start at 1.
      TaskKeyToken fromKey = MIN_TASK_KEY_TOKEN;
      Long maxAge = iteratorSpec_.getMaxAge();
      if (maxAge != null) {
         fromKey = new TaskKeyToken(maxAge.longValue(),0L);
      }
      TaskKeyToken toKey = MAX_TASK_KEY_TOKEN;
      Long minAge = iteratorSpec_.getMinAge();
      if (minAge != null) {
         // Long.MAX_VALUE as the sequence number keeps tasks queued exactly at minAge inside the
         // exclusive upper bound.
         toKey = new TaskKeyToken(minAge.longValue(),Long.MAX_VALUE);
      }
      
      Collection<ImmutableTaskInfo> tasksColl;
      _readLock.lock();
      try {
         if (_registry.isEmpty()) {
            return Collections.emptyIterator();
         }   
         // Both bounds are exclusive and rely on the sentinel sequence numbers chosen above.
         final NavigableMap<TaskKeyToken,ImmutableTaskInfo> selectedTasks = 
               _registry.subMap(fromKey, false, toKey, false);
         tasksColl = new ArrayList<ImmutableTaskInfo>(
               (TaskIteratorSpec.Direction.ASCENDING == iteratorSpec_.getDirection()) ?
               selectedTasks.descendingMap().values() : selectedTasks.values());
      } finally {
         _readLock.unlock();
      }
      // make a copy of the selected tasks before something happened to them
      List<ClientTaskInfo> selectedTasks = new ArrayList<ClientTaskInfo>(tasksColl.size());
      for (ImmutableTaskInfo task : tasksColl) {
         selectedTasks.add(task.getClientTaskInfo());
      }
      return selectedTasks.iterator();
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public boolean contains(ClientTaskInfo task_) throws NullPointerException {
      // A task without a key has never been returned by addTask, so it is reported as absent
      // rather than looked up.
      if (task_ == null) {
         throw new NullPointerException("The task is null");
      }
      // if the task has a key then check if it is in the registry
      String taskKey = task_.key;
      if(taskKey == null) {
         return false;
      }
      
      return doContains(taskKey);
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public boolean contains(String taskKey_) throws IllegalArgumentException {
      if (taskKey_ == null) {
         throw new NullPointerException("The taskKey is null");
      }
      return doContains(taskKey_);
   }
   
   
   /**
    * Executes the actual check whether the key exists in the registry.
    * 
    * @param taskKey_ the key to check for; must not be null
    * @return true, iff the key exists in the registry
    */
   private boolean doContains(String taskKey_){
      assert(taskKey_ != null);
      // get the key token
      TaskKeyToken keyToken = getTaskKeyToken(taskKey_);
      // getTaskKeyToken either returns a token or throws; it never yields null.
      assert(keyToken != null);
      
      // look for the key in the map
      _readLock.lock();
      try {
         return (_registry.get(keyToken) != null);
      } finally {
         _readLock.unlock();
      }
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public int size() {
      _readLock.lock();
      try {
         return _registry.size();
      } finally {
         _readLock.unlock();
      }
   }
   
   @Override
   public void sessionStarted(HttpSessionEvent se_, Locale locale_) throws Exception {
      // don't care
   }

   @Override
   public void sessionEnded(HttpSessionEvent se_) throws Exception {
      // A missing event or session is ignored, since there is no session ID to clean up.
      if (se_ == null) {
         return;
      }
      final HttpSession session = se_.getSession();
      if (session == null) {
         return;
      }
      final String sessionId = session.getId();
      
      _writeLock.lock();
      try {
         final Map<TaskKeyToken, TaskState> taskKeys = _terminalStatesBySessionId.get(sessionId);
         if (taskKeys == null || taskKeys.isEmpty()) { 
            return;
         }
         // Every task still pending for the ending session gets its intended terminal state, with
         // the completion time set to now.
         for (Map.Entry<TaskKeyToken, TaskState> tasks : taskKeys.entrySet()) {
            TaskState terminalState = tasks.getValue();
            TaskKeyToken taskKey = tasks.getKey();
            ImmutableTaskInfo taskToUpdate = _registry.get(taskKey);
            TaskState currentState = (TaskState)taskToUpdate.getFieldValue("state");
            // A task that is already terminal keeps its state; only an error is logged.
            if (currentState == TaskState.CANCELED 
                  || currentState == TaskState.ERROR || currentState == TaskState.SUCCESS) {
               _logger.error("Task registered for session termination had illegal state '" 
                     + currentState + "' when session ended.");
               continue;
            }
            // getClientTaskInfo returns a new copy, so these edits reach the registry only through
            // the put below.
            ClientTaskInfo clientTaskInfo = taskToUpdate.getClientTaskInfo();
            clientTaskInfo.state = terminalState;
            clientTaskInfo.completionTime = new Date();
            // A task forced to CANCELED is marked cancelable so that its state and flag agree.
            if (terminalState == TaskState.CANCELED && ! clientTaskInfo.cancelable) {
               clientTaskInfo.cancelable = true;
            }
            ImmutableTaskInfo newTaskInfo = new ImmutableTaskInfo(clientTaskInfo);
            _registry.put(taskKey, newTaskInfo);
            _sessionIdByTaskKey.remove(taskKey);
         }
         // The whole session entry is dropped, including tasks skipped above.
         _terminalStatesBySessionId.remove(sessionId);
      } finally {
         _writeLock.unlock();
      }
   }
   
   
   
   

   
   /**
    * Computes the key token for a given {@link ClientTaskInfo} object.
    * 
    * @param task_ the task for which to get the key token; must not be null
    * @return a non-null key token
    */
   private TaskKeyToken getKeyToken(ClientTaskInfo task_){
      // get the time from the task
      long time = 0L;
      Date queueTime = task_.queueTime;
      if (queueTime != null){
         time = queueTime.getTime();
      } else{
         // Used only for the key; the stored task keeps a null queueTime.
         time = System.currentTimeMillis();
      }
      // time will only be used from the key, not from the modified client task.
      // time will be used as the most significant part of the key, so in this way, 
      // the keys are comparable based on queue time  
      long sequenceNr = _idCounter.incrementAndGet();
      return new TaskKeyToken(time,sequenceNr);
   }
   
   
   private static String generateKey(long timeStamp, long sequenceNr) {
      final StringBuilder sb = new StringBuilder();
      sb.append(TASK_MOREF_TYPE);
      sb.append('-');
      sb.append(timeStamp);
      sb.append('-');
      sb.append(sequenceNr);
      return sb.toString();
   }
   
   private static ManagedObjectReference generateTaskReference(String key_, String serverGuid) {
      return new ManagedObjectReference(TASK_MOREF_TYPE, key_, serverGuid);
   }
   
   private static TaskKeyToken getTaskKeyToken(String taskKey_) {
      if (taskKey_ == null) {
         throw new IllegalArgumentException("Null key");
      }
      // The key must split into exactly three parts: type, time, sequence. "ClientTask-1000-7"
      // gives the token (1000, 7).
      String[] splitKey = taskKey_.split("-");
      if (splitKey == null || splitKey.length != 3) {
         throw new IllegalArgumentException("Invalid key format: " + taskKey_);
      }
      String time = splitKey[1];
      String sequenceNr = splitKey[2];
      long timeStamp = Long.valueOf(time);
      long seqNr = Long.valueOf(sequenceNr);
      return new TaskKeyToken(timeStamp,seqNr);
   }
   
   
   
   /**
    * Removes tasks without being completed within the maximum duration or expceeding
    * the maximum number of tasks.
    * Must be called under write lock!
    * @return the set of evicted tasks
    */
   @GuardedBy("_writeLock")
   private Set<TaskKeyToken> removeExcessAndExpiredTasks() {
      if (_registry.isEmpty()) {
         return Collections.emptySet();
      }
      
      // Tasks queued before now minus 31,536,000,000 ms count as expired.
      final long boundaryTime = System.currentTimeMillis() - MAX_TASK_AGE_IN_MILLIS;
      
      // the NavigableMap timestamp key lends itself to quick identification of expired entries
      if ((_registry.size() <= MAX_NUMBER_OF_TASKS) && 
            (_registry.firstKey()._timeStamp >= boundaryTime)) {
         // The map is sorted by queue time, so firstKey is the oldest task. If it is within age
         // and the size is within the limit, nothing needs evicting.
         return Collections.emptySet();
      }
      
      final Set<TaskKeyToken> evictedTasks = new HashSet<TaskKeyToken>();
      
      // Keys are visited oldest first, and the loop stops at the first one still within age. They
      // are collected first and removed afterwards, because removing while iterating the key set
      // would fail.
      for (TaskKeyToken key : _registry.keySet()) {
         if (key._timeStamp >= boundaryTime) {
            break;
         }
         evictedTasks.add(key);
      }
      // first remove expired tasks
      for (TaskKeyToken key : evictedTasks) {
         removeTaskInternal(key);
      }
      
      // then remove oldest tasks if still necessary 
      while (_registry.size() > MAX_NUMBER_OF_TASKS) {
         // The oldest queue time goes first; ties are broken by the lower sequence number.
         TaskKeyToken key = _registry.firstKey();
         removeTaskInternal(key);
         evictedTasks.add(key);
      }
      
      return evictedTasks;
   }
   
   
   /**
    * Helper method which removes a key from all data structures.
    * Must be called under the write lock!
    *
    * @param key_ the key to remove
    */
   @GuardedBy("_writeLock")
   private void removeTaskInternal(TaskKeyToken key_) {
      _registry.remove(key_);
      // Only tasks added with a session ID appear in _sessionIdByTaskKey. Each of them also has an
      // entry in that session's map, and the lookup below relies on that.
      String sessionId = _sessionIdByTaskKey.remove(key_);
      if (sessionId == null) {
         return;
      }
      Map<TaskKeyToken, TaskState> taskKeys = _terminalStatesBySessionId.get(sessionId); 
      taskKeys.remove(key_);
      if (taskKeys.isEmpty()) {
         _terminalStatesBySessionId.remove(sessionId);
      }
   }
   


   
   /**
    * Holds the information required to define the key, in this case
    * the queue time of a certain task, and a running sequence number.
    */
   @Immutable
   private static class TaskKeyToken implements Comparable<TaskKeyToken>{
      
      private final long _timeStamp;
      private final long _sequenceNr;
      private final int _hashCode;
      
      TaskKeyToken(long timeStamp_, long sequenceNr_){
         this._timeStamp = timeStamp_;
         this._sequenceNr = sequenceNr_;
         
         // Precomputed because both fields are final. It combines the same two fields that equals
         // compares.
         int hash = 17;
         hash = 31*hash + Long.valueOf(timeStamp_).hashCode();
         hash = 31*hash + Long.valueOf(sequenceNr_).hashCode();
         this._hashCode = hash;        
      }
      
      @Override
      public boolean equals(Object o){
         if(o == this){
            return true;
         }
         if(!(o instanceof TaskKeyToken)){
            return false;
         }
         
         TaskKeyToken other = (TaskKeyToken) o;
         if (other._timeStamp != this._timeStamp){
            return false;
         }
         
         if (other._sequenceNr != this._sequenceNr){
            return false;
         }
         return true;
      }

      @Override
      public int hashCode() {
         return _hashCode;
      }

      @Override
      public int compareTo(TaskKeyToken other_) {
         // Orders by queue time, then by sequence number. TreeMap depends on this agreeing with
         // equals: it returns 0 only when both fields match.
         if (this._timeStamp < other_._timeStamp){
            return -1;
         }
         
         if (this._timeStamp > other_._timeStamp){
           return 1;
         }
         
         if (this._sequenceNr < other_._sequenceNr){
            return -1;
         }
         
         if (this._sequenceNr > other_._sequenceNr){
            return 1;
         }
         
         return 0;
      }
   }
   
   /**
    * A task info wrapper class which provide immutability for a given task.
    */
   @Immutable
   private static class ImmutableTaskInfo {

      /**
       * getFields returns public fields only, including inherited ones. Only those fields are
       * captured and restored.
       */
      private static final Field[] CLIENT_TASK_INFO_FIELDS
            = ClientTaskInfo.class.getFields();

      private static final int NUMBER_OF_FIELDS = CLIENT_TASK_INFO_FIELDS.length;
      
      private final Map<String, Object> _fieldValuesByFieldName;

      /**
       * Initializes the internal fields map from a {@link ClientTaskInfo} task info object.
       */
      ImmutableTaskInfo(ClientTaskInfo clientTaskInfo_) {
         if (clientTaskInfo_ == null) {
            throw new IllegalStateException("Null task info not expected here.");
         }
         Map<String, Object> fieldsMap = new HashMap<String, Object>(NUMBER_OF_FIELDS);
         for (Field field : CLIENT_TASK_INFO_FIELDS) {
            Object fieldValue;
            try {
               // Values are kept by reference. A mutable field value, such as a Date, stays shared
               // with the source object.
               fieldValue = field.get(clientTaskInfo_);
            } catch (IllegalArgumentException e) {
               throw new IllegalStateException(e);
            } catch (IllegalAccessException e) {
               throw new IllegalStateException(e);
            }
            fieldsMap.put(field.getName(), fieldValue);
         }
         _fieldValuesByFieldName = Collections.unmodifiableMap(fieldsMap);
      }

      /**
       * @return a new ClientTaskInfo {@code this} - a new copy every time it's invoked
       */
      ClientTaskInfo getClientTaskInfo() {
         // Every call builds a new object, so callers may modify the result without affecting the
         // stored snapshot.
         ClientTaskInfo clientTaskInfo = new ClientTaskInfo();
         for (Field field : CLIENT_TASK_INFO_FIELDS) {
            String fieldName = field.getName();
            Object fieldValue = _fieldValuesByFieldName.get(fieldName);
            try {
               field.set(clientTaskInfo, fieldValue);
            } catch (IllegalArgumentException e) {
               throw new IllegalStateException(e);
            } catch (IllegalAccessException e) {
               throw new IllegalStateException(e);
            }
         }
         return clientTaskInfo;
      }

      /**
       * @param fieldName_ the field name for which to return teh value
       * @return the value of the field specified by fieldName_
       */
      Object getFieldValue(String fieldName_) {
         // Throws for an unknown name, so a misspelt field is not confused with a field whose
         // value is null.
         if (!_fieldValuesByFieldName.containsKey(fieldName_)) {
            throw new IllegalArgumentException("Non-existent field name");
         }
         return _fieldValuesByFieldName.get(fieldName_);
      }
   }
}
