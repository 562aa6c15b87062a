// Stand-in for the platform's security principal: the user that the current thread runs as.
package net.obnevex.protos.core.infra.model.security;

import net.obnevex.protos.core.infra.common.ref.AppUserRef;

public class AppPrincipal {

    private static final ThreadLocal<AppUserRef> CURRENT_USER = new ThreadLocal<>();

    private final AppUserRef user;

    private AppPrincipal(AppUserRef user) {
        this.user = user;
    }

    public static AppPrincipal of() {
        return new AppPrincipal(CURRENT_USER.get());
    }

    public static void setCurrentUser(AppUserRef user) {
        CURRENT_USER.set(user);
    }

    public AppUserRef getUser() {
        return user;
    }
}
