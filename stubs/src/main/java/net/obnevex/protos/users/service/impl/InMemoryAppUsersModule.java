// Stand-in for the platform's users module: the assistant's account "protos" and the example's user "alice".
package net.obnevex.protos.users.service.impl;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.obnevex.protos.core.infra.common.ref.AppUserRef;
import net.obnevex.protos.users.infra.query.AppUserQuery;
import net.obnevex.protos.users.service.api.AppUsersModule;

import org.springframework.stereotype.Service;

@Service
public class InMemoryAppUsersModule implements AppUsersModule {

    private static final Map<String, AppUserRef> USERS = Map.of(
            "protos", new AppUserRef("1", "protos"),
            "alice", new AppUserRef("2", "alice"));

    public static AppUserRef findByName(String name) {
        AppUserRef user = USERS.get(name);
        if (user == null) {
            throw new IllegalArgumentException("Unknown user: " + name);
        }
        return user;
    }

    @Override
    public List<AppUserRef> findUserRefsByQuery(AppUserQuery query) {
        return USERS.values().stream()
                .filter(user -> user.getName().equals(query.getName()))
                .collect(Collectors.toList());
    }
}
