// Stand-in for the platform's user query: filters users by name.
package net.obnevex.protos.users.infra.query;

public class AppUserQuery {

    private String name;

    public NameCondition whereName() {
        return new NameCondition();
    }

    public String getName() {
        return name;
    }

    public class NameCondition {

        public AppUserQuery is(String value) {
            name = value;
            return AppUserQuery.this;
        }
    }
}
