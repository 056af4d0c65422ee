/*
 * Holds three boolean options for the JDBC probe, reads them from an XML element or a parameter
 * model, and writes them back to a model. Each read falls back to the field's current value, so a
 * missing attribute leaves the existing setting unchanged. Instances compare and hash by the three
 * flags.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.ProbeSettings;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class JdbcProbeSettings extends ProbeSettings {
    private static final String PREPARED_PARAMETERS_ATTR = "preparedStatementParameters";
    private static final String REPLACE_LITERALS_ATTR = "replaceUnpreparedLiterals";
    private static final String KEEP_LITERALS_ATTR = "keepLiteralsForEvents";

    /**
     * The defaults set the initial field values and are also passed to writeBoolean on save.
     */
    private static final boolean DEFAULT_PREPARED_PARAMETERS = false;
    private static final boolean DEFAULT_REPLACE_LITERALS = false;
    private static final boolean DEFAULT_KEEP_LITERALS = true;

    private boolean preparedStatementParameters = DEFAULT_PREPARED_PARAMETERS;
    private boolean replaceUnpreparedLiterals = DEFAULT_REPLACE_LITERALS;
    private boolean keepLiteralsForEvents = DEFAULT_KEEP_LITERALS;

    public boolean getPreparedStatementParameters() {
        return preparedStatementParameters;
    }

    public void setPreparedStatementParameters(boolean newPreparedStatementParameters) {
        preparedStatementParameters = newPreparedStatementParameters;
    }

    public boolean getReplaceUnpreparedLiterals() {
        return replaceUnpreparedLiterals;
    }

    public void setReplaceUnpreparedLiterals(boolean newReplaceUnpreparedLiterals) {
        replaceUnpreparedLiterals = newReplaceUnpreparedLiterals;
    }

    public boolean getKeepLiteralsForEvents() {
        return keepLiteralsForEvents;
    }

    public void setKeepLiteralsForEvents(boolean newKeepLiteralsForEvents) {
        keepLiteralsForEvents = newKeepLiteralsForEvents;
    }

    /**
     * Superclass settings are read first; then each of the three attributes is read, using the
     * current field value as its fallback.
     */
    @Override
    public void loadFromXml(XMLElement element) throws IOException {
        super.loadFromXml(element);

        preparedStatementParameters = element.getBooleanAttribute(PREPARED_PARAMETERS_ATTR,
                preparedStatementParameters);
        replaceUnpreparedLiterals = element.getBooleanAttribute(REPLACE_LITERALS_ATTR, replaceUnpreparedLiterals);
        keepLiteralsForEvents = element.getBooleanAttribute(KEEP_LITERALS_ATTR, keepLiteralsForEvents);
    }

    /**
     * Reads the same three keys from the parameter model, each falling back to the current value
     * when the key is absent.
     */
    @Override
    public void loadFrom(Object parameterModel) {
        preparedStatementParameters = readBoolean(parameterModel, PREPARED_PARAMETERS_ATTR,
                preparedStatementParameters);
        replaceUnpreparedLiterals = readBoolean(parameterModel, REPLACE_LITERALS_ATTR, replaceUnpreparedLiterals);
        keepLiteralsForEvents = readBoolean(parameterModel, KEEP_LITERALS_ATTR, keepLiteralsForEvents);
    }

    /**
     * Each flag is written together with its default, so writeBoolean receives both the current
     * value and the default for every key.
     */
    @Override
    public void saveTo(Object parameterModel) {
        writeBoolean(parameterModel, PREPARED_PARAMETERS_ATTR, preparedStatementParameters, DEFAULT_PREPARED_PARAMETERS);
        writeBoolean(parameterModel, REPLACE_LITERALS_ATTR, replaceUnpreparedLiterals, DEFAULT_REPLACE_LITERALS);
        writeBoolean(parameterModel, KEEP_LITERALS_ATTR, keepLiteralsForEvents, DEFAULT_KEEP_LITERALS);
    }

    /**
     * An exact class match is required, so a subclass instance never equals a JdbcProbeSettings,
     * even with the same flags.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        JdbcProbeSettings probeSettings = (JdbcProbeSettings) o;
        if (preparedStatementParameters != probeSettings.preparedStatementParameters) {
            return false;
        }

        if (replaceUnpreparedLiterals != probeSettings.replaceUnpreparedLiterals) {
            return false;
        }

        if (keepLiteralsForEvents != probeSettings.keepLiteralsForEvents) {
            return false;
        }

        return true;
    }

    /**
     * Folds the flags in order with multiplier 31; for example, true, false, true gives 1, then
     * 31, then 31 * 31 + 1 = 962.
     */
    @Override
    public int hashCode() {
        int result = preparedStatementParameters ? 1 : 0;
        result = 31 * result + (replaceUnpreparedLiterals ? 1 : 0);
        result = 31 * result + (keepLiteralsForEvents ? 1 : 0);
        return result;
    }
}
