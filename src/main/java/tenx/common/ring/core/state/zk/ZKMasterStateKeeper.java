/*
 * Keeps the ring master's state in ZooKeeper under /<ring id>, using the children master, worker,
 * backlogs and worker-backlogs, and turns node changes there into RingEvent callbacks through
 * executeCallback. joinRing must run before loadMasterState or the backlog methods, because it
 * builds the watcher maps and the ring, master and worker watchers, then registers this instance
 * as an ephemeral sequential master node. loadMasterState watches the backlogs of live workers and
 * returns those of workers that are gone to the main backlog. assignBacklog, unassignBacklog,
 * deleteBacklog and readBacklog work on the per-worker copies under a lock on each node. The inner
 * watch classes share _master, _bootupDone and the watcher maps with the outer methods.
 */
package tenx.common.ring.core.state.zk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

import tenx.common.ring.common.BacklogItem;
import tenx.common.ring.common.BacklogItemPriority;
import tenx.common.ring.common.IBacklogItem;
import tenx.common.ring.common.RingBC;
import tenx.common.ring.common.RingEvent;
import tenx.common.ring.common.RingUtils;
import tenx.common.ring.common.ZkNodeWatch;
import tenx.common.ring.core.IContext;
import tenx.common.ring.core.IWorkerSlotWatcher;
import tenx.common.ring.core.state.BaseMasterStateKeeper;
import tenx.common.utils.Snippets;
import tenx.common.utils.TenxUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.common.zookeeper.GeneralLockGate;
import tenx.common.zookeeper.ZkTransaction;

//TODO : change all tracer to debug !!!!!!!!!!!!!!!!!!!!

/**
 * It ensures stable persistence of the 'RingMaster' state. At the time of the recovery, it reads the
 * previous state of Master and builds it's local persistence.
 */
public class ZKMasterStateKeeper extends BaseMasterStateKeeper {

  /**
   * Number of passes recoverBacklogs makes over the paths it has not yet recovered. The pause
   * before a pass is attempts * 500 ms, so the five passes wait 0, 500, 1000, 1500 and 2000 ms.
   */
  private static final int BACKLOG_RECOVER_ATTEMPTS = 5;
  private static final String _className = "ZKMasterStateKeeper";

  /**
   * All paths hang off the ring id set by the base class. For ring id r1 they are /r1, /r1/master,
   * /r1/worker, /r1/backlogs and /r1/worker-backlogs.
   */
  private String _ringNodePath;
  private String _masterNodePath;
  private String _workerNodePath;
  private String _mainBacklogPath;
  private String _workersBacklogsPath;

  private Tracer _t;
  private RingBC _bc;
  /**
   * Every ZooKeeper read, write, lock and watch in this class goes through this gate. initialize
   * creates it, and shutdown sets it to null.
   */
  private GeneralLockGate _zkGate;
  // Changed on the event thread by the job watches and on the master's thread by assignBacklog.
  private ConcurrentHashMap<String, JobNodeWatch> _jobsWatcher;
  /**
   * Keyed by the worker's child name under the worker node. joinRing creates the map, and both
   * loadMasterState and WorkerNodeWatch add to it, each skipping names that already have a
   * watcher.
   */
  private HashMap<String, WorkerSlotsWatch> _slotWatchers;

  private MasterNodeWatch _masterNodeWatcher;
  private WorkerNodeWatch _workerNodeWatcher;
  private RingNodeWatch _ringNodeWatch;

  /**
   * Set by RingNodeWatch once SYS_BOOTUP_DONE has been dispatched. Until then, recover deletes
   * backlogs whose job type is in _staleJobsTypes instead of recovering them.
   */
  private boolean _bootupDone = false;

  /**
   * These three flags are set by the nodeDeletedEvent of the ring, master and worker watchers and
   * are never cleared, so once set, every later isConnected call throws.
   */
  private boolean _masterNodeDeleted = false;
  private boolean _workerNodeDeleted = false;
  private boolean _ringNodeDeleted = false;

  /**
   * Job types whose leftover backlogs are removed during recovery before bootup. markForCleanup
   * replaces the whole list.
   */
  private List<String> _staleJobsTypes = new ArrayList<String>();

  /**
   * The paths must be filled in before initialize runs, because initialize creates nodes at those
   * paths.
   */
  public ZKMasterStateKeeper(String appName) throws Exception {
    super(appName);

    _t = new Tracer(_appName, _className);

    _ringNodePath = "/" + _ringId;
    _masterNodePath = "/" + _ringId + "/" + "master";
    _workerNodePath = "/" + _ringId + "/" + "worker";
    _mainBacklogPath = "/" + _ringId + "/" + "backlogs";
    _workersBacklogsPath = "/" + _ringId + "/" + "worker-backlogs";

    _t = new Tracer(_appName, _className);

    initialize();

  }

  @Override
  protected void initialize() throws Exception {
    String my_name = "initialize";

    // This gate is created before any node operation. The three persistent nodes below must exist
    // before the watchers in joinRing attach to them.
    _zkGate = new GeneralLockGate(_appName);

    _zkGate.createPersistentNode(_masterNodePath, true);
    _t.debug(my_name, "Node :" + _masterNodePath + " CREATED !!");

    _zkGate.createPersistentNode(_workerNodePath, true);
    _t.debug(my_name, "Node :" + _workerNodePath + " CREATED !!");

    _zkGate.createPersistentNode(_workersBacklogsPath, true);
    _t.debug(my_name, "Node :" + _workersBacklogsPath + " CREATED !!");

    _bc = new RingBC(_className, _appName);

  }

