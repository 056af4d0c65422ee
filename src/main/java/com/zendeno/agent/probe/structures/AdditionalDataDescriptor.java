/*
 * Describes one named item of additional data: its DataType and whether it is nested. write stores
 * the name, a numeric type id and the nested flag, and the static read rebuilds an instance in the
 * same order through the private constructor. The two static lookups translate between DataType
 * values and ids 2 to 9, and both throw a RuntimeException for anything else.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.api.agent.probe.DataType;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class AdditionalDataDescriptor {
    /**
     * Ids 0 and 1 have no DataType mapping, so only ids 2 to 9 survive a round trip through the
     * two lookups.
     */
    public static final int DATA_TYPE_FINISHED = 0;
    public static final int DATA_TYPE_NULL = 1;
    public static final int DATA_TYPE_OBJECT = 2;
    public static final int DATA_TYPE_STRING = 3;
    public static final int DATA_TYPE_INTERNED_STRING = 4;
    public static final int DATA_TYPE_BOOLEAN = 5;
    public static final int DATA_TYPE_INT = 6;
    public static final int DATA_TYPE_LONG = 7;
    public static final int DATA_TYPE_FLOAT = 8;
    public static final int DATA_TYPE_DOUBLE = 9;

    private String name;
    private DataType dataType;
    private boolean nested;

    private AdditionalDataDescriptor() {
    }

    public AdditionalDataDescriptor(String name, DataType dataType, boolean nested) {
        this.name = name;
        this.dataType = dataType;
        this.nested = nested;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public boolean isNested() {
        return nested;
    }

    public String toString() {
        return "AdditionalDataDescriptor{" +
                "name='" + name + '\'' +
                ", dataType=" + dataType +
                ", nested=" + nested +
                "}";
    }

    /**
     * A null dataType matches no branch and also throws.
     */
    public static int getDataTypeId(DataType dataType) {
        if (dataType == DataType.OBJECT) return DATA_TYPE_OBJECT;
        if (dataType == DataType.STRING) return DATA_TYPE_STRING;
        if (dataType == DataType.INTERNED_STRING) return DATA_TYPE_INTERNED_STRING;
        if (dataType == DataType.BOOLEAN) return DATA_TYPE_BOOLEAN;
        if (dataType == DataType.INT) return DATA_TYPE_INT;
        if (dataType == DataType.LONG) return DATA_TYPE_LONG;
        if (dataType == DataType.FLOAT) return DATA_TYPE_FLOAT;
        if (dataType == DataType.DOUBLE) return DATA_TYPE_DOUBLE;
        // Ids 0 and 1 are no data types and fail.
        throw new RuntimeException("unknown type " + dataType);
    }

    /**
     * Example: id 6 gives DataType.INT, while 0, 1 or 10 throw.
     */
    public static DataType getDataTypeById(int id) {
        if (id == DATA_TYPE_OBJECT) return DataType.OBJECT;
        if (id == DATA_TYPE_STRING) return DataType.STRING;
        if (id == DATA_TYPE_INTERNED_STRING) return DataType.INTERNED_STRING;
        if (id == DATA_TYPE_BOOLEAN) return DataType.BOOLEAN;
        if (id == DATA_TYPE_INT) return DataType.INT;
        if (id == DATA_TYPE_LONG) return DataType.LONG;
        if (id == DATA_TYPE_FLOAT) return DataType.FLOAT;
        if (id == DATA_TYPE_DOUBLE) return DataType.DOUBLE;
        throw new RuntimeException("unknown type " + id);
    }

    /**
     * The type id is computed after the name is written, so an unknown type throws with the name
     * already in the stream.
     */
    public void write(DataOutputStream dos) throws IOException {
        dos.writeUTF(name);
        dos.writeInt(getDataTypeId(dataType));
        dos.writeBoolean(nested);
    }

    /**
     * Fields are read in the order write emits them: UTF name, int type id, boolean nested. An id
     * outside 2 to 9 throws before the nested flag is read.
     */
    public static AdditionalDataDescriptor read(DataInput dis, int version) throws IOException {
        AdditionalDataDescriptor result = new AdditionalDataDescriptor();
        result.name = dis.readUTF();

        result.dataType = getDataTypeById(dis.readInt());

        result.nested = dis.readBoolean();

        return result;
    }
}
