package com.dalrivio.tools;

public class NumberFormatter {

    // Formats the value in scientific notation, raising the precision until the
    // string (with a leading space for positive values) is _p characters long.
    public static String format(double _v, int _p) {
        String buffer = null;

        if (_v == 0) {
            // Zero returns a fixed nine-character string whatever _p is.
            return "0        ";
        }

        for (int i = 0; i < _p; i++) {
            // For example, "%.2E" of 1234.5 gives "1.23E+03", which is nine characters with the
            // leading space.
            buffer = String.format("%." + i + "E", _v);
            if (_v > 0) {
                buffer = " " + buffer;
            }
            if (buffer.length() == _p) {
                return buffer;
            }
        }

        // If no precision gives exactly _p characters, the last attempt is returned. For _p <= 0
        // that is null.
        return buffer;
    }
}
