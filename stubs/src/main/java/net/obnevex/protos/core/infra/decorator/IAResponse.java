// Stand-in for the platform's description of the answer to an IAExample.
package net.obnevex.protos.core.infra.decorator;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface IAResponse {

    IAInfo[] info();
}