  /**
   * Runs once per instance, since _previousStateLoaded short-circuits later calls. It depends on
   * joinRing having created _slotWatchers and _jobsWatcher.
   */
  @Override
  public void loadMasterState() throws Exception {
    String my_name = "loadPreviousState";

    try {

      if (_previousStateLoaded) {
        return;
      }

      List<String> activeWorkers = getWorkers();

      for (String aw : activeWorkers) {

        // WorkerNodeWatch may already have created a slot watcher for this worker, so duplicates
        // are skipped.
        if (!_slotWatchers.containsKey(aw)) {

          WorkerSlotsWatch watch = new WorkerSlotsWatch(_zkGate, aw, _appName);
          _slotWatchers.put(aw, watch);
          _t.debug(my_name, "Watcher created for the node : " + aw);

        }
      }

      // print all active workers
      _t.debug(my_name, "------------------------------------------------");
      _t.debug(my_name, "              ACTIVE WORKERS                    ");
      _t.debug(my_name, "------------------------------------------------");
      for (String w : activeWorkers) {
        _t.debug(my_name, w);
      }
      _t.debug(my_name, "------------------------------------------------\n");

      // Every worker with an entry under worker-backlogs, whether or not it is live.
      List<String> workerBacklogInstances = getWorkerBacklogNodes();

      // get all inactive workers
      List<String> inactiveWorkers = TenxUtilities.minusOfLists(workerBacklogInstances, activeWorkers);

      // print all the inactive workers
      _t.debug(my_name, "------------------------------------------------");
      _t.debug(my_name, "              INACTIVE WORKERS                  ");
      _t.debug(my_name, "------------------------------------------------");
      for (String w : inactiveWorkers) {
        _t.debug(my_name, w);
      }
      _t.debug(my_name, "------------------------------------------------\n");

      for (String worker : activeWorkers) {
        // A live worker keeps its backlogs, and the watchers only report abandon markers on them.
        watchAllBacklogItems(worker);
      }

      for (String worker : inactiveWorkers) {
        // If recovery fails for any worker, the exception leaves _previousStateLoaded false, so a
        // later call runs the whole load again.
        recoverBacklogs(worker);
      }

      // TODO : think of worker nodes as well for dead process

      _previousStateLoaded = true;

      _t.debug(my_name, "Reloaded the previous Master State !!");

    } catch (Exception e) {
      _t.error(my_name, e);
      throw e;
    }
  }

  /**
   * Rebuilds the context from the path, reads the item under the node's lock, then either deletes
   * it as a stale job or acts on its state child.
   */
  private void recover(String backlogPath) throws Exception {
    String my_name = "recover";

    try {

      RingContext rc = getContext(backlogPath);
      RingEvent state = getState(backlogPath);

      // The unlock sits in a finally block so that a failed read does not leave the backlog
      // locked.
      UUID key = _zkGate.lock(backlogPath);

      String backlogData;
      try {
        backlogData = _zkGate.read(backlogPath, key);
      } finally {
        _zkGate.unlock(key);
      }

      IBacklogItem item = new BacklogItem(backlogData, _appName);
      rc.setBacklogItem(item);

      // Stale-job cleanup applies only before bootup has been seen. After that, every backlog
      // follows the recovery branch.
      if (!_bootupDone && _staleJobsTypes.contains(rc.getBacklogItem().getJobType())) {

        deleteBacklog(rc);

        _t.debug(my_name, "CLEANING STALE JOBS.....");

        _t.debug(my_name, "Backlog : " + rc.getBacklogItemId() + " removed !!");

        _t.debug(my_name, "COMPLETD................");

        _bc.backlogRemoved(rc.getBacklogItemId(), _instanceId);

      } else {

        _t.debug(my_name, "Backlog : " + backlogPath + "\nSTATE : " + state);

        // Without an abandon marker the backlog is still live work. It is read again through the
        // rebuilt worker path and moved back to the main backlog.
        if (state == null) {

          String data = readBacklog(rc);

          IBacklogItem b = new BacklogItem(data, _appName);
          rc.setBacklogItem(b);

          unassignBacklog(rc);

        } else if (state.equals(RingEvent.BACKLOG_ABANDON)) {

          // do as per the event
          // TODO : this code needs to be infected with the InfectPrint(rem
          // progress messages)

          executeCallback(state, rc);

        }

        _t.debug(my_name, "Backlog : " + backlogPath + " RECOVERED !");

      }
    } catch (Exception e) {
      _t.warn(my_name, e);
      throw e;
    }
  }

  @Override
  public void bootupCompleted() throws Exception {

    String my_name = "bootupCompleted";

    try {

      // The ephemeral child goes away with this session. RingNodeWatch reacts to its appearance by
      // sending SYS_BOOTUP_DONE and then setting _bootupDone.
      String bootupNode = _ringNodePath + "/" + RingEvent.SYS_BOOTUP_DONE.toString();

      _zkGate.createEphemeralNode(bootupNode, null);
      _t.debug(my_name, "Bootup node created  !");

    } catch (Exception e) {
      _t.error(my_name, e);
      throw e;
    }

  }

  @Override
  public void markForCleanup(List<String> jobTypes) {
    Snippets.ThrowIfNull(jobTypes, "jobTypes cannot be null or empty!");
    // Takes effect only for recoveries that run before bootup is done. It rejects null, but an
    // empty list simply disables cleanup.
    _staleJobsTypes = jobTypes;
  }

  @Override
  public void registerWorkerSlotChangeCallbacks(IWorkerSlotWatcher watcher) {
    Snippets.ThrowIfNull(watcher, "watcher cannot be null or empty !");
    _workerSlotWatcher = watcher;
    // WorkerSlotsWatch raises WORKER_SLOT_FREED_UP when a worker's busy-slot count drops, and that
    // event is routed to this watcher.
    this.addCallBack(RingEvent.WORKER_SLOT_FREED_UP, _workerSlotWatcher::onSlotFreedup, true);
  }

