/*
 * Kryo serializer for MethodDesc values that writes each one as a MethodDescriptor built from its
 * id, name, signature and owning class, delegating to the serializer Kryo holds for
 * MethodDescriptor. Class descriptors are converted once and reused from a per-instance cache;
 * reading throws.
 */
package com.zendeno.frontend.converters

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.zendeno.core.data.MethodDesc
import com.zendeno.core.data.MethodInfo
import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.MethodDescriptor
import gnu.trove.map.hash.TLongObjectHashMap

// Writes a method as its integration MethodDescriptor, caching the converted class descriptors by id.
internal class MethodDescriptorSerializer : Serializer<MethodDesc>() {
  /**
   * Keyed by class descriptor id, filled by resolveClassDescriptor and never cleared, so it grows
   * with each distinct class this instance writes.
   */
  private val descriptorCache = TLongObjectHashMap<ClassDescriptor>()

  public override fun read(kryo: Kryo, input: Input, type: Class<MethodDesc>): MethodDesc {
    return readMethodDescriptor(kryo, input, type)
  }

  public override fun write(kryo: Kryo, output: Output, o: MethodDesc) {
    writeMethodDescriptor(kryo, output, o)
  }

  /**
   * @return MethodDesc
   */
  fun readMethodDescriptor(kryo: Kryo, input: Input, type: Class<MethodDesc>): MethodDesc {
    throw UnsupportedOperationException("not implemented")
  }

  private fun resolveClassDescriptor(classInfo: MethodInfo?): ClassDescriptor {
      var descriptor: ClassDescriptor?
      if (classInfo == null) {
      // A method without class info gets ClassDescriptor.UNKNOWN, which is not cached.
      descriptor = ClassDescriptor.UNKNOWN
    } else {
        // Looked up by the MethodInfo's classId but stored under the converted descriptor's id.
        descriptor = this.descriptorCache.get(classInfo.classId)
        if (descriptor == null) {
            descriptor = classInfo.toClassDescriptor()
            `descriptorCache`.put(descriptor.id, descriptor)
        }
    }
    return descriptor
  }

    /**
     * @param kryo Kryo
     * @param out Output
     * @param methodDesc MethodDesc
     */
    fun writeMethodDescriptor(kryo: Kryo, out: Output, methodDesc: MethodDesc) {
        val methodId: Long = methodDesc.id
        val methodName: String = methodDesc.methodName
        val sig: String = methodDesc.methodSignature
        val md: MethodDescriptor = MethodDescriptor(methodId, methodName, sig, this.resolveClassDescriptor(methodDesc.classDesc))
        val registration = kryo.getRegistration(md.javaClass)
        registration.serializer.write(kryo, out, md)
    }
}
