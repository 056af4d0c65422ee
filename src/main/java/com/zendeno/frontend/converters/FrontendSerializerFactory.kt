/*
 * Supplies Kryo serializers for the frontend. MethodInfo gets ClassDescriptorSerializer,
 * MethodDesc gets MethodDescriptorSerializer, and every other type falls back to the base factory.
 * createConfig pairs this factory class with those two types in a SerializerFactoryConfig.
 */
package com.zendeno.frontend.converters

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.zendeno.core.data.MethodDesc
import com.zendeno.core.data.MethodInfo
import com.zendeno.integrations.serialization.BaseSerializerFactory
import com.zendeno.integrations.serialization.SerializationConfig
import com.zendeno.integrations.serialization.SerializerFactoryConfig

class FrontendSerializerFactory(config: SerializationConfig) : BaseSerializerFactory(config) {

    companion object {
        @JvmStatic
        fun createConfig() : SerializerFactoryConfig {
            return SerializerFactoryConfig(
                FrontendSerializerFactory::class.java,
                MethodInfo::class.java,
                MethodDesc::class.java
            )
        }
    }

    /**
     * Matches on the exact Class object, so a subclass of MethodInfo or MethodDesc does not hit
     * these branches and goes to super.
     */
    override fun makeSerializer(kryo: Kryo, type: Class<*>): Serializer<*> {
        return when (type) {
            MethodInfo::class.java -> ClassDescriptorSerializer()
            MethodDesc::class.java -> MethodDescriptorSerializer()
            else -> super.makeSerializer(kryo, type)
        }
    }
}