  /**
   * Synchronized, so recoveries of different workers do not interleave.
   */
  @Override
  public synchronized void recoverBacklogs(String worker) throws Exception {
    String my_name = "recoverBacklogs";

    try {
      _t.debug(my_name, "Recovering the backlogs assigned to the worker : " + worker);

      List<String> backlogPaths = getAllBacklogsPaths(worker);

      int attempts = 0;

      // Each pass retries only the paths that failed before. The loop ends early once the list is
      // empty.
      while (backlogPaths.size() > 0 && attempts < BACKLOG_RECOVER_ATTEMPTS) {

        Thread.sleep(attempts * 500);

        Iterator<String> itr = backlogPaths.iterator();

        while (itr.hasNext()) {
          String bp = itr.next();
          _t.debug(my_name, "ATTEMPT : " + (attempts + 1) + "BACKLOG :" + bp);
          _t.debug(my_name, "Trying to recover backlog :" + bp);
          try {

            // TODO : find solution for this possible the exception gets generated because of parent has been deleted

            if (_zkGate.exists(bp)) {
              recover(bp);
            }

            // This line is reached only if recover did not throw. On failure the path stays in the
            // list for the next pass.
            itr.remove(); // recovered successfully

          } catch (Exception e) {
            _t.warn(my_name, "UNABLE TO RECOVER THE BACKLOG : " + bp);
            _t.error(my_name, e);
          }
        }

        attempts++;
      }

      // When paths are still left after five passes, the worker-backlogs entry is kept, so a later
      // call can find the same backlogs again.
      if (backlogPaths.size() != 0) {
        _t.error(my_name, "Failed to recover the following  backlogs :");
        for (String s : backlogPaths) {
          _t.error(my_name, s);
        }
        throw new IllegalStateException("Unable to recover the backlogs from the worker : " + worker);
      } else {

        // at this point, all the backlogs assigned to the worker are processed, so remove
        // the worker entry from the worker-backlog node

        String workerBacklogsPath = _workersBacklogsPath + "/" + worker;

        // Removing the entry marks the worker as fully drained. loadMasterState will no longer
        // list it as inactive.
        _zkGate.remove(workerBacklogsPath);

        _t.debug(my_name, worker + " entry removed from wroker-backlogs");

      }
    } catch (Exception e) {
      _t.error(my_name, e);
      throw e;
    }
  }

  /**
   * Only a BACKLOG_ABANDON child is recognised. Any other set of children, including none, yields
   * null.
   */
  private RingEvent getState(String backlogPath) throws Exception {

    String my_name = "getState";

    try {

      List<String> nodes = _zkGate.getChildren(backlogPath);

      _t.debug(my_name, "------------- Children --------- ");
      for (String n : nodes) {
        _t.debug(my_name, n);
      }
      _t.debug(my_name, "-------------------------------- ");

      if (nodes.contains(RingEvent.BACKLOG_ABANDON.toString())) {
        _t.debug(my_name, "SELECTED EVENT : " + RingEvent.BACKLOG_ABANDON.toString());
        return RingEvent.BACKLOG_ABANDON;
      } else {
        return null;
      }
    } catch (Exception e) {
      _t.error(my_name, e);
      throw e;
    }
  }

  /**
   * The indices assume a qualified path shaped /<ring>/worker-backlogs/<worker>/<priority>/<id>.
   * For example, /r1/worker-backlogs/w1/p/b1 splits to ["", r1, worker-backlogs, w1, p, b1],
   * giving worker w1, priority p and id b1. The id keeps any sequence suffix of the node name.
   */
  private RingContext getContext(String backlogPath) {
    Snippets.ThrowIfNullOrEmptyString(backlogPath, "backlogPath cannot be null or empty !");

    RingContext rc = new RingContext();
    String[] splits = _zkGate.getQualifiedNodePath(backlogPath).split("/");
    rc.setMaster(_master);
    rc.setWorker(splits[3]);
    rc.setBacklogItemPriority(BacklogItemPriority.getEnumFromString(splits[4]));
    rc.setBacklogItemId(splits[5]);
    rc.setJobZooKeeperNodePath(backlogPath);
    return rc;
  }

  /**
   * Errors are logged and not rethrown. A failure stops watching this worker's remaining backlogs,
   * but loadMasterState carries on with the other workers.
   */
  private void watchAllBacklogItems(String worker) {

    String my_name = "watchAllJobs";
    try {

      _t.debug(my_name, "Setting watcher on all backlogs assigned to the worker : " + worker);

      List<String> backlogsPaths = getAllBacklogsPaths(worker);

      for (String bp : backlogsPaths) {

        RingContext rc = getContext(bp);

        JobNodeWatch w = new JobNodeWatch(rc);
        _jobsWatcher.put(bp, w);
      }
    } catch (Exception e) {
      _t.error(my_name, e);

    }
  }

  private List<String> getAllBacklogsPaths(String worker) throws Exception {
    String my_name = "getAllBacklogsPaths";

    try {

      List<String> backlogPaths = new ArrayList<String>();
      String workerBacklogsPath = _workersBacklogsPath + "/" + worker;

      // traverse on all the valid backlog priorities.
      List<String> priorities = BacklogItemPriority.toListOfStrings();

      for (String p : priorities) {

        String node = workerBacklogsPath + "/" + p;

        if (_zkGate.exists(node)) {

          List<String> children = _zkGate.getChildren(node);

          for (String c : children) {

            String childPath = node + "/" + c;
            // These are full paths, such as /r1/worker-backlogs/w1/p/b1, which getContext can
            // split back into a context.
            backlogPaths.add(childPath);

          }

        }

      }

      return backlogPaths;

    } catch (Exception e) {
      _t.error(my_name, "");
      throw e;
    }

  }

  /**
   * The names returned are the worker entries under worker-backlogs, used by loadMasterState to
   * find inactive workers.
   */
  private List<String> getWorkerBacklogNodes() throws Exception {
    String my_name = "getInactiveWorkers";

    try {

      List<String> workerBacklogInstances = _zkGate.getChildren(_workersBacklogsPath);

      return workerBacklogInstances;

    } catch (Exception e) {
      _t.error(my_name, e);
      throw e;
    }

  }

