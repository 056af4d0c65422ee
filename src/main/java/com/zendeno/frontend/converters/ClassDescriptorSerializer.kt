/*
 * Kryo serializer for MethodInfo values that never writes the MethodInfo itself: write converts
 * the value with toClassDescriptor and delegates to the serializer Kryo holds for the descriptor's
 * class, while read goes to a method that throws.
 */
package com.zendeno.frontend.converters

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.zendeno.core.data.MethodInfo
import com.zendeno.integrations.data.ClassDescriptor

// Writes a class as its integration ClassDescriptor; reading is not supported.
internal class ClassDescriptorSerializer : Serializer<MethodInfo>() {
  public override fun read(kryo: Kryo, input: Input, type: Class<MethodInfo>): MethodInfo {
    return readClassDescriptor(kryo, input, type)
  }

  public override fun write(kryo: Kryo, output: Output, o: MethodInfo) {
    writeClassDescriptor(kryo, output, o)
  }

  /**
   * @return MethodInfo
   */
  fun readClassDescriptor(kryo: Kryo, input: Input, type: Class<MethodInfo>): MethodInfo {
    throw UnsupportedOperationException("not implemented")
  }

    /**
     * @param kryo Kryo
     * @param out Output
     * @param classDesc MethodInfo
     */
    fun writeClassDescriptor(kryo: Kryo, out: Output, classDesc: MethodInfo) {
        var descriptor: ClassDescriptor = classDesc.toClassDescriptor()
        // The registration is looked up by the descriptor's runtime class, and its serializer
        // writes the descriptor inline into the same output.
        val registration = kryo.getRegistration(descriptor.javaClass)
        registration.serializer.write(kryo, out, descriptor)
    }
}
