// Stand-in for the platform's description of a method call and the fields it requires.
package net.obnevex.protos.core.infra.decorator;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface IAInfo {

    String method();

    String[] requiredFields();
}