  /**
   * The order matters. The singleton check runs while this instance's own node does not exist yet,
   * the maps exist before any watcher can use them, and the watchers are armed before the master
   * node appears, so MasterNodeWatch sees this instance join.
   */
  @Override
  public void joinRing(String instanceId, String data) throws Exception {

    String my_name = "joinClusterAsMaster";

    try {

      Snippets.ThrowIfNullOrEmptyString(instanceId, "instanceId cannot be null or empty!");

      _instanceId = instanceId;

      doSingletonCheck();

      _jobsWatcher = new ConcurrentHashMap<String, JobNodeWatch>();
      _slotWatchers = new HashMap<String, WorkerSlotsWatch>();

      _ringNodeWatch = new RingNodeWatch();
      _masterNodeWatcher = new MasterNodeWatch();
      _workerNodeWatcher = new WorkerNodeWatch();

      _ringNodeWatch.watch();
      _masterNodeWatcher.watch();
      _workerNodeWatcher.watch();
      _t.debug(my_name, "Ring, Master and Worker node watchers are added!!");

      // create a master node for this client in the cluster

      String nodepath = _masterNodePath + "/" + _instanceId + "@";

      String node = _zkGate.createEphemeralSequentialNode(nodepath, data);
      _t.debug(my_name, "Node :" + node + " CREATED !!");

      _bc.masterJoined(_instanceId);

    } catch (Exception e) {

      _t.error(my_name, e);
      throw e;
    }

  }

  // to ensure no other ring-master process is running on the same machine
  private void doSingletonCheck() throws Exception {
    String my_name = "doSingletonCheck";

    try {

      // The id must have exactly three '_'-separated parts, and the first must be this machine's
      // IPv4 address. Master nodes start with the instance id, so a prefix match on the IP and its
      // '_' finds any master already registered from this machine, and none of an address that
      // only starts with this one.
      String[] splits = _instanceId.split("_");

      String machineIP = TenxUtilities.getIPv4Address();

      if (splits.length != 3 || !splits[0].equals(machineIP)) {
        throw new IllegalArgumentException(
            "'instaceId' is having wrong format .. please provide auto generated instace id ( use IMaster.getInstaceId())");
      }

      // These are the master nodes already registered. None of them is this instance's node,
      // because joinRing creates that node only after this check.
      List<String> masterNodes = _zkGate.getChildren(_masterNodePath);

      for (String n : masterNodes) {

        if (n.startsWith(machineIP + "_")) {
          throw new IllegalStateException("Ring-master process is already running on this machine ....");
        }
      }

    } catch (Exception e) {
      _t.error(my_name, "");
      throw e;
    }

  }

  /**
   * Builds /<ring>/worker-backlogs/<worker>/<priority>/<id> from the context. assignBacklog
   * creates that node as sequential, and the other methods address an existing node by it.
   */
  private String getSlaveBacklogPathForJob(RingContext context) {
    String worker = context.getWorker();
    BacklogItemPriority backlogpriority = context.getBacklogItemPriority();

    String backlogItemId = context.getBacklogItemId();

    String jobNodePath = _workersBacklogsPath + "/" + worker + "/" + backlogpriority.toString() + "/" + backlogItemId;

    return jobNodePath;
  }

  /**
   * Builds /<ring>/backlogs/<priority>/<normalized id>. unassignBacklog creates this node as
   * sequential, so the stored name gains a counter after the normalized id.
   */
  private String getMainBacklogPathForJob(RingContext jc) {
    BacklogItemPriority backlogPriority = jc.getBacklogItemPriority();

    String jobId = BacklogItem.getNormailzedBacklogId(jc.getBacklogItemId());

    String jobBacklogPath = _mainBacklogPath + "/" + backlogPriority.toString() + "/" + jobId;

    return jobBacklogPath;
  }

  @Override
  public synchronized void watchBacklog(IContext context) throws Exception {
    String my_name = "watchJob";

    try {

      // The node path is set on the context first because the JobNodeWatch constructor reads it
      // from there and processes the node at once.
      RingContext jc = (RingContext) context;

      String jobNodePath = getSlaveBacklogPathForJob(jc);
      jc.setJobZooKeeperNodePath(jobNodePath);

      _jobsWatcher.put(jobNodePath, new JobNodeWatch(jc));
      _t.debug(my_name, "Node :" + jobNodePath + "  WATCHER ADDED !!");

    } catch (Exception e) {
      _t.error(my_name, e);
      throw e;
    }
  }

  @Override
  public synchronized void assignBacklog(IContext context) throws Exception {
    String my_name = "assignJob";

    try {

      RingContext rc = (RingContext) context;

      IBacklogItem item = rc.getBacklogItem();

      String jobNodePath = getSlaveBacklogPathForJob(rc);

      String data = item.asText();

      // ZooKeeper appends a sequence number, so the path returned here differs from the one built
      // above. It is stored in the context before the watcher is built, since the watcher reads
      // the path from the context.
      jobNodePath = _zkGate.createPersistentSequentialNode(jobNodePath, data);
      _t.debug(my_name, "Node :" + jobNodePath + "  CREATED !!");

      // Update RingContext - additional information
      rc.setJobZooKeeperNodePath(jobNodePath);

      _jobsWatcher.put(jobNodePath, new JobNodeWatch(rc));
      _t.debug(my_name, "Node :" + jobNodePath + " WATCHER ADDED !!");
      // The coordinator is told only after the node and its watcher exist.
      _bc.backlogAssigned(item.getId(), rc.getWorker());

    } catch (Exception e) {
      _t.error(my_name, e);
      throw e;
    }

  }

