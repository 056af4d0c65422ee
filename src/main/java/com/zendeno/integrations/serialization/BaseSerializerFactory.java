package com.zendeno.integrations.serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.factories.SerializerFactory;
import com.esotericsoftware.kryo.serializers.FieldSerializer;

/**
 * Makes the serializers of the types that a SerializerFactoryConfig names; subclasses make their
 * own for some of them. Created by SerializationConfig, with a constructor that takes it.
 */
public class BaseSerializerFactory implements SerializerFactory {
    /**
     * The config is not kept. The constructor must still take it, because SerializationConfig
     * looks it up by reflection.
     */
    public BaseSerializerFactory(SerializationConfig config) {
    }

    @Override
    public Serializer makeSerializer(Kryo kryo, Class<?> type) {
        // Writes every field of the type. Subclasses override this for the types they write their
        // own way.
        return new FieldSerializer(kryo, type);
    }
}
