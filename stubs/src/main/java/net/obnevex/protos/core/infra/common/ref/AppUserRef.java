// Stand-in for the platform's reference to a user account.
package net.obnevex.protos.core.infra.common.ref;

public class AppUserRef {

    private final String id;
    private final String name;

    public AppUserRef(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