  @Override
  public void unassignBacklog(IContext context) throws Exception {
    String my_name = "UnassignBacklog";
    UUID key = null;

    try {
      RingContext rc = (RingContext) context;

      String jobNodePath = getSlaveBacklogPathForJob(rc);
      // Held until the end so no one reads the worker copy while it is being moved. The existing
      // comment below notes when the lock disappears.
      key = _zkGate.lock(jobNodePath); // to make sure no one will read after unassigning the backlog

      // checking the backlog node is exists in the main-backlog path or not
      String backlogId = BacklogItem.getNormailzedBacklogId(rc.getBacklogItemId());
      String backlogParentNode = _mainBacklogPath + "/" + rc.getBacklogItemPriority().toString();

      boolean backlogAlreadyadded = false;

      List<String> backlogs = _zkGate.getChildren(backlogParentNode);

      // The match is by prefix because main-backlog nodes are sequential and carry a counter after
      // the normalized id.
      for (String b : backlogs) {
        if (b.startsWith(backlogId)) {
          backlogAlreadyadded = true;
          break;
        }
      }

      String data = rc.getBacklogItem().asText();

      // if not, then put the data back to the main-backlog
      String backlogPath = getMainBacklogPathForJob(rc);

      // The create and the deletes are queued on one transaction and sent together by commit, so
      // the re-queue and the removal of the worker copy go out as a single request.
      ZkTransaction t = _zkGate.getTransaction();

      if (!backlogAlreadyadded) {

        byte[] dataBytes = null;
        // A null payload creates an empty main-backlog node instead of failing in getBytes.
        if (data != null) {
          dataBytes = data.getBytes();
        }

        t.create(backlogPath, dataBytes, CreateMode.PERSISTENT_SEQUENTIAL);
      }

      // get the child node paths of the worker backlog and delete all child nodes first of all
      List<String> nodes = _zkGate.getTree(jobNodePath);
      // Reversing the tree puts child nodes ahead of their parents, because ZooKeeper refuses to
      // delete a node that still has children. A version of -1 deletes whatever version is
      // current.
      Collections.reverse(nodes);

      for (String n : nodes) {
        t.delete(n, -1);
      }

      // now delete the node created in worker path
      _zkGate.commit(t);

      _t.debug(my_name, "Backlog : " + backlogId + " is unassigned from the worker : " + rc.getWorker());

      // update the backlog coordinator
      if (!backlogAlreadyadded) {
        _bc.recoverBacklog(backlogId, data);
        _t.debug(my_name, "BC updated !");
      }

    } catch (Exception e) {
      _t.error(my_name, "");
      throw e;
    } finally {

      // The commit deletes the lock with the worker's copy; a failed move releases it here.
      if (key != null) {
        _zkGate.unlock(key);
      }
    }

  }

  @Override
  public void deleteBacklog(IContext context) throws Exception {
    String my_name = "deleteBacklog";
    UUID key = null;

    try {
      RingContext rc = (RingContext) context;

      String jobNodePath = getSlaveBacklogPathForJob(rc);

      // The lock is taken on the node about to be removed, so a concurrent read or unassign waits
      // until the node is gone.
      key = _zkGate.lock(jobNodePath);
      _zkGate.remove(jobNodePath);

    } catch (Exception e) {
      _t.error(my_name, "");
      throw e;
    } finally {

      // remove deletes the lock with the node; a failed remove releases it here.
      if (key != null) {
        _zkGate.unlock(key);
      }
    }

  }

  @Override
  public String readBacklog(IContext context) throws Exception {
    String my_name = "readBacklog";

    try {
      RingContext rc = (RingContext) context;

      _t.debug(my_name, rc.toString());

      String jobNodePath = getSlaveBacklogPathForJob(rc);

      // Reads happen under the node's lock so they cannot interleave with an unassign or delete
      // that holds it.
      UUID key = _zkGate.lock(jobNodePath);
      String jobData;
      try {
        jobData = _zkGate.read(jobNodePath, key);
      } finally {
        _zkGate.unlock(key);
      }

      return jobData;

    } catch (Exception e) {
      _t.error(my_name, "");
      throw e;
    }
  }

  /**
   * Once the gate is nulled, nothing on this keeper can reach ZooKeeper again, and a second call
   * would fail on the null gate.
   */
  @Override
  public synchronized void shutdown() throws Exception {

    String my_name = "shutdown";

    try {

      _t.debug(my_name, "SENT !!");

      // TODO : is there any way we markthe state to avoid re-entry
      _t.debug(my_name, "Closing ZOOKEEPR CONNECTION !!");
      _zkGate.close();
      _zkGate = null;
      _t.debug(my_name, "DONE !!");

    } catch (Exception e) {
      _t.error(my_name, e);
      throw e;
    }
  }

  @Override
  public synchronized List<String> getWorkers() throws Exception {
    String my_name = "getWorkers";

    try {

      // These are the live worker names exactly as their nodes are named under the worker path.
      return _zkGate.getChildren(_workerNodePath);

    } catch (Exception e) {
      _t.error(my_name, e);
      throw e;
    }

  }

  @Override
  public IContext getNewContext() {
    RingContext r = new RingContext();
    return r;
  }

  @Override
  public synchronized String getWorkerData(String worker) throws Exception {
    String my_name = "getWorkerData";

    String data;

    try {
      String node = _workerNodePath + "/" + worker;

      // The worker node under the worker path is read through readEphemeralNode, which returns its
      // data.
      data = _zkGate.readEphemeralNode(node);

    } catch (Exception e) {
      _t.error(my_name, e);
      throw e;
    }
    return data;
  }

  /**
   * Watches one worker backlog node for an abandon marker, and removes itself from _jobsWatcher
   * once the node is gone or it stops watching. The constructor processes the node at once, so a
   * marker that already exists is acted on immediately.
   */
  private class JobNodeWatch extends ZkNodeWatch {

    public JobNodeWatch(RingContext Context) throws Exception {
      super(_zkGate, Context.getJobZookeeperNodePath(), _appName);
      processEvent();
    }

    @Override
    protected synchronized void processEvent() throws Exception {

      String my_name = "processEvent";

      try {

        // The worker deleted its copy, so there is nothing left to watch.
        if (!_zookeeper.exists(_nodePath)) {
          // we are done
          // TODO : delete mark this object done or something
          forget();

        } else {

          List<String> nodes = _zookeeper.getChildren(_nodePath);

          _t.debug(my_name, "------------- Children --------- ");
          for (String n : nodes) {
            _t.debug(my_name, n);
          }
          _t.debug(my_name, "-------------------------------- ");

          if (nodes.contains(RingEvent.BACKLOG_ABANDON.toString())) {

            RingEvent event = RingEvent.BACKLOG_ABANDON;

            // rewatch decides whether this event keeps the watcher alive. If not, the watcher is
            // dropped from _jobsWatcher before the callback runs.
            if (rewatch(event)) {
              try {
                watch();
              } catch (KeeperException e) {
                _t.error(my_name, e);
                throw e;
              }
            } else {
              forget();
              _jobsWatcher.remove(_nodePath);
              _t.debug(my_name, "NODE : " + _nodePath + " WATCHER REMOVED !!");
              _t.debug(my_name, "Total job wathcer : " + _jobsWatcher.size());
            }

            // The callback gets a context freshly parsed from the node path, filled with the event
            // and the current master.
            RingContext rc = getContext(_nodePath);

            rc.setRingEvent(event);
            rc.setMaster(_master);

            executeCallback(event, rc);

          } else {

            watch(); // no event found, so watch

          }
        }
      } catch (KeeperException e) {

        // NONODE means the node vanished between the exists check and getChildren, which is
        // treated as completion. Other ZooKeeper errors are swallowed without logging.
        if (e.code().equals(KeeperException.Code.NONODE)) {
          _t.debug(my_name, _nodePath + " is deleted by worker...");
          forget();
        }

      } catch (Exception e) {
        // Other errors are logged and not rethrown, so the watch thread keeps running.
        _t.error(my_name, e);

      }
    }

