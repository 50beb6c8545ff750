/*
 * Shared base for readers that pull items from a prioritized backlog: subclasses set the backlog
 * path and the PriortizedBacklog gate in their constructors, and the gate must be set before any
 * reader method is called. next binds a node, reads its JSON and wraps it in a BacklogItem; the
 * other reader methods pass the item id straight through to the gate. Each of them logs a failure
 * through the tracer and rethrows it unchanged.
 */
package tenx.common.ring.core.backlogreader;

import java.lang.reflect.InvocationTargetException;

import tenx.common.ring.common.BacklogItem;
import tenx.common.ring.common.IBacklogItem;
import tenx.common.ring.core.PriortizedBacklog;
import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;

public abstract class ZkBacklogReader implements IBacklogReader {

    //Constants
    private static final String className = "ZkBacklogRedaer";

    //Path to backlog nodes
    protected String _backlogsPath;

    //PriortizedBacklog gate to read and write
    //from backlog nodes under the path

    protected PriortizedBacklog _backlogGate;

    //Name of the application
    private final String _appName;

    //Logger object
    private Tracer _t;

    /**
     * Constructor
     * @param appName : name of the application
     * @throws Exception 
     */
    public ZkBacklogReader(String appName) throws Exception {
        // Checked first, so a blank name fails before any tracer is built.
        Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
        _appName = appName;

        //Initializing _t object
        _t = new Tracer(_appName, className);
    }

    @Override
    public IBacklogItem next() throws ClassNotFoundException, InstantiationException, 
    IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException
    , Exception {

        final String my_name = "next" ;

        try {
            // A null or empty bound path means no item is available; next then returns null rather
            // than throwing, so callers must check for null.
            String boundNodePath = _backlogGate.bind();

            //If there are no backlog items, return null.
            if(Snippets.IsStringNullOrEmpty(boundNodePath)) {
                return null;
            }

            String backlogItemJson = _backlogGate.read(boundNodePath);

            // The JSON read from the bound node is parsed into a BacklogItem tagged with the app
            // name.
            IBacklogItem bi = new BacklogItem(backlogItemJson, _appName);
            return bi;

        } catch (Exception e) {
            _t.error(my_name, e);
            throw e;
        }

    }

    /**
     * Hands the id to the gate's unbind, the counterpart of the bind done in next.
     */
    @Override
    public synchronized void unread(String backlogId) throws Exception {
        final String my_name = "unread";
        try {

            _backlogGate.unbind(backlogId);

        } catch (Exception e) {
            _t.error(my_name, e);
            throw e;
        }
    }

    @Override
    public synchronized void close() throws InterruptedException {
        final String my_name = "close";
        try {
            _backlogGate.close();
        } catch (Exception e) {
            _t.error(my_name, e);
            throw e;
        }
    }

    @Override
    public synchronized void delete(String backlogId) throws Exception {
        final String my_name = "delete";
        try {
            _backlogGate.delete(backlogId);
        } catch (Exception e) {
            _t.error(my_name, e);
            throw e;
        }
    }

    @Override
    public void abandon(String backlogId) throws Exception {
        final String my_name = "abandon";
        try {
            _backlogGate.abandon(backlogId);
        } catch (Exception e) {
            _t.error(my_name, e);
            throw e;
        }

    }

    /**
     * num goes to the gate as is; this class neither checks nor bounds it.
     */
    @Override
    public void delay(String backlogId, int num) throws Exception {
        final String my_name = "delay";
        try {
            _backlogGate.delay(backlogId, num);
        } catch (Exception e) {
            _t.error(my_name, e);
            throw e;
        }
    }
}
