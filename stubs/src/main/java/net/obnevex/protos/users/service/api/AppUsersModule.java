// Stand-in for the platform's users module interface.
package net.obnevex.protos.users.service.api;

import java.util.List;

import net.obnevex.protos.core.infra.common.ref.AppUserRef;
import net.obnevex.protos.users.infra.query.AppUserQuery;

public interface AppUsersModule {

    List<AppUserRef> findUserRefsByQuery(AppUserQuery query);
}
