/* Stand-in for androidx.work's NetworkType. */
package androidx.work;

public enum NetworkType {
    NOT_REQUIRED, CONNECTED
}
