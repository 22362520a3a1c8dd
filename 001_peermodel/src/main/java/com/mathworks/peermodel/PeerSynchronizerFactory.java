/*
 * Creates the synchronizer for a namespace from the class registered through setSynchronizer, by
 * reflecting on a constructor that takes the namespace, syncable manager, message service and
 * client flag. If no class is registered, a synchronizer that does nothing is returned instead.
 * Both methods share the class lock, so registration and creation do not interleave.
 */
package com.mathworks.peermodel;

import com.mathworks.messageservice.MessageService;
import com.mathworks.messageservice.MessageServiceFactory;

import java.lang.reflect.Constructor;
import java.util.logging.Logger;

class PeerSynchronizerFactory {
	
	static Logger logger = Logger.getLogger(PeerSynchronizerFactory.class.getSimpleName());
	private static volatile Class<? extends PeerSynchronizer> synchronizerClass = null;

	static synchronized void setSynchronizer(Class<? extends PeerSynchronizer> newSync) {
		synchronizerClass = newSync;
	}
	
	static synchronized PeerSynchronizer getSynchronizer(String namespace, PeerModelManager manager, boolean isClient) {
		MessageService messageService = MessageServiceFactory.getMessageService();
		PeerSynchronizer sync = null;
		try {
			if (synchronizerClass == null) {
				return new PeerSynchronizerNoImpl();
			}
			// The registered class must declare a public constructor with exactly these four
			// parameter types, or getConstructor throws.
			Constructor<? extends PeerSynchronizer> constructor = synchronizerClass.getConstructor(String.class,
							PeerModelManagerSyncable.class, MessageService.class, boolean.class);
			sync = constructor.newInstance(namespace, manager, messageService, isClient);
		} catch (Exception e) {
			// Any reflection or constructor failure is logged, and the method then returns null
			// rather than throwing.
			logger.warning("Could not create PeerSynchronizer");
		}
		return sync;
	}

	/**
	 * Every setter ignores its value, and every getter reports zero.
	 */
	static class PeerSynchronizerNoImpl implements PeerSynchronizer {
		
		public PeerSynchronizerNoImpl() {
		}
		
		@Override
		public void setCoalescerMinDelay(int newMinDelay) {
		}

		@Override
		public int getCoalescerMinDelay() {
			return 0;
		}

		@Override
		public void setCoalescerMaxDelay(int newMaxDelay) {
		}

		@Override
		public int getCoalescerMaxDelay() {
			return 0;
		}

		@Override
		public void setCoalescerMaxQueueSize(int newMaxQueueSize) {
		}

		@Override
		public int getCoalescerMaxQueueSize() {
			return 0;
		}

		@Override
		public void flushCoalescer() {
		}

		@Override
		public void remove() {
		}

		@Override
		public void log(String... args) {
		}

		@Override
		public void log(Object... args) {
		}
		
	}
}
