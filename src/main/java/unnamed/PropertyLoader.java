/*
 * Loads a properties-style text resource from the classpath into a Hashtable of string keys and
 * values, decoding it as UTF-8. parse reads lines through readLine and skips blank lines and
 * comment lines. It joins continued lines using isContinued, splits each line into key and value
 * at the first unescaped separator, and passes both through unescape.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UTFDataFormatException;
import java.util.Hashtable;

public final class PropertyLoader {

  private Hashtable table = new Hashtable();

  public PropertyLoader(String path) {
    load(path);
  }

  private boolean load(String path) {
    InputStream is = null;
    Class clazz = "".getClass();
    try {
      is = clazz.getResourceAsStream(path);
      if (is == null) return false;
      // A fresh table is made only once the resource is found, so a missing resource keeps the
      // previous table.
      table = new Hashtable();
      parse(is);
    } catch (UTFDataFormatException e) {
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (is != null) is.close();
      } catch (IOException e) {
      }
    }
    // Because table is never null here, false comes only from a missing resource.
    return table != null;
  }

  private synchronized void parse(InputStream is)
            throws IOException {
    final String ws = " \t\r\n\f";
    String line;
    String value;
    InputStreamReader isr;
    isr = new InputStreamReader(is, "UTF-8");

    while ((line = readLine(isr)) != null) {
      int len = line.length();
      if (len > 0) {
        int firstOfKey = 0;
        while ((firstOfKey < len) &&
               (ws.indexOf(line.charAt(firstOfKey)) != -1)) {
          firstOfKey++;
        }

        // A line whose first non-blank char is '#' or '!' is a comment.
        if ((firstOfKey != len) && (line.charAt(firstOfKey) != '#') &&
            (line.charAt(firstOfKey) != '!')) {

          // Each pass drops the trailing backslash, strips the next line's leading whitespace and
          // appends it. If the stream ends, an empty line is appended instead.
          while (isContinued(line)) {
            String nextLine = readLine(isr);
            if (nextLine == null)
              nextLine = "";

            String loppedLine = line.substring(0, len - 1);

            int startIndex = 0;
            for (startIndex = 0; startIndex < nextLine.length(); startIndex++)
              if (ws.indexOf(nextLine.charAt(startIndex)) == -1)
                break;
            nextLine = nextLine.substring(startIndex, nextLine.length());

            line = new String(loppedLine + nextLine);
            len = line.length();
          }


          int separatorIndex = firstOfKey;
          while (separatorIndex < len) {
            char currentChar = line.charAt(separatorIndex);
            // A backslash skips the char after it, so "a\=b" keeps '=' inside the key.
            if (currentChar == '\\')
              separatorIndex++;
            else if ("=: \t\r\n\f".indexOf(currentChar) != -1)
              break;
            separatorIndex++;
          }


          // Skips whitespace, then at most one '=' or ':', then more whitespace. Example: "  key =
          // value" gives key "key" (indexes 2 to 5) and a value starting at index 8.
          int valueIndex = separatorIndex;
          while (valueIndex < len) {
            if (ws.indexOf(line.charAt(valueIndex)) == -1)
              break;
            valueIndex++;
          }
          if (valueIndex < len)
            if ("=:".indexOf(line.charAt(valueIndex)) != -1)
              valueIndex++;
          while (valueIndex < len) {
            if (ws.indexOf(line.charAt(valueIndex)) == -1)
              break;
            valueIndex++;
          }

          String key = line.substring(firstOfKey, separatorIndex);
          // A line with no separator becomes a key with an empty value.
          value = (separatorIndex < len) ? line.substring(valueIndex, len)
                  : "";

          key = unescape(key);
          value = unescape(value);

          table.put(key, value);
        }
      }
    }
  }

  /**
   * Reads chars up to '\r' or '\n'. With "\r\n", the '\n' produces an extra empty line, which
   * parse skips. End of stream with nothing read gives null.
   */
  private static String readLine(InputStreamReader isr)
            throws IOException {
    StringBuffer buffer = new StringBuffer("");
    int input = isr.read();
    if (input == -1)
      return null;
    while (input != -1) {
      if (((char) input == '\r') || ((char) input == '\n'))
        return buffer.toString();
      buffer.append((char) input);
      input = isr.read();
    }
    if (buffer.length() > 0)
      return buffer.toString();
    else
      return null;
  }

  private static boolean isContinued(String line) {
    int slashCount = 0;
    int index = line.length() - 1;
    // Counts the trailing backslashes, and an odd count means the last one escapes the line end.
    // Two backslashes therefore end the line.
    while ((index >= 0) && (line.charAt(index--) == '\\'))
      slashCount++;
    return slashCount % 2 == 1;
  }

  private static String unescape(String escaped) {
    final int len = escaped.length();
    int i = 0;
    final StringBuffer buffer = new StringBuffer(len);
    char c;
    int ch;
    while (i < len) {
      c = escaped.charAt(i++);
      if (c == '\\') {
        c = escaped.charAt(i++);
        if (c == 'u') {
          ch = 0;
          for (int x = 0; x < 4; x++) {
            c = escaped.charAt(i++);
            switch (c) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
              // Each hex digit shifts in 4 bits. Example: "0041" gives ch 65.
              ch = (ch << 4) + c - '0';
              break;
            case 'a':
            case 'b':
            case 'c':
            case 'd':
            case 'e':
            case 'f':
              ch = (ch << 4) + 10 + c - 'a';
              break;
            case 'A':
            case 'B':
            case 'C':
            case 'D':
            case 'E':
            case 'F':
              ch = (ch << 4) + 10 + c - 'A';
              break;
            default:
              // One non-hex digit replaces the whole result with "???".
              return "???";
            }
          }
          buffer.append((char) ch);
          continue;
        }
        if (c == 't')
          c = '\t';
        else if (c == 'r')
          c = '\r';
        else if (c == 'n')
          c = '\n';
        else if (c == 'f')
          c = '\f';
        buffer.append(c);
      } else {
        buffer.append(c);
      }
    }
    String retVal = buffer.toString();
    return retVal;
  }
}
