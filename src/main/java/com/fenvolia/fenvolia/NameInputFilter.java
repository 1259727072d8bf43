/*
 * Limits input to ASCII letters, digits, underscore and hyphen and caps the field's length,
 * telling the listener when input is rejected or cut. filter returns null to accept the incoming
 * range unchanged, an empty string to reject it, or a shorter sequence to insert instead. The
 * filtered and truncated fields hold state only within one call and are reset before it returns.
 */
package com.fenvolia.fenvolia;

import android.text.InputFilter;
import android.text.Spanned;

public class NameInputFilter implements InputFilter {
    private final FilteredListener listener;
    private int MAX_CHARACTERS;
    private String OKAY_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890_-";
    private boolean filtered;
    private boolean truncated;

    public NameInputFilter(FilteredListener listener) {
        this(listener, 15);
    }

    public NameInputFilter(FilteredListener listener, int max) {
        this.listener = listener;
        MAX_CHARACTERS = max;
        filtered = false;
        truncated = false;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence out = null;
        int i;
        for (i = start; i < end; i++) {
            // Skip any characters not explicitly allowed.
            if (OKAY_CHARACTERS.indexOf(source.charAt(i)) == -1) {
                // Special case: final space in multi-character input
                if (!filtered && end - start > 1 && i == end - 1 && source.charAt(i) == ' ') {
                    out = source.subSequence(start, end - 1);
                } else {
                    out = "";
                    filtered = true;
                }
            }
        }
        if (!filtered) {
            // out is null here, or the input without its final space.
            // Check for anything to allow into the string and/or perform a substitution.
            int keep = MAX_CHARACTERS - (dest.length() - (dend - dstart));
            if (keep <= 0) {
                out = "";
                truncated = true;
            } else if (keep < (end - start)) {
                // Truncating
                int charAtEnd = start + keep;
                // Don't split surrogate pairs.
                if (Character.isHighSurrogate(source.charAt(charAtEnd - 1))) {
                    --charAtEnd;
                    if (charAtEnd == start) {
                        out = "";
                        truncated = true;
                    }
                }
                if (!truncated) {
                    out = source.subSequence(start, charAtEnd);
                    // The listener hears of truncation only when the input alone exceeds the cap;
                    // input cut because the field is nearly full is shortened silently.
                    if ((end - start) > MAX_CHARACTERS) {
                        truncated = true;
                    }
                }
            }
        }

        if (filtered) {
            listener.onFiltered();
        }
        if (truncated) {
            listener.onTruncated();
        }
        filtered = false;
        truncated = false;
        return out;
    }

    public static abstract class FilteredListener {
        public abstract void onFiltered();
        public abstract void onTruncated();
    }
}
