package com.zendeno.cli.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The terminal of a command line tool: lines go to standard output, answers are read from
 * standard input.
 */
public class Console {
    private static final Console INSTANCE = new Console();

    /**
     * One reader for the whole process, so input buffered while reading one answer is kept for the
     * next.
     */
    private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

    public static Console getInstance() {
        return INSTANCE;
    }

    public void printLine(Object line) {
        System.out.println(line);
    }

    public void printEmptyLine() {
        System.out.println();
    }

    /**
     * An empty answer takes the default; anything but y, yes, n or no asks again.
     */
    public boolean askYesNo(String question, boolean defaultAnswer) throws CliException {
        while (true) {
            // Answers are trimmed and lower-cased, so " YES " counts as yes; the capital letter in
            // the prompt marks the default.
            String answer = readAnswer(question + (defaultAnswer ? " [Y/n] " : " [y/N] ")).toLowerCase();
            if (answer.isEmpty()) {
                return defaultAnswer;
            } else if (answer.equals("y") || answer.equals("yes")) {
                return true;
            } else if (answer.equals("n") || answer.equals("no")) {
                return false;
            }
        }
    }

    /**
     * Prints the options numbered from 1, with 0 for cancelling if cancelable, and reads the
     * number of the chosen one. An empty answer takes defaultIndex if it is not -1. An invalid
     * answer asks again if repeatOnInvalid is set, else it cancels.
     * @return the index of the selected option, or -1 if the selection was cancelled
     */
    public int selectOption(String title, String[] options, String cancelLabel, int defaultIndex,
                            boolean cancelable, boolean repeatOnInvalid) throws CliException {
        printLine(title);
        for (int i = 0; i < options.length; i++) {
            // Continuation lines of a multi-line option are indented four spaces under its text.
            printLine("[" + (i + 1) + "] " + options[i].replace("\n", "\n    "));
        }
        if (cancelable) {
            printLine("[0] " + (cancelLabel != null ? cancelLabel : "Cancel"));
        }
        while (true) {
            // The default is shown 1-based, so defaultIndex 0 appears as "[1]".
            String answer = readAnswer("Enter a number" + (defaultIndex != -1 ? " [" + (defaultIndex + 1) + "]" : "") + ": ");
            // Without a default, an empty answer fails to parse and counts as invalid.
            if (answer.isEmpty() && defaultIndex != -1) {
                return defaultIndex;
            }
            try {
                int number = Integer.parseInt(answer);
                // 0 cancels only when cancelable; otherwise it is invalid, like an out-of-range
                // number.
                if (number == 0 && cancelable) {
                    return -1;
                } else if (number >= 1 && number <= options.length) {
                    // Turns the 1-based answer back into an index, so 3 gives 2.
                    return number - 1;
                }
            } catch (NumberFormatException e) {
                // asked again or cancelled below
            }
            if (!repeatOnInvalid) {
                return -1;
            }
        }
    }

    private String readAnswer(String prompt) throws CliException {
        // The prompt has no newline, so it is flushed to appear before input is read.
        System.out.print(prompt);
        System.out.flush();
        try {
            String line = in.readLine();
            // End of input is an error, not an empty answer, so the asking loops cannot repeat
            // forever.
            if (line == null) {
                throw new CliException("The console input has ended.");
            }
            return line.trim();
        } catch (IOException e) {
            throw new CliException(e.getMessage());
        }
    }
}
