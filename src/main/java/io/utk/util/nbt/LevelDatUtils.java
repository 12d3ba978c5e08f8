/*
 * Converts between level.dat bytes and a Level. read checks the 8-byte header and then walks the
 * root compound recursively through readPayload. write serialises the root through writePayload
 * into memory first, so the header can carry the body's exact length. The map stores no tag ids,
 * so on writing typeOf maps each value's Java class back to an id. Numbers, array lengths and
 * string lengths are all little-endian.
 */
package io.utk.util.nbt;

import io.utk.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes Minecraft PE's level.dat: an 8-byte header (storage version and length of the
 * rest, both little-endian ints) followed by one little-endian NBT compound tag.
 */
public class LevelDatUtils {

    /**
     * Tag ids as stored in the file. END closes a compound and carries no name or payload.
     */
    private static final byte END = 0, BYTE = 1, SHORT = 2, INT = 3, LONG = 4, FLOAT = 5, DOUBLE = 6,
            BYTE_ARRAY = 7, STRING = 8, LIST = 9, COMPOUND = 10, INT_ARRAY = 11, LONG_ARRAY = 12;

    /**
     * A list tag: its element type is kept so an empty list is written back as it was read.
     */
    public static class TagList {
        public final byte elementType;
        public final List<Object> values;

        public TagList(byte elementType, List<Object> values) {
            this.elementType = elementType;
            this.values = values;
        }
    }

