package com.bellavia.mtv.app.core.common;

	/**
	 * OnSystemEventListener.
	 */
	public interface CommonInterface$OnSystemEventListener {
		/**
		 * Called with an event name, two integer parameters and an object payload.
		 */
		void onSystemEvent(String eventName, int param1, int param2, Object param3);
	}
