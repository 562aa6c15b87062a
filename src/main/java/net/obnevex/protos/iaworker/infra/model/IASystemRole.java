/*
 * Chat roles mapped to the lower-case strings that match the role values in chat messages.
 */
package net.obnevex.protos.iaworker.infra.model;

public enum IASystemRole {
    USER("user"),
    ASSISTANT("assistant");

    private final String name;

    IASystemRole(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