    // A forgotten watch leaves _jobsWatcher too.
    @Override
    protected synchronized void forget() {
      // The entry is removed by node path, the same key used by assignBacklog, watchBacklog and
      // watchAllBacklogItems.
      super.forget();
      _jobsWatcher.remove(_nodePath);
    }

    // The worker deleted the job node when the backlog finished, so this watcher stops.
    @Override
    protected void nodeDeletedEvent() {
      forget();
    }

  }

  /**
   * Watches the ring node's children for system markers. The three flags turn repeated
   * notifications into one event per state change, such as one SYS_PAUSE when a pause starts and
   * one SYS_RESUME when it ends.
   */
  private class RingNodeWatch extends ZkNodeWatch {

    boolean _inPauseMode = false;
    boolean _inShutdownMode = false;
    boolean _bootedup = false;

    public RingNodeWatch() throws Exception {
      super(_zkGate, _ringNodePath, _appName);
      lookForMissedEvents();
    }

    private synchronized void sendEvent(RingEvent event) throws Exception {
      String my_name = "sendEvent";

      // Re-arming happens before the callback, so changes made while the callback runs still raise
      // a notification.
      if (rewatch(event)) {
        try {
          watch();
        } catch (KeeperException e) {
          _t.error(my_name, e);
          throw e;
        }
      } else {
        forget();
      }

      // set the ringcontext
      RingContext r = new RingContext();
      r.setRingEvent(event);

      if (!Snippets.IsStringNullOrEmpty(_master)) {
        r.setMaster(_master);
      }

      // call the event
      executeCallback(event, r);
    }

    @Override
    protected void processEvent() throws Exception {

      String my_name = "processEvent";

      try {

        // TODO : think of event with respect to the bootup done event & system shutdown event
        List<String> children = _zookeeper.getChildren(_nodePath);

        // The children are checked in a fixed order: bootup, shutdown, pause, then resume. At most
        // one event is sent per call.
        if (children.contains(RingEvent.SYS_BOOTUP_DONE.toString()) && !_bootedup) {
          _bootedup = true;
          sendEvent(RingEvent.SYS_BOOTUP_DONE);
          // Set after the callback returns, so handlers of SYS_BOOTUP_DONE still run with
          // stale-job cleanup active.
          _bootupDone = true;

        } else if (children.contains(RingEvent.SYS_SHUTDOWN.toString())) {

          if (!_inShutdownMode) {
            _inShutdownMode = true;

            sendEvent(RingEvent.SYS_SHUTDOWN);
          }

        } else if (children.contains(RingEvent.SYS_PAUSE.toString())) {

          if (!_inPauseMode) {
            _inPauseMode = true;
            sendEvent(RingEvent.SYS_PAUSE);
          }
        } else if (!children.contains(RingEvent.SYS_PAUSE.toString())) {
          if (_inPauseMode) {
            // non-pause event ..
            _inPauseMode = false;
            sendEvent(RingEvent.SYS_RESUME);
          }
        }

        setWatchIfNotWatching();

      } catch (Exception e) {
        _t.error(my_name, e);
        throw e;
      }
    }

    @Override
    protected void nodeDeletedEvent() {
      // Only a flag is set here. isConnected turns it into an exception.
      _ringNodeDeleted = true;
    }

  }

  /**
   * Elects the leader as the first master child under RingUtils.MASTER_SEQUENTIAL_NODE_COMPARATOR
   * and reports leadership changes. The constructor looks for events missed before the watch was
   * set.
   */
  private class MasterNodeWatch extends ZkNodeWatch {

    public MasterNodeWatch() throws Exception {
      super(_zkGate, _masterNodePath, _appName);
      lookForMissedEvents();
    }

    private synchronized void sendEvent(RingEvent event) throws Exception {
      String my_name = "sendEvent";

      if (rewatch(event)) {
        try {
          watch();
        } catch (KeeperException e) {
          _t.error(my_name, e);
          throw e;
        }
      } else {
        forget();
      }

      // set the ringcontext
      RingContext r = new RingContext();
      r.setRingEvent(event);
      r.setMaster(_master);

      // call the event
      executeCallback(event, r);

    }

    @Override
    protected synchronized void processEvent() throws Exception {

      String my_name = "processEvent";

      try {

        List<String> children = _zookeeper.getChildren(_nodePath);

        Collections.sort(children, RingUtils.MASTER_SEQUENTIAL_NODE_COMPARATOR);

        String master = null;

        if (children.size() > 0) {

          // The part before '@' is the instance id that joinRing wrote into the node name.
          String[] splits = children.get(0).split("@");
          master = splits[0];
        }

        RingEvent event = null;

        // The first leader seen by this process gets RING_LEADER_SELECTED only, with no preceding
        // LEADER_DOWN.
        if (_master == null && master != null) {

          // started for the first time
          _master = master;
          event = RingEvent.RING_LEADER_SELECTED;

          sendEvent(event);

        } else if (_master != null && !(_master.equals(master))) {

          // current master just died, and new master has taken it's charge
          event = RingEvent.RING_LEADER_DOWN;
          // LEADER_DOWN is sent while _master still holds the old leader, so its context names the
          // master that went away.
          sendEvent(event);

          _master = master;

          // Example: if a@1 leaves [a@1, b@2], LEADER_DOWN goes out with a, then SELECTED with b.
          // If no master is left, _master becomes null and the first branch fires when one
          // returns.
          if (_master != null) {
            event = RingEvent.RING_LEADER_SELECTED; // but we need the code to throw this event for the worker listener !!!!!!!

            sendEvent(event);
          }
        }

        setWatchIfNotWatching();

      } catch (Exception e) {

        _t.error(my_name, e);
        throw e;
      }
    }

