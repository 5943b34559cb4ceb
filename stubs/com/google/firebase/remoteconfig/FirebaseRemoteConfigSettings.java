// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings (Firebase Remote
// Config, not served by any registry this build uses): fetch settings.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    private final long minimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(Builder builder) {
        minimumFetchIntervalInSeconds = builder.minimumFetchIntervalInSeconds;
    }

    public long getMinimumFetchIntervalInSeconds() {
        return minimumFetchIntervalInSeconds;
    }

    public static class Builder {
        /**
         * This starts at zero and accepts negative values, while the Firebase builder starts at
         * twelve hours and rejects negative values with IllegalArgumentException.
         */
        private long minimumFetchIntervalInSeconds;

        public Builder setMinimumFetchIntervalInSeconds(long duration) {
            minimumFetchIntervalInSeconds = duration;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
