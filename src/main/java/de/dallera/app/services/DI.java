package de.dallera.app.services;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import kotlin.jvm.functions.Function0;

/**
 * Process-wide lazy registry holding one instance per class, created on first get and then cached.
 * Every access locks on this class.
 */
public final class DI {
    public final static DI INSTANCE = new DI();

    private final static HashMap<Class<?>, Object> singletons = new HashMap<Class<?>, Object>();
    private final static HashMap<Class<?>, Function0<Object>> singletonConstructors = new HashMap<Class<?>, Function0<Object>>();

    private DI () { }

    /**
     * Register new singletons here. You might also do that at runtime.
     *
     * @param type    Runtime version of the type
     * @param singleton Function to construct a new instance (factory)
     */
    public static synchronized void register(Class<?> type, Function0<? extends Object> singleton)  {
        // A factory registered after its type was first fetched is never used, because get returns
        // the cached instance before looking at factories.
        singletonConstructors.put(type, (Function0<Object>) singleton);
    }

    /**
     * Get a singleton. This will first try to load the singleton from the
     * preparated singleton constructors. If these aren't provided than it
     * falls back to try the Class's default constructor to construct a
     * suitable object.
     *
     * @param type Runtime version of the type
     *
     * @return The registered singleton
     */
    public static synchronized <T> T get(Class<T> type) {
        // Keys are exact classes. Asking for an interface or supertype does not find an instance
        // stored under a subtype.
        var value = singletons.get(type);
        if (value == null) {
            // try initialize singleton
            var factory = singletonConstructors.get(type);
            if (factory != null) {
                // from factory
                value = factory.invoke();
                // The value is cached before the null check. A null from the factory is stored as
                // null, so the next get calls the factory again.
                singletons.put(type, value);
                var result = type.cast(value);
                if (result == null) {
                    throw new NullPointerException();
                }
                return result;
            } else {
                // Factories and constructors run while the lock is held. They may call get on the
                // same thread, because the lock is reentrant.
                try {
                    try {
                        // try to use context constructor, if not found use default constructor
                        var constructor = type.getConstructor(Context.class);
                        // Read straight from the cache, not through get, so this is null unless a
                        // Context instance is already cached.
                        var context = singletons.get(Context.class);
                        value = constructor.newInstance(context);
                    } catch (NoSuchMethodException e) {
                        // The fallback needs an accessible no-argument constructor. Otherwise the
                        // failure is rethrown as an Error, which ordinary exception handlers do
                        // not catch.
                        value =  type.newInstance();
                    } catch (InvocationTargetException e) {
                        throw new Error(e);
                    }
                } catch (InstantiationException e) {
                    throw new Error(e);
                } catch (IllegalAccessException e) {
                    throw new Error(e);
                }
                if (value == null) {
                    throw new NullPointerException();
                }
                singletons.put(type, value);
            }
        }
        return type.cast(value);
    }
}
