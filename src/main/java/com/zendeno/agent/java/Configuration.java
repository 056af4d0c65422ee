/*
 * Loads the profiling settings for one VM from a per-VM properties file and writes changed
 * settings back to it. init must run first; getInstance returns null until then. The constructor
 * reads installation.properties from the given directory, which tells where the per-VM files live,
 * then reads the file named after the encoded VM id into a JavaAgentRecordParameters.
 * setRecordParameters keeps new settings in memory and, when a per-VM file path is known, stores
 * them there as comma-joined lists that the private get helpers parse back.
 */
package com.zendeno.agent.java;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Holds the configuration
 */
public class Configuration
{
    /**
     * Configuration instance
     */
    private static Configuration instance;

    private static final String RECORD_CALL_TREE = "recordCallTree";
    private static final String RETAINED_PARAMETERS = "retainedParameters";
    private static final String URL_SPLITTING = "urlSplitting";
    private static final String SQL_PREPARED_STATEMENT_PARAMETERS = "sqlPreparedStatementParameters";
    private static final String INCLUSIVE_FILTERS = "inclusiveFilters";
    private static final String OVERHEAD_CLASSES = "overheadClasses";
    private static final String RECORDED_PROBES = "recordedProbes";

    private Properties installationProperties = new Properties();

    private Properties vmProperties = new Properties();

    /**
     * Current profiling parameters
     */
    private JavaAgentRecordParameters recordParameters;

    private File vmFile;

    public static Configuration getInstance()
    {
        return instance;
    }

    private Configuration(File configurationDirectory, String vmId)
    {
        try
        {
            // read installation.properties
            File file = new File(configurationDirectory, "installation.properties");
            if (file.exists())
            {
                InputStream in = new BufferedInputStream(new FileInputStream(file));
                installationProperties.load(in);
                in.close();
            } else
            {
                JavaCommunication.addWarning(file.getAbsolutePath() + " does not exist.");
                // Without installation.properties, recordParameters and vmFile stay null, and
                // setRecordParameters keeps the settings in memory only.
                return;
            }

            // read vm-specific configuration file
            vmFile = new File(getConfigurationDirectory(configurationDirectory), Base64.encodeForFiles(vmId) +
                ".properties");
            // vmFile is set whether or not the file exists, so setRecordParameters can create it
            // later; the path is built only after installation.properties is loaded because
            // getConfigurationDirectory reads from it.
            if (vmFile.exists())
            {
                // Boolean.getBoolean is true only when the system property jfalcon.ignoreConfig
                // equals "true", ignoring case; then recordParameters stays null and vmProperties
                // empty, but vmFile is still set, so a later setRecordParameters overwrites the
                // file.
                if (!Boolean.getBoolean("jfalcon.ignoreConfig"))
                {
                    System.err.println("ZendeNo> Loading configuration from " + vmFile.getAbsolutePath());
                    InputStream in = new BufferedInputStream(new FileInputStream(vmFile));
                    vmProperties.load(in);
                    in.close();

                    // Each key falls back to the value a fresh JavaAgentRecordParameters already
                    // holds, so a missing key keeps that default.
                    recordParameters = new JavaAgentRecordParameters();
                    recordParameters.setRecordCallTree(get(vmProperties,
                        RECORD_CALL_TREE, recordParameters.isRecordCallTree()));
                    recordParameters.setUrlSplitting(get(vmProperties,
                        URL_SPLITTING, recordParameters.isUrlSplitting()));
                    recordParameters.setSqlPreparedStatementParameters(get(vmProperties,
                        SQL_PREPARED_STATEMENT_PARAMETERS, recordParameters.isSqlPreparedStatementParameters()));
                    recordParameters.setRetainedParameters(vmProperties.getProperty(RETAINED_PARAMETERS,
                        recordParameters.getRetainedParameters()));
                    recordParameters.setInclusiveFilters(get(vmProperties,
                        INCLUSIVE_FILTERS, recordParameters.getInclusiveFilters()));
                    recordParameters.setOverheadClasses(get(vmProperties,
                        OVERHEAD_CLASSES, recordParameters.getOverheadClasses()));
                    // The null default tells a missing key from a present one; an empty value
                    // yields no probes either way.
                    String[] probeNames = get(vmProperties,
                        RECORDED_PROBES, (String[]) null);
                    if (probeNames != null)
                    {
                        for (int i = 0; i < probeNames.length; i++)
                        {
                            recordParameters.addProbe(probeNames[i], false);
                        }
                    }
                }
            }
        } catch (IOException ex)
        {
            // Every read happens before recordParameters is built, so after this warning it is
            // null; vmFile may already be set.
            JavaCommunication.addWarning("Could not read configuration.");
            ex.printStackTrace();
        }
    }

