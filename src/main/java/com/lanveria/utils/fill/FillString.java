/*
 * Substitutes each {name} in a pattern with the string form of the data's value for name, copying
 * the text between matches unchanged.
 */
package com.lanveria.utils.fill;

import com.lanveria.Tote;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills each {name} of a pattern with the value under name in the data.
 */
public class FillString {
    /**
     * A name is one or more non-brace characters, so in {{a}} only the inner {a} matches and an
     * empty {} stays as text.
     */
    private static final Pattern NAME = Pattern.compile("\\{([^{}]+)\\}");
    private final String pattern;

    public FillString(String pattern) {
        this.pattern = pattern;
    }

    public String with(Tote data) throws FillException {
        Matcher matcher = NAME.matcher(pattern);
        StringBuffer filled = new StringBuffer();
        while (matcher.find()) {
            Object value = data.get(matcher.group(1));
            // An absent key and a key mapped to null both fail here.
            if (value == null)
                throw new FillException("No value for {" + matcher.group(1) + "} in the data");
            // quoteReplacement keeps $ and backslashes in the value literal instead of reading
            // them as group references.
            matcher.appendReplacement(filled, Matcher.quoteReplacement(value.toString()));
        }
        return matcher.appendTail(filled).toString();
    }
}
