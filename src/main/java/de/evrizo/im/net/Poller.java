/*
 * Runs a singleton keep-alive poller whose rate follows the most active transport.
 * setTransportState records a state per transport (NONE, SLOW or FAST) and then recalculates the
 * overall maximum. When that maximum changes, the keep-alive timer is restarted at 75 s for FAST
 * or 100 s for SLOW, or stopped for NONE. Setting a transport to FAST also schedules a task on a
 * second timer that sets it back to SLOW after 50 s unless a newer state arrives first.
 */
package de.evrizo.im.net;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.MessageManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class Poller {

    public static final int FAST_POOL_PERIOD = 75000;// 75sec;

    public static final int DEFAULT_PASSIVE_POLLING = 100000;// 100

    // sec;

    public static final int FAST_TO_SLOW_DELAY = 50000;// 50 sec

    public static final int TRANSPORT_NONE_STATE = 1;

    public static final int TRANSPORT_SLOW_STATE = 2;

    public static final int TRANSPORT_FAST_STATE = 3;

    // keep-alive polling timer
    private Timer timer = null;

    // this timer will run FastToSlowTask as soon as transport was switched
    // to FastPolling state
    private Timer timer2 = null;

    // key is set to transport ID
    private Hashtable<String, TimerTask> fastToSlowTimeouts = new Hashtable<String, TimerTask>();

    private Hashtable<String, Integer> trStates = new Hashtable<String, Integer>();

    private int currentState = 1;

    public static Poller getInstance() {
	if (instance == null) {
	    instance = new Poller();
	}
	return instance;
    }

    private void start(int pollerState) {
	// stop old timer.
	if (timer != null) {
	    // The old timer is cancelled before a new one is made, so only one keep-alive timer ever
	    // runs.
	    timer.cancel();
	    timer = null;
	}

	// make sure that interval is correctly set
	currentState = pollerState;

	// Only FAST selects 75000 ms; any other state polls every 100000 ms.
	int pollInterval = pollerState == TRANSPORT_FAST_STATE ? FAST_POOL_PERIOD : DEFAULT_PASSIVE_POLLING;
	timer = new Timer("poller-timer1");
	// poll every pollInterval sec
	timer.schedule(new PollerTask(), pollInterval, pollInterval);
    }

    public final void stop() {
	if (timer != null) {
	    // stop does nothing unless the keep-alive timer exists. It cancels every pending downgrade
	    // and clears all states, so the next setTransportState starts from NONE.
	    Enumeration<TimerTask> elements = fastToSlowTimeouts.elements();
	    TimerTask tt;

	    while (elements.hasMoreElements()) {
		tt = (TimerTask) elements.nextElement();
		if (tt instanceof FastToSlowTask) {
		    ((FastToSlowTask) tt).abort();
		}
		tt.cancel();
	    }
	    fastToSlowTimeouts.clear();

	    // make sure that currentState has default value
	    currentState = TRANSPORT_NONE_STATE;

	    // make sure that we will recalculate total state correctly
	    trStates.clear();

	    if (timer != null) {
		timer.cancel();
	    }
	    timer = null;
	}
    }

    // states defined above
    public synchronized void setTransportState(char transport, int state) {
	// Appending an empty string turns the char into a one-character key for both tables.
	String trKey = transport + "";
	// delete submitted FastToSlowTask if exists
	FastToSlowTask task = (FastToSlowTask) fastToSlowTimeouts.remove(trKey);
	// Dropping the pending downgrade first means any new state, including another FAST, restarts
	// the 50 s countdown. abort also makes a run that has not yet checked its flag skip the
	// change.
	if (task != null) {
	    task.abort();
	    task.cancel();
	}

	if (state == TRANSPORT_FAST_STATE) {
	    // schedule FastToSlowTask for this transport
	    TimerTask nt = new FastToSlowTask(transport);
	    fastToSlowTimeouts.put(trKey, nt);
	    // A freshly built task still has canceled false here, so it is always scheduled.
	    if (!(((FastToSlowTask) nt).canceled)) {
		timer2.schedule(nt, FAST_TO_SLOW_DELAY);
	    }
	}

	// The state is recorded before recalculating, so the maximum includes this transport's new
	// value.
	trStates.put(trKey, new Integer(state));
	recalculateTotalPoolerState();
    }

    // make sure that poller is running with max frequency
    private void recalculateTotalPoolerState() {
	int maxState;
	// The scan starts at NONE, so an empty table yields NONE; e.g. states {a:2, b:3} give 3.
	int nextState = 1;
	Enumeration<Integer> elements = trStates.elements();
	Integer valueInt;
	while (elements.hasMoreElements()) {
	    valueInt = elements.nextElement();
	    if ((maxState = valueInt.intValue()) > nextState) {
		nextState = maxState;
	    }
	}

	// before restarting timer
	if (currentState == nextState) {
	    // An unchanged maximum leaves the running timer alone, so its schedule is not reset on
	    // every update.
	    return;
	}

	switch (nextState) {
	case TRANSPORT_NONE_STATE: {
	    Logger.d("Stop POOLING");
	    stop();
	    break;
	}
	case TRANSPORT_SLOW_STATE: {
	    Logger.d("Start PASSIVE polling");
	    start(TRANSPORT_SLOW_STATE);
	    break;
	}
	case TRANSPORT_FAST_STATE: {
	    Logger.d("Start ACTIVE polling");
	    start(TRANSPORT_FAST_STATE);
	    if (MessageManager.getInBackgroundState()) {
		IMplusApp.onAppToBackground();
	    }
	    break;
	}
	}
    }

    private static Poller instance = null;

    private Poller() {
	// stop cancels only timer and never this one, so downgrades can still be scheduled after a
	// stop.
	timer2 = new Timer("poller-timer2");
	currentState = TRANSPORT_NONE_STATE;
    }

    private class PollerTask extends TimerTask {
	@Override
	public void run() {
	    // Each tick sends a keep-alive through the app's current transport.
	    IMplusApp.getTransport().sendKeepAlive();
	}
    }

    private class FastToSlowTask extends TimerTask {
	private char trID;

	private boolean canceled = false;

	public FastToSlowTask(char transport) {
	    trID = transport;
	}

	@Override
	public void run() {
	    if (!canceled) {
		try {
		    // This runs on the second timer's thread, and the synchronized setTransportState
		    // removes this task from the table and records SLOW for the transport.
		    setTransportState(trID, TRANSPORT_SLOW_STATE);
		} catch (Throwable ex) {
		    Logger.e("Unexpected error ", ex);
		}
	    }
	}

	public void abort() {
	    canceled = true;
	}
    }
}