    /**
     * @throws IOException if the file can't be read or isn't a level.dat.
     */
    public static Level read(File file) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(FileUtils.readBytes(file)).order(ByteOrder.LITTLE_ENDIAN);
        try {
            // Every get advances the buffer's position, so parsing reads strictly in file order.
            int storageVersion = buffer.getInt();
            int length = buffer.getInt();
            // The declared length must be non-negative and fit in the bytes after the header; a
            // 100-byte file allows at most 92.
            if (length < 0 || length > buffer.remaining())
                throw new IOException("level.dat header gives " + length + " bytes but only " + buffer.remaining() + " follow: " + file);
            if (buffer.get() != COMPOUND) throw new IOException("level.dat doesn't start with a compound tag: " + file);
            readString(buffer); // the root's name, empty in level.dat
            @SuppressWarnings("unchecked")
            Map<String, Object> root = (Map<String, Object>) readPayload(buffer, COMPOUND);
            return new Level(storageVersion, root);
        } catch (java.nio.BufferUnderflowException e) {
            throw new EOFException("level.dat is cut short: " + file);
        }
    }

    /**
     * Writes the level with the storage version it was read with, replacing the file.
     */
    public static void write(Level level, File file) throws IOException {
        ByteArrayOutputStream nbt = new ByteArrayOutputStream();
        nbt.write(COMPOUND);
        // The root compound is written with an empty name, which is two zero length bytes.
        writeString(nbt, "");
        writePayload(nbt, level.getRoot());

        // The storage version is written back unchanged. The length counts everything after these
        // 8 bytes: the root's id, its empty name and its payload.
        ByteBuffer header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(level.getStorageVersion()).putInt(nbt.size());
        // FileOutputStream truncates the existing file, and the header and body go out only after
        // the whole body has been built.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            nbt.writeTo(out);
        }
    }

    /**
     * Reads one tag's payload, without its id or name, for the given type, recursing for lists and
     * compounds. Numbers come out little-endian because read set the buffer's order.
     */
    private static Object readPayload(ByteBuffer in, byte type) throws IOException {
        switch (type) {
            case BYTE: return in.get();
            case SHORT: return in.getShort();
            case INT: return in.getInt();
            case LONG: return in.getLong();
            case FLOAT: return in.getFloat();
            case DOUBLE: return in.getDouble();
            case BYTE_ARRAY: {
                // checkedLength rejects a count larger than the bytes left before the array is
                // allocated.
                byte[] values = new byte[checkedLength(in)];
                in.get(values);
                return values;
            }
            case STRING: return readString(in);
            case LIST: {
                // A list's header is one element-type byte and an int count, and its elements
                // follow as bare payloads with no names. An empty list is read without ever
                // looking at its type, but a non-empty list of END elements reaches the default
                // case and fails.
                byte elementType = in.get();
                int size = checkedLength(in);
                List<Object> values = new ArrayList<>(size);
                for (int i = 0; i < size; i++) values.add(readPayload(in, elementType));
                return new TagList(elementType, values);
            }
            case COMPOUND: {
                Map<String, Object> tags = new LinkedHashMap<>();
                byte tagType;
                // Named tags follow until an END byte. A repeated name keeps the later value, at
                // the first one's position in the map.
                while ((tagType = in.get()) != END) {
                    String name = readString(in);
                    tags.put(name, readPayload(in, tagType));
                }
                return tags;
            }
            case INT_ARRAY: {
                int[] values = new int[checkedLength(in)];
                // A count that passes checkedLength but needs more than the remaining bytes (4 per
                // int) runs out mid-loop, and the underflow ends in read's EOFException.
                for (int i = 0; i < values.length; i++) values[i] = in.getInt();
                return values;
            }
            case LONG_ARRAY: {
                long[] values = new long[checkedLength(in)];
                for (int i = 0; i < values.length; i++) values[i] = in.getLong();
                return values;
            }
            default:
                throw new IOException("Unknown NBT tag type " + type);
        }
    }

    /**
     * Rules out negative counts and counts larger than the bytes left, so a corrupt length can't
     * allocate more elements than there are bytes in the file.
     */
    private static int checkedLength(ByteBuffer in) throws IOException {
        int length = in.getInt();
        if (length < 0 || length > in.remaining()) throw new IOException("Invalid NBT length " + length);
        return length;
    }

    /**
     * The length prefix is read as unsigned 16 bits, so 0xFFFF means 65535, not -1. The bytes are
     * decoded as UTF-8.
     */
    private static String readString(ByteBuffer in) {
        byte[] bytes = new byte[in.getShort() & 0xFFFF];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * A null value, or any class not listed here (such as Boolean or a plain List), ends the write
     * with an IOException.
     */
    private static byte typeOf(Object value) throws IOException {
        if (value instanceof Byte) return BYTE;
        if (value instanceof Short) return SHORT;
        if (value instanceof Integer) return INT;
        if (value instanceof Long) return LONG;
        if (value instanceof Float) return FLOAT;
        if (value instanceof Double) return DOUBLE;
        if (value instanceof byte[]) return BYTE_ARRAY;
        if (value instanceof String) return STRING;
        if (value instanceof TagList) return LIST;
        if (value instanceof Map) return COMPOUND;
        if (value instanceof int[]) return INT_ARRAY;
        if (value instanceof long[]) return LONG_ARRAY;
        throw new IOException("No NBT tag type for " + value);
    }

    @SuppressWarnings("unchecked")
    private static void writePayload(ByteArrayOutputStream out, Object value) throws IOException {
        // One 8-byte little-endian scratch buffer per call; each numeric case fills it from
        // position 0 and writes only the bytes its type uses.
        ByteBuffer number = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        switch (typeOf(value)) {
            // write(int) keeps the low 8 bits, so a Byte of -1 is written as 0xFF.
            case BYTE: out.write((Byte) value); break;
            case SHORT: out.write(number.putShort((Short) value).array(), 0, 2); break;
            case INT: out.write(number.putInt((Integer) value).array(), 0, 4); break;
            case LONG: out.write(number.putLong((Long) value).array(), 0, 8); break;
            case FLOAT: out.write(number.putFloat((Float) value).array(), 0, 4); break;
            case DOUBLE: out.write(number.putDouble((Double) value).array(), 0, 8); break;
            case BYTE_ARRAY: {
                byte[] values = (byte[]) value;
                writeInt(out, values.length);
                out.write(values);
                break;
            }
            case STRING: writeString(out, (String) value); break;
            case LIST: {
                TagList list = (TagList) value;
                // elementType is written as it was read, so an empty list keeps its declared type.
                // Each element's bytes still come from its own Java class.
                out.write(list.elementType);
                writeInt(out, list.values.size());
                for (Object element : list.values) writePayload(out, element);
                break;
            }
            case COMPOUND: {
                // Each entry goes out as id, name, payload in the map's iteration order, the
                // reverse of readPayload's compound case. END then closes the compound.
                for (Map.Entry<String, Object> tag : ((Map<String, Object>) value).entrySet()) {
                    out.write(typeOf(tag.getValue()));
                    writeString(out, tag.getKey());
                    writePayload(out, tag.getValue());
                }
                out.write(END);
                break;
            }
            case INT_ARRAY: {
                int[] values = (int[]) value;
                writeInt(out, values.length);
                for (int v : values) writeInt(out, v);
                break;
            }
            case LONG_ARRAY: {
                long[] values = (long[]) value;
                writeInt(out, values.length);
                for (long v : values) out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array(), 0, 8);
                break;
            }
        }
    }

    /**
     * Little-endian, so 300 is written as 2C 01 00 00.
     */
    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array(), 0, 4);
    }

    private static void writeString(ByteArrayOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The prefix counts UTF-8 bytes, not characters. At most 65535 bytes fit, so 30000
        // three-byte characters (90000 bytes) are refused.
        if (bytes.length > 0xFFFF) throw new IOException("NBT string too long (" + bytes.length + " bytes)");
        // Low byte first, matching the little-endian getShort in readString.
        out.write(bytes.length & 0xFF);
        out.write((bytes.length >> 8) & 0xFF);
        out.write(bytes, 0, bytes.length);
    }
}
