/*
 * Configuration for the JDBC probe holding one flag, whether PreparedStatement parameters are
 * recorded. The flag is read from and written to either an XML element or a generic context object
 * under one attribute name. equals and hashCode depend only on that flag and the exact class.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AgentProbeConfig;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class JdbcProbeConfig extends AgentProbeConfig
{

    private static final String ATTRIBUTE_PREPARED_STATEMENT_PARAMETERS = "preparedStatementParameters"; //$NON-NLS-1$
    
    private boolean preparedStatementParameters;

    /**
     * @return true iff PreparedStatement parameters are recorded.
     */
    public boolean isPreparedStatementParameters()
    {
        return preparedStatementParameters;
    }

    /**
     * @param preparedStatementParameters
     *            true iff PreparedStatement parameters should be recorded.
     */
    public void setPreparedStatementParameters(boolean preparedStatementParameters)
    {
        this.preparedStatementParameters = preparedStatementParameters;
    }

    public void read(XMLElement xmlElement) throws IOException
    {
        super.read(xmlElement);
        // Base settings are read first by super.read; a missing attribute leaves the flag false.
        preparedStatementParameters = xmlElement.getBooleanAttribute(ATTRIBUTE_PREPARED_STATEMENT_PARAMETERS, false);
    }

    public void read(Object context)
    {
        // Unlike the XML read, this does not call super; only the text true, in any letter case,
        // sets the flag, and anything else clears it.
        preparedStatementParameters = Boolean.valueOf(getAttributeValue(context, ATTRIBUTE_PREPARED_STATEMENT_PARAMETERS, "")).booleanValue();
    }

    public void write(Object context)
    {
        // Writes true or false as text, which read(Object) turns back into the same value.
        setAttribute(context, ATTRIBUTE_PREPARED_STATEMENT_PARAMETERS, Boolean.toString(preparedStatementParameters));
    }

    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JdbcProbeConfig that = (JdbcProbeConfig)o;

        if (preparedStatementParameters != that.preparedStatementParameters)
        {
            return false;
        }

        return true;
    }

    public int hashCode()
    {
        return (preparedStatementParameters ? 1 : 0);
    }
    
}
