/*
 * Pairs one BaseSerializerFactory subclass with the types it writes; SerializationConfig builds
 * one instance of that class per config and makes it the default serializer of every listed type.
 */
package com.zendeno.integrations.serialization;

/**
 * A serializer factory class and the types that it writes.
 */
public class SerializerFactoryConfig {
    private final Class<? extends BaseSerializerFactory> factoryClass;
    private final Class<?>[] types;

    public SerializerFactoryConfig(Class<? extends BaseSerializerFactory> factoryClass, Class<?>... types) {
        this.factoryClass = factoryClass;
        this.types = types;
    }

    Class<? extends BaseSerializerFactory> getFactoryClass() {
        return factoryClass;
    }

    Class<?>[] getTypes() {
        return types;
    }
}
