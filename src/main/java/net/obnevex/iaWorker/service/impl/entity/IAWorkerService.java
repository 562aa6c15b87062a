/*
 * Reads the next broker message over HTTP with the injected RestTemplate and wraps the outcome in
 * an NOptional: the body on a 2xx status, or a named empty value when the request fails or the
 * status is not 2xx.
 */
package net.obnevex.iaWorker.service.impl.entity;

import net.obnevex.nuts.util.NOptional;
import net.obnevex.protos.extensions.broker.infra.AppBrokerMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class IAWorkerService {

    @Autowired
    @Lazy
    private RestTemplate restTemplate;

    private final String baseUrl = "http://localhost:8080/broker";

    public NOptional<AppBrokerMessage> peek(long timeout) {
        // The timeout goes to the broker as a query parameter; this class does not apply it
        // locally.
        String url = baseUrl + "/peek?timeout=" + timeout;
        try {
            ResponseEntity<AppBrokerMessage> response = restTemplate.getForEntity(url, AppBrokerMessage.class);
            if (response.getStatusCode().is2xxSuccessful()) {
                return NOptional.of(response.getBody());
            }
        } catch (Exception e) {
            System.out.println("Exception while peeking message: " + e.getMessage());
            return NOptional.ofNamedEmpty("No message available");
        }
        return NOptional.ofNamedEmpty("No message available");
    }
}
