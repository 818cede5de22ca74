/*
 * Process-wide map from a class object to one registered service instance. A single instance is
 * created through a holder class the first time get or register needs it; register stores or
 * replaces the entry for a type, and get casts whatever is stored under exactly that class.
 */
package com.mitarel.randomringtonesmanager.injection;

import java.util.HashMap;
import java.util.Map;

public class ServiceRegistry {

    private Map<Class<?>, Object> services = new HashMap<>();

    // To prevent external instantiation
    private ServiceRegistry() {}

    public static <T> T get(Class<? extends T> type) {
        // Looks up by the exact class passed, so a service registered under an interface is not
        // found by its implementation class; an unregistered type gives null.
        return type.cast(getInstance().services.get(type));
    }

    private static ServiceRegistry getInstance() {
        // Lazy initialization
        return Holder.instance;
    }

    public static <T> void register(Class<T> type, T service) {
        if (type == null) {
            throw new NullPointerException("Type is null");
        }
        ServiceRegistry instance = getInstance();
        // Registering the same type again replaces the earlier service.
        instance.services.put(type, service);
    }

    private static class Holder {
        public static final ServiceRegistry instance = new ServiceRegistry();
    }
}
