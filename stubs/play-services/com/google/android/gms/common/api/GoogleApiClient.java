package com.google.android.gms.common.api;

import android.content.Context;

/**
 * STAND-IN for Google Play services, which cannot run here: a client built with its callbacks and
 * APIs; it never connects.
 */
public class GoogleApiClient {
	public interface ConnectionCallbacks {
	}

	public interface OnConnectionFailedListener {
	}

	public static final class Builder {
		/**
		 * Every argument is ignored; Play services keeps them for the client.
		 */
		public Builder(Context context) {
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public Builder addApi(Object api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient();
		}
	}
}
