/*
 * Contract for a synchronizer: getters and setters for the coalescer's minimum delay, maximum
 * delay and queue size, plus a coalescer flush, removal and logging.
 */
package com.mathworks.peermodel;

public interface PeerSynchronizer {

	void setCoalescerMinDelay(int newMinDelay);
	
	int getCoalescerMinDelay(); 
	
	void setCoalescerMaxDelay(int newMaxDelay);
	
	int getCoalescerMaxDelay();

	void setCoalescerMaxQueueSize(int newMaxQueueSize);
	
	int getCoalescerMaxQueueSize(); 
	
	void flushCoalescer();
	
	void remove();
	
	void log(String... args);

    void log(Object... args);
}
