/*
 * Reads a WAVE file's title, artist, album and year from the INFO list in its RIFF header. read
 * checks the RIFF and WAVE ids, then walks the chunks one at a time, skipping each by its size
 * until it finds a LIST chunk of type INFO. That list is read whole into memory and passed to
 * parseInfo, which walks its sub-chunks in the same way.
 */
package com.bradator.jordansandhupunjabisongs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Tags of a track file, read from the LIST/INFO chunk of a RIFF/WAVE file. A tag the file does
 * not hold stays null.
 */
class TrackTags {
    /** A larger INFO list is taken for a damaged file rather than read into memory. */
    private static final int MAX_INFO_SIZE = 1024 * 1024;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * A later sub-chunk with the same id overwrites the earlier text.
     */
    public String title;
    public String artist;
    public String album;
    public String year;

    /**
     * Reads the chunks of a RIFF/WAVE file from the stream until the LIST/INFO chunk.
     * @return The tags, or null when the stream is not a WAVE file or holds none of the tags.
     * @throws IOException When the stream cannot be read.
     */
    static TrackTags read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] id = new byte[4];
        in.readFully(id);
        if (!is(id, "RIFF"))
            return null;
        // The RIFF size is not needed, since the walk stops at the INFO list or at the end of the
        // stream.
        readSize(in);
        in.readFully(id);
        if (!is(id, "WAVE"))
            return null;

        while (true) {
            try {
                in.readFully(id);
            } catch (EOFException e) {
                return null; // the last chunk ended without an INFO list
            }
            long size = readSize(in);
            // Chunks start on even offsets, so an odd size gets one pad byte: a size of 5 takes 6
            // bytes.
            long padded = size + (size & 1);
            // Only a list of at least 4 bytes has a list type to read.
            if (is(id, "LIST") && size >= 4) {
                in.readFully(id);
                if (is(id, "INFO")) {
                    if (size - 4 > MAX_INFO_SIZE)
                        return null;
                    // The check above keeps the size within int range.
                    byte[] info = new byte[(int) (size - 4)];
                    in.readFully(info);
                    return parseInfo(info);
                }
                // The 4-byte list type has already been read, so 4 fewer bytes are skipped.
                skipFully(in, padded - 4);
            } else {
                skipFully(in, padded);
            }
        }
    }

    /**
     * Sub-chunks of the INFO list: 4-byte id, 32-bit little-endian size, zero-terminated text,
     * padded to an even length.
     */
    private static TrackTags parseInfo(byte[] info) {
        TrackTags tags = new TrackTags();
        boolean found = false;
        int pos = 0;
        while (pos + 8 <= info.length) {
            String id = new String(info, pos, 4, UTF_8);
            long size = (info[pos + 4] & 0xffL) | (info[pos + 5] & 0xffL) << 8
                    | (info[pos + 6] & 0xffL) << 16 | (info[pos + 7] & 0xffL) << 24;
            pos += 8;
            // A sub-chunk that runs past the end of the list ends the walk, and the tags found
            // before it are kept.
            if (size > info.length - pos)
                break;
            int length = (int) size;
            // Trailing zero bytes are dropped, so a size of 6 holding "Tone" and two zeros gives 4
            // bytes of text.
            while (length > 0 && info[pos + length - 1] == 0)
                length--;
            String text = new String(info, pos, length, UTF_8).trim();
            if ("INAM".equals(id)) {
                tags.title = text;
                found = true;
            } else if ("IART".equals(id)) {
                tags.artist = text;
                found = true;
            } else if ("IPRD".equals(id)) {
                tags.album = text;
                found = true;
            } else if ("ICRD".equals(id)) {
                tags.year = text;
                found = true;
            }
            pos += size + (size & 1);
        }
        return found ? tags : null;
    }

    private static boolean is(byte[] id, String name) {
        return id[0] == name.charAt(0) && id[1] == name.charAt(1)
                && id[2] == name.charAt(2) && id[3] == name.charAt(3);
    }

    /** A chunk size: unsigned 32-bit little-endian. */
    private static long readSize(DataInputStream in) throws IOException {
        // readInt reads big-endian, so the bytes are reversed and the sign is masked off: bytes 10
        // 00 00 00 give 16.
        return Integer.reverseBytes(in.readInt()) & 0xffffffffL;
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            // skip may return 0 before the end of the stream; reading one byte tells the end apart
            // from a skip that made no progress.
            if (skipped <= 0) {
                if (in.read() < 0)
                    throw new EOFException();
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
