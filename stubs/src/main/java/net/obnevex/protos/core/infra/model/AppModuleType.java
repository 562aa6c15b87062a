// Stand-in for the platform's kinds of module.
package net.obnevex.protos.core.infra.model;

public enum AppModuleType {
    MAIN
}
