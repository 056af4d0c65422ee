/*
 * A payload built from another payload's descriptor, merged data, type and count. Its equals and
 * hashCode depend only on description and type, so instances work as map keys that collect
 * payloads of the same kind.
 */
package com.zendeno.agent.probe.payload;

public class MergedPayloadInfo extends BasePayloadInfo {
    protected int type;

    public MergedPayloadInfo(BasePayloadInfo basePayloadInfo) {
        super(basePayloadInfo.getDescriptor());
        merge(basePayloadInfo);
        type = basePayloadInfo.getType();
        count = basePayloadInfo.getCount();
    }

    public int getType() {
        return type;
    }

    public boolean equals(Object other) {
        if (other == null || !(other instanceof MergedPayloadInfo))
            return false;

        BasePayloadInfo that = (BasePayloadInfo) other;
        if (!isDescriptionEqual(that))
            return false;

        return getType() == that.getType();
    }

    public int hashCode() {
        return (descriptor == null || descriptor.getText() == null ? 0 : descriptor.getText().hashCode()) * 29 + getType();
    }


}
