/*
 * Reads a Reader to its end into a String in chunks of up to 1024 characters and throws a
 * ParseException as soon as the total passes a limit.
 */
package com._1c.installer.cli.commands.helpers;

import com._1c.installer.cli.commands.ParseException;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;

import javax.annotation.Nonnull;

public final class BoundedStreamReader {

    private static final int BUF_SIZE = 1024;

    @Nonnull
    public static String read(Reader reader, int maxChars) throws IOException {
        CharBuffer buf = CharBuffer.allocate(BUF_SIZE);
        StringBuilder ret = new StringBuilder(BUF_SIZE);
        int read = 0;
        // The limit is checked after each chunk is appended: with maxChars 1500, chunks of 1024
        // and 476 total exactly 1500 and pass, while one more character throws. The reader is left
        // open for the caller.
        while (reader.read(buf) != -1) {
            buf.flip();
            ret.append(buf);
            read += buf.remaining();
            if (read > maxChars) {
                throw new ParseException(IMessagesList.Messages.stdinIsTooLarge(maxChars));
            }
            buf.clear();
        }

        return ret.toString();
    }

    private BoundedStreamReader() {
        // utility class
    }

    @Localizable
    public interface IMessagesList {

        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Maximum text size {0} exceeded.")
        String stdinIsTooLarge(int maxChars);
    }

}
