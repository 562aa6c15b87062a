// Example: a platform module whose methods the assistant may call.
package net.obnevex.protos.example;

import java.util.ArrayList;
import java.util.List;

import net.obnevex.protos.core.infra.decorator.IAExample;
import net.obnevex.protos.core.infra.decorator.IAInfo;
import net.obnevex.protos.core.infra.decorator.IAResponse;

import org.springframework.stereotype.Component;

@Component
public class ContactsModule {

    private final List<String> done = new ArrayList<>();

    @IAExample(query = "addContact",
            response = @IAResponse(info = @IAInfo(method = "addContact", requiredFields = {"name", "email"})))
    public void addContact(Contact contact) {
        record("addContact " + contact.getName() + " <" + contact.getEmail() + ">");
    }

    @IAExample(query = "removeContact",
            response = @IAResponse(info = @IAInfo(method = "removeContact", requiredFields = {"name"})))
    public void removeContact(String name) {
        record("removeContact " + name);
    }

    @IAExample(query = "rateContact", response = @IAResponse(info = {}))
    public void rateContact(String name, int stars) {
        record("rateContact " + name + " " + stars);
    }

    private void record(String action) {
        done.add(action);
        System.out.println("ContactsModule: " + action);
    }

    public List<String> getDone() {
        return done;
    }
}
