// Replacement for the platform's setup console helpers (the platform library is not available):
// questions answered on standard input; an empty answer takes the offered default, 'exitsetup'
// leaves the setup.
package com.torrotro.deployit.setup;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;

public class SetupHelperMethods {
    private static final String EXIT_SETUP = "exitsetup";

    public static void printEmptyLine() {
        System.out.println();
    }

    public static boolean getBooleanResponse(boolean defaultValue) {
        while (true) {
            String answer = getStringResponse(defaultValue ? "yes" : "no").toLowerCase();
            if (answer.equals("yes") || answer.equals("y")) {
                return true;
            }
            if (answer.equals("no") || answer.equals("n")) {
                return false;
            }
            System.out.println("Illegal value, please answer yes or no.");
        }
    }

    public static String getStringResponse(String defaultValue) {
        System.out.print((defaultValue == null || defaultValue.isEmpty() ? "" : "[" + defaultValue + "]") + ": ");
        String answer = readLine().trim();
        return answer.isEmpty() ? defaultValue : answer;
    }

    public static int getValidIntegerResponse(int defaultValue) {
        while (true) {
            String answer = getStringResponse(String.valueOf(defaultValue));
            try {
                return Integer.parseInt(answer);
            } catch (NumberFormatException e) {
                System.out.println("Illegal number, please enter a valid number.");
            }
        }
    }

    /**
     * Asks the password twice until both entries match; the console hides it when there is one.
     */
    public static String getConfirmedPassword() {
        while (true) {
            String password = readPassword("New password: ");
            String confirmation = readPassword("Repeat password: ");
            if (password.equals(confirmation)) {
                return password;
            }
            System.out.println("Passwords do not match, please try again.");
        }
    }

    private static String readPassword(String prompt) {
        Console console = System.console();
        if (console == null) {
            System.out.print(prompt);
            return readLine();
        }
        char[] password = console.readPassword(prompt);
        return password == null ? exitOnEnd() : checkExit(new String(password));
    }

    /**
     * Reads one line from standard input byte by byte, so that nothing beyond the line is taken
     * from the stream.
     */
    private static String readLine() {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int c;
            while ((c = System.in.read()) != -1 && c != '\n') {
                if (c != '\r') {
                    line.write(c);
                }
            }
            if (c == -1 && line.size() == 0) {
                return exitOnEnd();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read the answer", e);
        }
        return checkExit(line.toString());
    }

    private static String checkExit(String answer) {
        if (EXIT_SETUP.equalsIgnoreCase(answer.trim())) {
            System.out.println("Exiting setup.");
            System.exit(1);
        }
        return answer;
    }

    private static String exitOnEnd() {
        throw new IllegalStateException("The setup input ended before all questions were answered.");
    }
}
