/*
 * Stand-in for the outside command line parser library that the command line tools are built on.
 * No registry serves it under this name; this holds only the members the tools call: boolean
 * options given as "-name" or "--name" before the first plain argument.
 */
package cmdline.parser;

import java.util.HashMap;
import java.util.Map;

public class CommandLineParser {

    public static class OptionSpec {
    }

    public static class OptionException extends Exception {
        OptionException(String message) {
            super(message);
        }
    }

    private final Map<String, OptionSpec> specs = new HashMap<String, OptionSpec>();
    private final Map<OptionSpec, Object> values = new HashMap<OptionSpec, Object>();

    public OptionSpec addBooleanOption(String name) {
        OptionSpec spec = new OptionSpec();
        specs.put(name, spec);
        return spec;
    }

    /**
     * Options end at the first argument without a leading dash or at "--"; an unknown option is an
     * error.
     */
    public void parse(String[] args) throws OptionException {
        values.clear();
        for (int i = 0; i < args.length && args[i].startsWith("-") && !args[i].equals("--"); i++) {
            String name = args[i].substring(args[i].startsWith("--") ? 2 : 1);
            OptionSpec spec = specs.get(name);
            if (spec == null) {
                throw new OptionException("unknown option '" + args[i] + "'");
            }
            values.put(spec, Boolean.TRUE);
        }
    }

    public Object getOptionValue(OptionSpec spec) {
        return values.get(spec);
    }
}
