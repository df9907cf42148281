package com.bellavia.mtv.app.core.common;

	/**
	 * OnUserEventListener.
	 */
	public interface CommonInterface$OnUserEventListener {
		/**
		 * Called with a key code, two integer parameters and an object payload.
		 */
		void onUserEvent(int keyCode, int param1, int param2, Object param3);
	}