    @Override
    protected void nodeDeletedEvent() {
      _masterNodeDeleted = true;
    }
  }

  /**
   * Diffs the worker node's children against the last snapshot to raise RING_WORKER_DOWN and
   * RING_WORKER_UP, and creates a slot watcher for each new worker.
   */
  private class WorkerNodeWatch extends ZkNodeWatch {

    /**
     * The snapshot of worker children from the previous call. It starts empty, so every worker
     * present on the first call counts as added.
     */
    private List<String> _workerIds = new ArrayList<String>();

    public WorkerNodeWatch() throws Exception {
      super(_zkGate, _workerNodePath, _appName);
      lookForMissedEvents();
    }

    private synchronized void sendEvent(String slave, RingEvent event) throws Exception {
      String my_name = "sendEvent";

      // Unlike the other watchers, this one does not call forget when rewatch returns false.
      if (rewatch(event)) {

        try {
          watch();
        } catch (KeeperException e) {
          _t.error(my_name, e);
          throw e;
        }
      }

      // set the ringcontext
      RingContext r = new RingContext();
      r.setRingEvent(event);

      if (!Snippets.IsStringNullOrEmpty(_master)) {
        r.setMaster(_master);
      }

      if (!Snippets.IsStringNullOrEmpty(slave)) {

        r.setWorker(slave);
      }

      // call the event
      executeCallback(event, r);

    }

    @Override
    protected synchronized void processEvent() throws Exception {

      String my_name = "processEvent";

      try {

        List<String> slaves = _zookeeper.getChildren(_workerNodePath);

        RingEvent event = null;

        // Example: a snapshot [w1@x, w2@y] and current [w2@y, w3@z] give DOWN for w1 and UP for
        // w3. The events carry the name before '@'.
        List<String> removedSlaves = TenxUtilities.minusOfLists(_workerIds, slaves);

        for (String slave : removedSlaves) {

          event = RingEvent.RING_WORKER_DOWN;

          String[] splits = slave.split("@");

          sendEvent(splits[0], event);
        }

        event = null;

        List<String> addedWorkers = TenxUtilities.minusOfLists(slaves, _workerIds);

        for (String worker : addedWorkers) {

          event = RingEvent.RING_WORKER_UP;

          String[] splits = worker.split("@");

          sendEvent(splits[0], event);

          // The slot watcher is keyed by the full child name, which is the same form
          // loadMasterState uses.
          if (!_slotWatchers.containsKey(worker)) {
            WorkerSlotsWatch w = new WorkerSlotsWatch(_zkGate, worker, _appName);
            _slotWatchers.put(worker, w);
          }
        }

        // The snapshot is replaced only after all events were sent. If a callback throws, the next
        // call diffs against the old snapshot again.
        _workerIds = slaves;

        // TODO : we however have concerned whether this code is even required and ever executed !!
        event = null;

        if (slaves.contains(RingEvent.SYS_SHUTDOWN.toString())) {

          event = RingEvent.SYS_SHUTDOWN;
          sendEvent(null, event);
        }

        setWatchIfNotWatching();

      } catch (Exception e) {

        _t.error(my_name, e);
        throw e;
      }
    }

    @Override
    protected void nodeDeletedEvent() {
      _workerNodeDeleted = true;
    }
  }

  /**
   * Tracks the busy-slot count stored as decimal text in /<ring>/worker-backlogs/<worker>, and
   * fires WORKER_SLOT_FREED_UP when it drops. The constructor reads the count at once.
   */
  private class WorkerSlotsWatch extends ZkNodeWatch {

    /**
     * The count seen last. It starts at 0, so the first read never fires a callback.
     */
    int _runningSlots = 0;
    String _wroker;

    public WorkerSlotsWatch(GeneralLockGate zkGate, String worker, String appName) throws Exception {
      super(zkGate, appName);
      Snippets.ThrowIfNullOrEmptyString(worker, "worker cannot ne null or empty !");

      _nodePath = "/" + _ringId + "/" + "worker-backlogs" + "/" + worker;

      _wroker = worker;
      processEvent();
    }

    @Override
    public synchronized void watch() throws Exception {

      // Registers at most one watch on the worker's entry while _watching is true.
      if (!_watching) {
        try {
          _zookeeper.watchNode(_nodePath, this);
          _watching = true;
        } catch (KeeperException e) {
          throw e;
        }
      }

    }

    @Override
    protected synchronized void processEvent() throws Exception {
      String my_name = "processEvent";

      UUID key = null;

      try {

        key = _zookeeper.lock(_nodePath);// TODO : is using of lock is required here ???

        String data = _zookeeper.read(_nodePath, key);
        // Released before the callback: hasFreeSlot holds the balancer's lock while blockSlot
        // waits for this one, and onSlotFreedup waits for the balancer's lock.
        _zookeeper.unlock(key);
        key = null;

        // Empty data counts as 0. Text that is not a number makes parseInt throw, and the error is
        // logged and rethrown.
        int count = Snippets.IsStringNullOrEmpty(data) ? 0 : Integer.parseInt(data);

        _t.debug(my_name, "Slots: " + count);

        if (count != _runningSlots) {

          // Only a decrease fires, and only once however many slots were freed: 3 to 1 gives a
          // single callback. An increase, such as one made by blockSlot, just updates the count.
          if (count < _runningSlots) {

            IContext c = new RingContext();
            c.setWorker(_wroker);
            executeCallback(RingEvent.WORKER_SLOT_FREED_UP, c);
            _t.debug(my_name, RingEvent.WORKER_SLOT_FREED_UP.toString() + " EVENT called !!!");
          }

          _runningSlots = count;

        }

        watch();

      } catch (Exception e) {
        _t.error(my_name, e);
        throw e;
      } finally {

        if (key != null) {
          _zookeeper.unlock(key);
          key = null;
        }

      }
    }

