// Stand-in for the platform's chatbot service: the methods of the context's beans that carry @IAExample.
package net.obnevex.protos.chatbot.service.impl.entity;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

import net.obnevex.protos.core.infra.decorator.IAExample;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.ClassUtils;

@Service
public class AllowedMethodsService {

    @Autowired
    private ApplicationContext context;

    public Map<String, Object[]> getAllowedMethods() {
        Map<String, Object[]> allowedMethods = new TreeMap<>();
        for (String beanName : context.getBeanDefinitionNames()) {
            Object bean = context.getBean(beanName);
            for (Method method : ClassUtils.getUserClass(bean).getMethods()) {
                if (method.isAnnotationPresent(IAExample.class)) {
                    allowedMethods.put(method.getName(), new Object[]{bean, method});
                }
            }
        }
        return allowedMethods;
    }
}
