/*
 * Keeps a global map from command keys to commands and runs requested keys in order. A new
 * background thread looks up each key, waiting up to five seconds for it to be registered, then
 * queues the command on the JavaFX application thread.
 */
package belsatec.imodule;

import java.util.AbstractMap;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;

import ralradex.tools.RxLogWriter;

public class RxCommandExecutor {
	
	private static final AbstractMap<IRxCommandKey, IRxCommand> m_commands = new ConcurrentHashMap<>(); 
	
	public static void register(IRxCommandKey key, IRxCommand command) {
		if(key == null || command == null) {
			throw new IllegalArgumentException();
		}
		
		// Each key can be registered once, and nothing here removes a key, so a second
		// registration always throws.
		if(m_commands.containsKey(key)) {
			throw new IllegalStateException("Command already registered for key " + key);
		}
		
		m_commands.put(key, command);
		return;
	}
	
    public static synchronized void execute(IRxCommandKey... commandKeys) {
    	if(commandKeys == null) {
    		return;
    	}
    	
    	//Call the commands sequentially on a background thread.
    	Thread executer = new Thread(() -> {
    		for(int i = 0; i < commandKeys.length; i ++) {
    			IRxCommand command = getCommand(commandKeys[i], 5000); 
    			if(command == null) {
    				RxLogWriter.LOG.debug("RxCommandExecutor.execute: no command registed for key " + commandKeys[i]);
    				// A missing key stops the rest of the batch: with keys A, B and C, where B is
    				// still unregistered after five seconds, A runs but C never does.
    				return;
    			}
    			// runLater only queues, so commands keep their order but the loop does not wait
    			// for one to finish.
    			Platform.runLater(() -> command.execute());
    		}
    	});
    	
    	executer.start();
    }
    
    /**
     * Waits, if needed, until a command is registered for the given key.
     * @param key
     * @param millisToWaitForRegistering - how many ms to wait max.
     * @return
     */
    private static IRxCommand getCommand(IRxCommandKey key, long millisToWaitForRegistering) {
    	long sleepingTime = 200;
    	
    	IRxCommand command = m_commands.get(key);
    	long waitedSoFar = 0;
    	// Polls every 200 ms, so the 5000 ms limit allows at most 25 retries after the first
    	// lookup.
    	while((command == null) && (waitedSoFar < millisToWaitForRegistering)) {
    		try {
				Thread.sleep(sleepingTime);
			} catch (InterruptedException e) {
				// Ignore. Return null
				return command;
			}
    		waitedSoFar += sleepingTime;
    		RxLogWriter.LOG.debug("Waiting for registering command " + key);
    		command = m_commands.get(key);
    	}
    	
    	return command;
    }
}