    /**
     * Deleting the worker's entry raises no flag and no callback here.
     */
    @Override
    protected void nodeDeletedEvent() {
    }

  }

  /**
   * A deleted ring, master or worker node is reported by throwing, not by returning false. Only
   * then is the gate's own connection state consulted.
   */
  @Override
  public boolean isConnected() {

    if (_ringNodeDeleted) {
      throw new IllegalStateException("RING NODE DELETED IN ZOOKEEPER !!!");
    }

    if (_masterNodeDeleted) {
      throw new IllegalStateException("MASTER NODE DELETED IN ZOOKEEPER !!!");
    }

    if (_workerNodeDeleted) {
      throw new IllegalStateException("WORKER NODE DELETED IN ZOOKEEPER !!!");
    }

    return _zkGate.isConnected();
  }

  /**
   * Read, increment and write happen under the node's lock so concurrent callers cannot lose an
   * increment. For example, stored "2" becomes "3" and 3 is returned, while empty data gives 1.
   */
  @Override
  public int blockSlot(String worker) throws Exception {

    String my_name = "blockSlot";
    UUID key = null;

    try {

      Snippets.ThrowIfNullOrEmptyString(worker, "worker cannot be null or empty !!");

      // read the node from the worker-node
      String node = "/" + _ringId + "/" + "worker-backlogs" + "/" + worker;

      // This is the node WorkerSlotsWatch reads. The write wakes that watcher, which records the
      // increase without a callback.
      key = _zkGate.lock(node);

      String data = _zkGate.read(node, key);
      int slots = Snippets.IsStringNullOrEmpty(data) ? 0 : Integer.parseInt(data);

      slots++;

      _zkGate.write(node, String.valueOf(slots), key);

      // the lock is released in the finally block

      return slots;

    } catch (Exception e) {
      _t.error(my_name, e);
      throw e;
    } finally {

      if (key != null) {
        _zkGate.unlock(key);
      }
    }
  }

  @Override
  public int getWorkerBusySlots(String worker) throws Exception {

    String my_name = "getWorkerBusySlots";
    UUID key = null;

    try {
      // read the node from the worker-node
      String node = "/" + _ringId + "/" + "worker-backlogs" + "/" + worker;

      // The lock makes the read wait for any blockSlot update in progress.
      key = _zkGate.lock(node);

      String data = _zkGate.read(node, key);
      int slots = Snippets.IsStringNullOrEmpty(data) ? 0 : Integer.parseInt(data);

      return slots;

    } catch (Exception e) {
      _t.error(my_name, e);
      throw e;
    } finally {

      if (key != null) {
        _zkGate.unlock(key);
      }

    }

  }

  /**
   * Finds this instance's master node by prefix, since ZooKeeper appended a sequence number after
   * the instance id. It returns the first match, or "" when there is none.
   */
  private String getInstanceNodeName() throws Exception {
    String my_name = "getInstanceNodeName";
    try {

      List<String> nodes = _zkGate.getChildren(_masterNodePath);

      String node = "";

      for (String n : nodes) {
        if (n.startsWith(_instanceId)) {
          node = n;
          break;
        }
      }

      return node;

    } catch (Exception e) {
      _t.error(my_name, e);
      throw e;
    }
  }

  /**
   * Only SYS_PAUSE, SYS_SHUTDOWN and SYS_RESUME are answered. Any other event and any failure are
   * logged, not thrown.
   */
  @Override
  public void eventResponse(RingEvent event, IContext context) {

    String my_name = "eventResponse";

    try {

      switch (event) {

      case SYS_PAUSE:
        respondToRingPauseEvent(context);
        break;
      case SYS_SHUTDOWN:
        respondToRingShutdownEvent(context);
        break;
      case SYS_RESUME:
        respondToRingResumeEvent(context);
        break;
      default:
        throw new IllegalArgumentException("Unsupported event type !");
      }
    } catch (Exception e) {
      _t.error(my_name, e);
    }
  }

  private void respondToRingResumeEvent(IContext context) throws Exception {

    String my_name = "respondToRingResumeEvent";
    try {

      String instanceNode = getInstanceNodeName();

      // The acknowledgment is an ephemeral node /<ring>/<event>/<instance node>/<event>, so it
      // vanishes if this master's session ends.
      String nodePath =
          "/" + _ringId + "/" + RingEvent.SYS_RESUME.toString() + "/" + instanceNode + "/" + RingEvent.SYS_RESUME.toString();

      _zkGate.createEphemeralNode(nodePath, null);

    } catch (Exception e) {
      _t.error(my_name, e);
      throw e;
    }

  }

  private void respondToRingShutdownEvent(IContext context) throws Exception {

    String my_name = "respondToRingShutdownEvent";

    try {

      String instanceNode = getInstanceNodeName();

      // Same layout as the resume acknowledgment, under the SYS_SHUTDOWN name.
      String nodePath =
          "/" + _ringId + "/" + RingEvent.SYS_SHUTDOWN.toString() + "/" + instanceNode + "/" + RingEvent.SYS_SHUTDOWN.toString();

      _zkGate.createEphemeralNode(nodePath, null);

    } catch (Exception e) {
      _t.error(my_name, e);
      throw e;
    }
  }

  private void respondToRingPauseEvent(IContext context) throws Exception {

    String my_name = "respondToRingPauseEvent";

    try {

      String instanceNode = getInstanceNodeName();

      // Same layout again, under the SYS_PAUSE name. When this instance has no master node,
      // instanceNode is "" and the path has an empty segment.
      String nodePath =
          "/" + _ringId + "/" + RingEvent.SYS_PAUSE.toString() + "/" + instanceNode + "/" + RingEvent.SYS_PAUSE.toString();

      _zkGate.createEphemeralNode(nodePath, null);

    } catch (Exception e) {
      _t.error(my_name, e);
      throw e;
    }

  }

}
