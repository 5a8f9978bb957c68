package unnamed;

import com.flurry.agent.Agent;

/**
 * Runs step() every 100 ms until the task reports ready, then ends.
 */
public class TaskThread extends Thread {
	private Resettable task;
	private int sleepMillis = 100;
	
	public void startTask(Resettable r){
		task = r;
		start();
	}

	public void run() {
	    try{
		// Task must be set through startTask first, or run fails with a null task.
		while (!task.isReady()) {
			task.step();
			try {
				sleep(sleepMillis);
			} catch (InterruptedException e) {
				this.yield();
			}
		}
	   }catch(Throwable t){Agent.doLogException(t, 942L);}
	}
	

}
