/*
 * Gives the last name segment of a path, using java.io.File's own separator handling.
 */
package util;

import java.io.File;

public abstract class PathUtils {
    /** The last segment of a path, a trailing separator ignored: "/a/b/" gives "b". */
    public static String getFileName(String path) {
        return new File(path).getName();
    }
}
