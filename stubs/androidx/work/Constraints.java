/* Stand-in for androidx.work's Constraints: the network type a request asks for. */
package androidx.work;

/**
 * Only the network type is kept here; WorkManager's Constraints also holds charging, battery,
 * storage and idle requirements.
 */
public final class Constraints {
    private final NetworkType requiredNetworkType;

    private Constraints(NetworkType requiredNetworkType) {
        this.requiredNetworkType = requiredNetworkType;
    }

    public static final class Builder {
        private NetworkType requiredNetworkType = NetworkType.NOT_REQUIRED;

        public Builder setRequiredNetworkType(NetworkType networkType) {
            requiredNetworkType = networkType;
            return this;
        }

        public Constraints build() {
            return new Constraints(requiredNetworkType);
        }
    }
}
