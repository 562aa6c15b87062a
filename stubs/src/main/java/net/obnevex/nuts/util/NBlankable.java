// Stand-in for the platform's nuts util type, with only the member the module calls.
package net.obnevex.nuts.util;

public final class NBlankable {

    private NBlankable() {
    }

    public static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
