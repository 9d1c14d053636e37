/*
 * Static overloads return their Reference or Holder argument unchanged, null included.
 */
package util;

import core.Holder;
import core.Reference;

public abstract class IdentityUtil {
    public static Reference identity(Reference reference) {
        return reference;
    }

    public static Holder identity(Holder holder) {
        return holder;
    }
}
