/*
 * Drives a command-line tool. run records the app as the shared instance, parses the arguments,
 * then calls execute, and turns any thrown error into a printed stack trace and exit status 1.
 * Subclasses choose one of two parsing paths by overriding createParser: a non-null HelpParser
 * only detects a help flag, while the default null makes parseArgs move leading dash options into
 * a Properties table. Both paths first run checkHelp, which prints usage for an empty or
 * help-style argument list. Whether printing usage stops the run depends on the subclass's
 * printUsage.
 */
package com.zendeno.cli;

import cmdline.parser.CommandLineParser;
import com.zendeno.cli.console.CliException;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public abstract class CommandLineApp {

    /**
     * Set by run before parsing, so getInstance returns null until run has been called.
     */
    private static CommandLineApp instance;

    /**
     * Catches Throwable rather than Exception, so errors during parsing or execute also end in
     * exit(1).
     */
    protected static void run(CommandLineApp app, String[] args) {
        instance = app;
        try {
            HelpParser parser = app.createParser();
            if (parser != null) {
                app.parse(args, parser);
            } else {
                app.parseArgs(args);
            }
            app.execute();
        } catch (Throwable t) {
            t.printStackTrace();
            app.exit(1);
        }
    }

    protected void exit(int status) {
        System.exit(status);
    }

    protected static CommandLineApp getInstance() {
        return instance;
    }

    protected abstract void printUsage();

    protected abstract boolean allowsNoArgs();

    protected abstract void execute() throws CliException;

    private List<Option> options = new LinkedList<Option>();

    private Properties properties;

    protected HelpParser createParser() {
        return null;
    }

    public static void printOptions(List<Option> options) {
        printOptions(options, null);
    }

    /**
     * Every non-hidden option prints its name line, e.g. "    -port=number". A filter that rejects
     * an option only suppresses its description. Each newline-separated paragraph is wrapped to 70
     * columns under an eight-space indent.
     */
    public static void printOptions(List<Option> options, OptionFilter filter) {
        for (Option option : options) {
            if (!option.isHidden()) {
                System.out.print("    -" + option.getName());
                if (option.getArgumentName() != null) {
                    System.out.print("=" + option.getArgumentName());
                }
                System.out.println();
                if (filter != null && !filter.accept(option)) {
                    continue;
                }
                String[] desc = option.getDescription().split("\n");
                for (String paragraph : desc) {
                    System.out.println(com.welneria.framework.text.TextUtil.wrapIndented(paragraph, 70, "        "));
                }
            }
        }
    }

    public static interface OptionFilter {
        boolean accept(Option option);
    }

    protected List<Option> getOptions() {
        return options;
    }

    public Properties getProperties() {
        return properties;
    }

    protected <P extends HelpParser> void parse(String[] args, P parser) throws IOException {
        checkHelp(args);

        parser.parseHelp(args);
        if (parser.isHelpRequested()) {
            printUsage();
        }
    }

    /**
     * Returns the positional arguments left after the leading options were consumed into
     * properties; for ["-Port=8849", "-v", "app.jar"] the result is ["app.jar"].
     */
    protected LinkedList<String> parseArgs(String[] args) throws IOException {
        checkHelp(args);

        LinkedList<String> argsList = new LinkedList<String>(Arrays.asList(args));
        setProperties(argsList);

        return argsList;
    }

    /**
     * Only args[0] is compared, and case-sensitively, so a help flag placed after another argument
     * is not recognized here.
     */
    private void checkHelp(String[] args) {
        // Print the usage if required arguments are missing or help is requested
        if ((!allowsNoArgs() && args.length == 0)
                || (args.length > 0 &&
                (args[0].equals("-help") || args[0].equals("/help") || args[0].equals("/?")))) {
            printUsage();
        }
    }

    protected void setProperties(LinkedList<String> args) {
        properties = parseProperties(args);
    }

    /**
     * Consumes arguments from the front of the list while they start with a dash, and stops at the
     * first one that does not, leaving the rest in place. Each option is split at its first '=',
     * loses its leading dash and has its name lower-cased. "-Port=8849" gives port=8849,
     * "-verbose" gives verbose with an empty value, and a repeated name keeps its last value.
     */
    protected Properties parseProperties(LinkedList<String> args) {
        Properties properties = new Properties();

        // parse options
        while (args.size() > 0) {
            String first = args.getFirst();
            if (!first.startsWith("-")) {
                break;
            }

            String value = "";
            int assignIndex = first.indexOf('=');
            if (assignIndex > -1) {
                value = first.substring(assignIndex + 1);
                first = first.substring(0, assignIndex);
            }

            properties.setProperty(first.substring(1).toLowerCase(), value);
            args.removeFirst();
        }

        return properties;
    }

    /**
     * An inner class, so printError can call the enclosing app's printUsage. A parse failure is
     * reported with its message and the usage text rather than propagated.
     */
    protected class HelpParser extends CommandLineParser {
        private boolean helpRequested;

        public boolean isHelpRequested() {
            return helpRequested;
        }

        public void parseHelp(String[] args) {
            try {
                CommandLineParser.OptionSpec helpOption = addBooleanOption("help");
                parse(args);
                Object valueObj = getOptionValue(helpOption);
                helpRequested = toBoolean(valueObj);
            } catch (CommandLineParser.OptionException e) {
                printError(e.getMessage());
            }
        }

        protected void printError(String error) {
            System.err.println("Usage error: " + error);
            // Print the usage
            CommandLineApp.this.printUsage();
        }

        /**
         * A missing value means help was not given. Any non-null value is cast to Boolean, which
         * holds for the boolean option registered in parseHelp.
         */
        protected boolean toBoolean(Object valueObj) {
            if (valueObj == null) {
                return false;
            }
            return (Boolean) valueObj;
        }
    }
}
