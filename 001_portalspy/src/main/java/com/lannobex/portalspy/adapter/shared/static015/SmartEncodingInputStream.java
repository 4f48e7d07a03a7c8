package com.lannobex.portalspy.adapter.shared.static015;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Guesses the charset of a text stream from its first bytes: a byte order mark (UTF-8, UTF-16),
 * else UTF-8 when they are valid UTF-8 holding non-ASCII characters, else ISO-8859-1 when they
 * are not valid UTF-8, else (plain ASCII) the default charset. The stream and its reader give
 * the whole content, without the byte order mark.
 */
public class SmartEncodingInputStream extends InputStream
{
    private final InputStream in;
    private final Charset charset;

    public SmartEncodingInputStream(InputStream is, int bufferLength, Charset defaultCharset)
        throws IOException
    {
        byte[] buffer = new byte[bufferLength];
        int length = 0;
        int read = 0;
        while (length < bufferLength && (read = is.read(buffer, length, bufferLength - length)) != -1) {
            length += read;
        }
        boolean eof = read == -1;

        int bom = 0;
        if (startsWith(buffer, length, 0xEF, 0xBB, 0xBF)) {
            charset = StandardCharsets.UTF_8;
            bom = 3;
        } else if (startsWith(buffer, length, 0xFE, 0xFF)) {
            charset = StandardCharsets.UTF_16BE;
            bom = 2;
        } else if (startsWith(buffer, length, 0xFF, 0xFE)) {
            charset = StandardCharsets.UTF_16LE;
            bom = 2;
        } else if (isAscii(buffer, length)) {
            charset = defaultCharset;
        } else if (isUTF8(buffer, length, eof)) {
            charset = StandardCharsets.UTF_8;
        } else {
            charset = StandardCharsets.ISO_8859_1;
        }
        InputStream head = new ByteArrayInputStream(buffer, bom, length - bom);
        in = eof ? head : new SequenceInputStream(head, is);
    }

    public Charset getEncoding()
    {
        return charset;
    }

    public Reader getReader()
    {
        return new InputStreamReader(this, charset);
    }

    @Override
    public int read() throws IOException
    {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        return in.read(b, off, len);
    }

    @Override
    public void close() throws IOException
    {
        in.close();
    }

    private static boolean startsWith(byte[] buffer, int length, int... prefix)
    {
        if (length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if ((buffer[i] & 0xFF) != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    private static boolean isAscii(byte[] buffer, int length)
    {
        for (int i = 0; i < length; i++) {
            if (buffer[i] < 0) {
                return false;
            }
        }
        return true;
    }

    /** Valid UTF-8, allowing a character cut off at the end of the buffer when the stream goes on. */
    private static boolean isUTF8(byte[] buffer, int length, boolean eof)
    {
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT);
        ByteBuffer bytes = ByteBuffer.wrap(buffer, 0, length);
        CharBuffer chars = CharBuffer.allocate(length);
        CoderResult result = decoder.decode(bytes, chars, eof);
        if (result.isError()) {
            return false;
        }
        return !eof || !decoder.flush(chars).isError();
    }
}
