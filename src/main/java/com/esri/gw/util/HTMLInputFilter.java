package com.esri.gw.util;

/**
 * Makes user input safe to show in a page: the characters that start markup are escaped,
 * and with escapeQuotes so are quotes.
 */
public class HTMLInputFilter
{
    private final boolean escapeQuotes;

    public HTMLInputFilter(final boolean escapeQuotes)
    {
        this.escapeQuotes = escapeQuotes;
    }

    public String filter(final String input)
    {
        if(input == null)
            return null;
        final StringBuilder out = new StringBuilder(input.length());
        for(int i = 0; i < input.length(); i++)
        {
            final char c = input.charAt(i);
            if(c == '<')
                out.append("&lt;");
            else if(c == '>')
                out.append("&gt;");
            else if(escapeQuotes && c == '"')
                out.append("&quot;");
            else if(escapeQuotes && c == '\'')
                out.append("&#39;");
            else
                out.append(c);
        }
        return out.toString();
    }
}
