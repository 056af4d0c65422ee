/*
 * A restored secondary payload whose equals and hashCode use only description and type, the same
 * rule MergedPayloadInfo uses. Equal secondaries therefore collapse into one entry in hash maps.
 */
package com.zendeno.agent.probe.payload;

public class RestoredSecondaryPayloadInfo extends RestoredPayloadInfo {
    public void merge(BasePayloadInfo payload) {
        super.merge(payload);
    }

    public boolean equals(Object other) {
        if (other == null || !(other instanceof RestoredSecondaryPayloadInfo))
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
