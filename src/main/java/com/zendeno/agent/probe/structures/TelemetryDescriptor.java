/*
 * Describes one telemetry series: a type code, name, Unit, scale factor, optional two-character
 * id, and sparkline and stacked flags. write streams these with the Unit mapped to an int code,
 * and read restores them. id and both flags are read only for version 35 or later, so older data
 * leaves id empty and both flags false. index is neither written nor read, so it is 0 after read.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.api.agent.probe.Unit;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class TelemetryDescriptor
{
   /**
    * These are the stream codes for Unit. Unit.MICROSECONDS maps to code 4, UNIT_SECONDS, in both
    * directions.
    */
   public static final int UNIT_PLAIN = 1;
   public static final int UNIT_PERCENT = 2;
   public static final int UNIT_BYTES = 3;
   public static final int UNIT_SECONDS = 4;

   /**
    * These are values for the type field, which this class stores and compares but does not
    * interpret.
    */
   public static final int TYPE_GROUP_START = 0;
   public static final int TYPE_CUSTOM = 1;
   public static final int TYPE_OPEN_CONTROL_OBJECTS = 2;
   public static final int TYPE_COUNT = 3;
   public static final int TYPE_THROUGHPUT = 4;
   public static final int TYPE_AVERAGE_DURATION = 5;

   private int type;
   protected transient int index;

   private String name;
   private Unit unit;
   private float factor;
   private String id = "";

   private boolean sparkline;
   private boolean stacked;

   /**
    * The id length must be 0 or 2. A null id fails on the length call.
    */
   public TelemetryDescriptor(int type, int index, String name, Unit unit, float factor, String id, boolean sparkline)
   {
      if (id.length() != 0 && id.length() != 2)
         throw new IllegalArgumentException("id must have length 0 or 2");
      this.type = type;
      this.index = index;
      this.name = name;
      this.unit = unit;
      this.factor = factor;
      this.id = id;
      this.sparkline = sparkline;
   }

   private TelemetryDescriptor() {}

   public TelemetryDescriptor(int type, int index, String name, Unit unit, float factor, String id, boolean sparkline, boolean stacked)
   {
      this(type, index, name, unit, factor, id, sparkline);
      this.stacked = stacked;
   }

   public String getName()
   {
      return name;
   }

   public Unit getUnit()
   {
      return unit;
   }

   public float getFactor()
   {
      return factor;
   }

   public String getId()
   {
      return id;
   }

   public boolean isSparkline()
   {
      return sparkline;
   }

   public boolean isStacked()
   {
      return stacked;
   }

   @Override
   public String toString()
   {
      return "TelemetryDescriptor{" +
              "type=" + type +
              ", index=" + index +
              ", name='" + name + '\'' +
              ", unit=" + unit +
              ", factor=" + factor +
              ", stacked=" + stacked +
              ", id='" + id + '\'' +
              '}';
   }

   /**
    * writeUTF needs non-null name and id. A unit outside the four mapped values throws from
    * getUnitId.
    */
   public void write(DataOutput dos) throws IOException
   {
      dos.writeInt(type);
      dos.writeUTF(name);
      dos.writeInt(getUnitId(unit));
      dos.writeFloat(factor);
      dos.writeUTF(id);
      dos.writeBoolean(sparkline);
      dos.writeBoolean(stacked);
   }

   public static TelemetryDescriptor read(DataInput dis, int version) throws IOException
   {
      TelemetryDescriptor res = new TelemetryDescriptor();
      res.type = dis.readInt();
      res.name = dis.readUTF();
      res.unit = getUnitById(dis.readInt());
      res.factor = dis.readFloat();

      if (version >= 35)
      {
         res.id = dis.readUTF();
         res.sparkline = dis.readBoolean();
         res.stacked = dis.readBoolean();
      }

      return res;
   }

   public int getType()
   {
      return type;
   }

   public int getIndex()
   {
      return index;
   }

   /**
    * The four mapped units and their codes must stay in step with getUnitById, or written data
    * will not read back.
    */
   public static int getUnitId(Unit unit)
   {
      if (unit == Unit.PLAIN)
         return UNIT_PLAIN;
      if (unit == Unit.PERCENT)
         return UNIT_PERCENT;
      if (unit == Unit.BYTES)
         return UNIT_BYTES;
      if (unit == Unit.MICROSECONDS)
         return UNIT_SECONDS;
      throw new RuntimeException("unknown unit " + unit);
   }

   public static Unit getUnitById(int id)
   {
      if (id == UNIT_PLAIN)
         return Unit.PLAIN;
      if (id == UNIT_PERCENT)
         return Unit.PERCENT;
      if (id == UNIT_BYTES)
         return Unit.BYTES;
      if (id == UNIT_SECONDS)
         return Unit.MICROSECONDS;
      throw new RuntimeException("unknown unit " + id);
   }

   /**
    * Only type, name, unit and factor are compared, and id, index, sparkline and stacked are
    * ignored. Float.compare makes NaN equal to NaN but 0.0 unequal to -0.0.
    */
   @Override
   public boolean equals(Object o)
   {
      if (this == o)
         return true;
      if (o == null || getClass() != o.getClass())
         return false;

      TelemetryDescriptor that = (TelemetryDescriptor) o;

      if (Float.compare(that.factor, factor) != 0)
         return false;
      if (type != that.type)
         return false;
      if (!name.equals(that.name))
         return false;
      if (!unit.equals(that.unit))
         return false;

      return true;
   }

   @Override
   public int hashCode()
   {
      int result = type;
      result = 31 * result + name.hashCode();
      result = 31 * result + unit.hashCode();
      // Both +0.0 and -0.0 compare equal to +0.0f here, so both contribute 0. Other values
      // contribute their bit pattern.
      result = 31 * result + (factor != +0.0f ? Float.floatToIntBits(factor) : 0);
      return result;
   }
}
