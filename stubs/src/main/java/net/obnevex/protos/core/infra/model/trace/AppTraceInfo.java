// Stand-in for the platform's trace of who did something and when.
package net.obnevex.protos.core.infra.model.trace;

import java.time.Instant;

import net.obnevex.protos.core.infra.common.ref.AppUserRef;

public class AppTraceInfo {

    private final Instant date;
    private final String source;
    private final AppUserRef user;
    private final String details;

    public AppTraceInfo(Instant date, String source, AppUserRef user, String details) {
        this.date = date;
        this.source = source;
        this.user = user;
        this.details = details;
    }
}
