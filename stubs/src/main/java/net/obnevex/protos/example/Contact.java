// Example: the plain object that the example's module takes as a parameter.
package net.obnevex.protos.example;

public class Contact {

    private String name;
    private String email;

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
