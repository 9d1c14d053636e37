/*
 * Holds the drawable id that status notifications use as both small and large icon.
 */
package download;

abstract public class NotificationResources {
    public static int iconResId = R.drawable.appkiticon;
}
