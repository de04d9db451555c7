package com.pelnobex.campusm.object;

/** Told when the stored alerts have changed; it may be told on any thread. */
public interface AlertUpdateListener {
	/**
	 * Implementations that update views must move to the main thread themselves.
	 */
	void onAlertUpdate();
}