    public JavaAgentRecordParameters getRecordParameters()
    {
        return recordParameters;
    }

    public void setRecordParameters(JavaAgentRecordParameters recordParameters)
    {
        // The settings are kept in memory even when nothing can be stored.
        this.recordParameters = recordParameters;
        if (vmFile == null)
        {
            return;
        }
        System.err.println("ZendeNo> Storing configuration in " + vmFile.getAbsolutePath());

        // Keys are set on vmProperties as loaded, so keys it already held but does not write here
        // stay in the file.
        vmProperties.setProperty(RECORD_CALL_TREE,
            Boolean.toString(recordParameters.isRecordCallTree()));
        vmProperties.setProperty(URL_SPLITTING,
            Boolean.toString(recordParameters.isUrlSplitting()));
        vmProperties.setProperty(SQL_PREPARED_STATEMENT_PARAMETERS,
            Boolean.toString(recordParameters.isSqlPreparedStatementParameters()));
        // Properties rejects a null value with a NullPointerException, so getRetainedParameters
        // must not return null here.
        vmProperties.setProperty(RETAINED_PARAMETERS,
            recordParameters.getRetainedParameters());
        vmProperties.setProperty(INCLUSIVE_FILTERS, asList(recordParameters.getInclusiveFilters()));
        vmProperties.setProperty(OVERHEAD_CLASSES,
            asList(recordParameters.getOverheadClasses()));
        // Joins the probe names with commas, e.g. probes a and b give "a,b", the form get splits
        // on reading.
        StringBuilder recordedProbes = new StringBuilder();
        for (int i = 0; i < recordParameters.getRecordedProbes().size(); i++)
        {
            recordedProbes.append(((JFalconRecordParameters.RecordedProbe) recordParameters.getRecordedProbes()
                .get(i)).getProbeName());
            if (i < recordParameters.getRecordedProbes().size() - 1)
            {
                recordedProbes.append(",");
            }
        }

        vmProperties.setProperty(RECORDED_PROBES, recordedProbes.toString());

        try
        {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(vmFile));
            // store replaces the whole file with the current vmProperties under an empty comment.
            vmProperties.store(out, "");
            out.close();
        } catch (IOException ex)
        {
            ex.printStackTrace();
            JavaCommunication.addWarning("Could not store configuration in " + vmFile.getAbsolutePath());
        }
    }

    public File getConfigurationDirectory(File configurationDirectory)
    {
        // The ConfigurationDirectory setting defaults to "."; an absolute path is used as is, a
        // relative one such as conf resolves to conf inside configurationDirectory, and the
        // default gives configurationDirectory itself.
        File directory = new File(installationProperties.getProperty("ConfigurationDirectory", "."));
        if (directory.isAbsolute())
        {
            return directory;
        } else
        {
            return new File(configurationDirectory, installationProperties.getProperty("ConfigurationDirectory", "."));
        }
    }

    public static void init(File configurationDirectory, String vmId) throws IOException
    {
        // Replaces any earlier instance; read errors are caught in the constructor and become
        // warnings, so a missing or unreadable file does not make this throw.
        instance = new Configuration(configurationDirectory, vmId);
    }

    private static boolean get(Properties properties, String name, boolean defaultValue)
    {
        // A missing key parses the default back; any value other than "true" in any case gives
        // false, e.g. "yes" is false.
        return Boolean.parseBoolean(properties.getProperty(name, Boolean.toString(defaultValue)));
    }

    private static String[] get(Properties properties, String name, String[] defaultValue)
    {
        String value = properties.getProperty(name);

        if (value != null)
        {
            // StringTokenizer skips empty tokens and does not trim, so "a,,b" gives a and b, "a,
            // b" keeps the space before b, and an empty value gives an empty array rather than the
            // default.
            StringTokenizer stringTokenizer = new StringTokenizer(value, ",");
            List list = new ArrayList();
            while (stringTokenizer.hasMoreTokens())
            {
                list.add(stringTokenizer.nextToken());
            }
            return (String[]) list.toArray(new String[list.size()]);
        } else
        {
            return defaultValue;
        }
    }

    private static String asList(String[] list)
    {
        // null is written as an empty string, which reads back as an empty array, not null;
        // {"x","y"} gives "x,y".
        if (list == null)
        {
            return "";
        } else
        {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < list.length; i++)
            {
                stringBuilder.append(list[i]);
                if (i < list.length - 1)
                {
                    stringBuilder.append(",");
                }
            }
            return stringBuilder.toString();
        }
    }
}
