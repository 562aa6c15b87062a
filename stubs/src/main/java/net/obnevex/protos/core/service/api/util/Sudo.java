// Stand-in for the platform's Sudo: runs a body as another user, then restores the user that ran before.
package net.obnevex.protos.core.service.api.util;

import net.obnevex.protos.core.infra.common.ref.AppUserRef;
import net.obnevex.protos.core.infra.model.security.AppPrincipal;
import net.obnevex.protos.users.service.impl.InMemoryAppUsersModule;

public final class Sudo {

    private Sudo() {
    }

    public static void runAsUser(String userName, Runnable body) {
        AppUserRef previous = AppPrincipal.of().getUser();
        AppPrincipal.setCurrentUser(InMemoryAppUsersModule.findByName(userName));
        try {
            body.run();
        } finally {
            AppPrincipal.setCurrentUser(previous);
        }
    }
}
