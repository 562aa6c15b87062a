// Stand-in for the platform's host configuration that loads the modules' beans.
package net.obnevex.protos.host;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.web.client.RestTemplate;

@Configuration
@ComponentScan("net.obnevex")
@PropertySource("classpath:application.properties")
public class HostConfig {

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }
}
