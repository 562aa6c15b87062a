// Stand-in for the platform's module marker: the class it marks is a Spring bean.
package net.obnevex.protos.core.infra.decorator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.obnevex.protos.core.infra.model.AppModuleType;

import org.springframework.stereotype.Component;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Component
public @interface AppModule {

    String name();

    String[] dependencies();

    AppModuleType moduleType();
}
