package com.calnelio.tsm.secureElementLayer.protocol;

/**
 * Cursor over script lines such as "EXCHANGE: 9000". Each line is read by the expect or read
 * method matching its keyword.
 */
public final class ResponseScript {

    private String[] script;
    private int index = -1;

    /**
     * Reset and store the given Script
     *
     * @param script script of response APDUs to set.
     */
    public ResponseScript(String[] script) {
        // The array is kept as given, not copied. Index -1 means advance must be called before the
        // first read, or script[-1] throws.
        this.script = script;
        index = -1;
    }

    /**
     * Text after the first colon, trimmed. Example: "OPEN : OK " gives "OK". A line with no colon
     * or ending in a colon gives "".
     */
    private static String extractValue(String data) {
        String value = "";
        int separatorIndex = data.indexOf(":");
        if (separatorIndex != -1) {
            if (separatorIndex != data.length() - 1) {
                value = data.substring(separatorIndex + 1);
                value = value.trim();
            }
        }
        return value;
    }

    public final void advance() {
        // No bound check. Reading after passing the last line throws
        // ArrayIndexOutOfBoundsException.
        index++;
    }

    /**
     * Reads the current statement, expected to be an "open".
     * If the statement is not an open an exception is thrown to notify the caller about the unexpected response (the
     * script fails to respect the business logic).
     *
     * @return true if the open statement succeeded (value OK), false otherwise.
     * @throws Exception if the unexpected response (the script fails to respect the business logic).
     */
    public final boolean expectOpen() throws Exception {
        boolean openSuccess = false;
        String statement = script[index];
        // The keyword is matched case-sensitively anywhere in the line. The value is compared to
        // OK ignoring case.
        if (statement.indexOf("OPEN") != -1) {
            String value = extractValue(statement);
            openSuccess = (value.equalsIgnoreCase("OK")) ? true : false;
        } else
            throw new Exception("[Script issue] Unexpected response script at index " + index + " (OPEN expected)");

        return openSuccess;
    }

    /**
     * Reads the current statement, expected to be a "close".
     * If the statement is not a close an exception is thrown to notify the caller about the unexpected response (the
     * script fails to respect the business logic).
     *
     * @return true if the close statement succeeded (value OK), false otherwise.
     * @throws Exception if the unexpected response (the script fails to respect the business logic).
     */
    public final boolean expectClose() throws Exception {
        boolean closeSuccess = false;
        String statement = script[index];
        if (statement.indexOf("CLOSE") != -1) {
            String value = extractValue(statement);
            closeSuccess = (value.equalsIgnoreCase("OK")) ? true : false;
        } else
            throw new Exception("[Script issue] Unexpected response script at index " + index + " (CLOSE expected)");

        return closeSuccess;
    }

    /**
     * Reads the current statement, expected to be an "exchange".
     * If the statement isn't an exchange an Exception is thrown to notify the caller about the unexpected response (the
     * script fails to respect the business logic).
     *
     * @return the value of the exchange statement (empty if none).
     * @throws Exception if the unexpected response (the script fails to respect the business logic).
     */
    public final String readExchange() throws Exception {
        String value = "";
        String statement = script[index];
        // A line without a value returns "" rather than throwing.
        if (statement.indexOf("EXCHANGE") != -1) {
            value = extractValue(statement);
        } else
            throw new Exception("[Script issue] Unexpected response script at index " + index + " (EXCHANGE expected)");

        return value;
    }

    /**
     * Reads the current statement, expected to be an "exchange".
     * False is returned if the value of the statement is EXCEPTION.
     *
     * @return the exchange statement succeeded (true), failed (false).
     * @throws Exception if the statement isn't an exchange statement.
     */
    public final boolean exchangeSucceeded() throws Exception {
        // Starts as true. Only the value EXCEPTION, in any case, counts as failure; an empty value
        // counts as success.
        boolean exchangeSuccess = true;
        String statement = script[index];
        if (statement.indexOf("EXCHANGE") != -1) {
            String value = extractValue(statement);
            if (value.equalsIgnoreCase("EXCEPTION")) exchangeSuccess = false;
        } else
            throw new Exception("[Script issue] Unexpected response script at index " + index + " (EXCHANGE expected)");

        return exchangeSuccess;
    }

}
