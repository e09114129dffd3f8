/*
 * Parses one line of the text command protocol into the ProtocolCommand passed in. The line is a
 * letter-only command name followed by space-separated params written as name(value). A single
 * cursor, _pos, walks the string, and each helper starts at it and leaves it just past what it
 * consumed, so the helpers must run in the order parse() uses: name, whitespace, then param and
 * whitespace until the end. A malformed param throws a RuntimeException carrying the input and the
 * cursor, while a rejected name is only logged. For example, "Msg id(7) text(a\)b)" gives name
 * Msg, id "7" and text "a)b".
 */
package de.evrizo.im.protocol;

import de.evrizo.im.util.Logger;

public class CommandParser {

    private String _strCmd = null;
    private ProtocolCommand _cmd = null;

    private int _pos = 0;

    public CommandParser(String strCmd, ProtocolCommand cmd) {
        _strCmd = strCmd;
        _cmd = cmd;
        _pos = 0;
    }

    /**
     * An empty or unknown name is only logged and parsing goes on, so the command can keep a null
     * name while its params still get parsed.
     */
    public void parse() throws RuntimeException {
        try {
            _cmd.setName(parseName());
        } catch (Exception e) { // catching only name errors here
            Logger.e("Error while calling parseName() or setName() in CommandParser. ", e);
        }

        // At least one space must follow the name unless the line ends there; "Msg(x)" throws here
        // because '(' directly follows the name.
        skipWhiteSpace();

        while (!finished()) {
            parseParam();
            skipWhiteSpace();
        }
    }

    public String parseName() {
        int oldPos = _pos;

        // Stops at the first non-letter, so the name is empty when the line starts with a digit or
        // symbol.
        while (!finished() && isLetter(_strCmd.charAt(_pos)))
            _pos++;

        return _strCmd.substring(oldPos, _pos);
    }

    public void parseParam() throws RuntimeException {
        String name = parseParamName();
        skip('(');
        String value = parseParamValue();
        skip(')');
        _cmd.setParam(name, value);
    }

    public void skip(char c) throws RuntimeException {
        // Needs _pos inside the string; at the end, charAt throws StringIndexOutOfBoundsException
        // instead.
        if (_strCmd.charAt(_pos) != c)
            throw new RuntimeException(_strCmd + "; n=" + _pos);
        _pos++;
    }

    public String parseParamName() throws RuntimeException {
        int oldPos = _pos;

        // Only letters and digits are allowed, and reaching the end before '(' throws, so every
        // param name needs a parenthesised value.
        for (;;) {
            if (_strCmd.charAt(_pos) == '(')
                break;

            if (isLetter(_strCmd.charAt(_pos)) || isNumber(_strCmd.charAt(_pos)))
                _pos++;
            else
                throw new RuntimeException(_strCmd + "; n=" + _pos);

            if (finished())
                throw new RuntimeException(_strCmd + "; n=" + _pos);
        }

        return _strCmd.substring(oldPos, _pos);
    }

    public String parseParamValue() throws RuntimeException {
        String value = "";

        if (finished())
            throw new RuntimeException(_strCmd + "; n=" + _pos);

        for (;;) {
            if (_strCmd.charAt(_pos) == ')')
                break;

            char c = _strCmd.charAt(_pos);

            // Escapes are \\, \(, \), \n, \r and \l, where \l stands for '|'; any other escaped
            // character throws. This undoes ProtocolCommand.escape.
            if (c == '\\') {
                _pos++;
                if (finished())
                    throw new RuntimeException(_strCmd + "; n=" + _pos);

                switch (_strCmd.charAt(_pos)) {
                    case '\\':
                        value += '\\';
                        break;

                    case '(':
                        value += '(';
                        break;

                    case ')':
                        value += ')';
                        break;

                    case 'n':
                        value += '\n';
                        break;

                    case 'r':
                        value += '\r';
                        break;

                    case 'l':
                        value += '|';
                        break;

                    default:
                        throw new RuntimeException(_strCmd + "; n=" + _pos);

                }
            } else
                value += c;

            _pos++;

            // Input that runs out before the closing ')' throws; on success the loop leaves _pos
            // on ')' for parseParam to skip.
            if (finished())
                throw new RuntimeException(_strCmd + "; n=" + _pos);
        }

        return value;
    }

    public void skipWhiteSpace() throws RuntimeException {
        if (!finished() && !isWhitespace(_strCmd.charAt(_pos)))
            throw new RuntimeException(_strCmd + "; n=" + _pos);

        while (!finished() && isWhitespace(_strCmd.charAt(_pos)))
            _pos++;
    }

    private boolean finished() {
        return _pos >= _strCmd.length();
    }

    public static boolean isLetter(char symbol) {
        return (symbol >= 'a' && symbol <= 'z') || (symbol >= 'A' && symbol <= 'Z');
    }

    public static boolean isNumber(char symbol) {
        return symbol >= '0' && symbol <= '9';
    }

    public static boolean isWhitespace(char symbol) {
        // Only the ASCII space counts, so a tab between params makes skipWhiteSpace throw.
        return symbol == ' ';
    }
}
