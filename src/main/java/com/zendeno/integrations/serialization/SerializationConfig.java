package com.zendeno.integrations.serialization;

import com.esotericsoftware.kryo.Kryo;
import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 * How the GUI and the IDE write the integration's objects with Kryo: the serializer factories and
 * the types that each of them writes.
 */
public class SerializationConfig {
    private final SerializerFactoryConfig[] factories;

    public SerializationConfig(SerializerFactoryConfig... factories) {
        this.factories = factories;
    }

    /**
     * A Kryo that writes the configured types with their factories' serializers and the others
     * field by field; it reads classes without a no-argument constructor too.
     */
    public Kryo createKryo() throws ReflectiveOperationException {
        Kryo kryo = new Kryo();
        // A no-argument constructor is used where there is one; otherwise Objenesis makes the
        // object without calling any constructor, as for CancelRequest.
        kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        for (SerializerFactoryConfig config : factories) {
            // Each factory class needs a public constructor taking a SerializationConfig;
            // otherwise NoSuchMethodException propagates and no Kryo is returned.
            BaseSerializerFactory factory = config.getFactoryClass().getConstructor(SerializationConfig.class).newInstance(this);
            // One factory instance is shared by all the types of its config.
            for (Class<?> type : config.getTypes())
                kryo.addDefaultSerializer(type, factory);
        }
        return kryo;
    }
}
