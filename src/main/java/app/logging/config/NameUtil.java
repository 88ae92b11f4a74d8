/*
 * Finds the first '.' or '$' at or after offset, or -1 if neither occurs; for "a.b$c" from 0, i=1
 * and j=3, so it returns 1.
 */
package app.logging.config;

public class NameUtil {
    public static int indexOfSeparator(String name, int offset) {
        int i = name.indexOf('.', offset);
        int j = name.indexOf('$', offset);

        if (i == -1 && j == -1)
            return -1;

        if (i == -1)
            return j;

        if (j == -1)
            return i;

        return (i < j) ? i : j;
    }

}
