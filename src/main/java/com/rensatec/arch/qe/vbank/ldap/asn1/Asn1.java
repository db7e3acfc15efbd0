/*
 * Reads and writes the BER tag-length-value elements of LDAP messages on Netty buffers. Each
 * reader checks the tag byte, decodes the length with size and returns either a decoded value or a
 * slice of the source, and it moves the source's reader index past the element. The wrapping
 * writers put the tag and the writeSize length into a small header buffer. They then join that
 * header with the already encoded content in a composite. The content length comes from
 * readableBytes, so the content must be complete before it is wrapped.
 */
package com.rensatec.arch.qe.vbank.ldap.asn1;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.CompositeByteBuf;
import io.netty.util.CharsetUtil;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class Asn1 {

    /**
     * Accepts only the context-specific class, whose top two bits are 10. The low six bits keep
     * the constructed flag, so tag 0xA3 gives type 0x23 and tag 0x80 gives 0. The data is a slice
     * that shares the source's memory.
     */
    public static Asn1Context readContext(ByteBuf byteBuf) {
        byte type = byteBuf.readByte();
        int contextType = type & 0xc0;
        Preconditions.checkArgument(contextType == 0x80, "Expected context type, found " + contextType);
        int context = type & 0x3f;
        int size = size(byteBuf);
        return new Asn1Context(context, byteBuf.readSlice(size));
    }

    /**
     * ORs 0x80 into type, so the constructed bit 0x20 must already be in it: 0x23 becomes 0xA3.
     * The values are joined first so that the header can carry their total length.
     */
    public static ByteBuf writeContext(ByteBufAllocator alloc, byte type, ByteBuf ... values) {
        CompositeByteBuf content = alloc.compositeBuffer();
        for (ByteBuf value: values) {
            content.addComponent(true, value);
        }

        ByteBuf pre = alloc.buffer();
        pre.writeByte(type | 0x80);
        writeSize(pre, content.readableBytes());

        CompositeByteBuf buff = alloc.compositeBuffer();
        buff.addComponent(true, pre);
        buff.addComponent(true, content);
        return buff;

    }

    /**
     * Works like readContext, but for the application class 0x40: tag 0x63 gives type 0x23.
     */
    public static Asn1Application readApplication(ByteBuf byteBuf) {
        byte type = byteBuf.readByte();
        int applicationType = type & 0xc0;
        Preconditions.checkArgument(applicationType == 0x40, "Expected Application type, found " + applicationType);
        int application = type & 0x3f;
        int size = size(byteBuf);
        return new Asn1Application(application, byteBuf.readSlice(size));
    }

    /**
     * A first byte of 128 or less is the length itself. Above 128, its low bits count the
     * big-endian length bytes that follow, so 0x82 0x01 0x2C gives 300. The check against the
     * readable bytes keeps every later readSlice or readBytes of that length in bounds.
     */
    public static int size(ByteBuf byteBuf) {
        int size = byteBuf.readByte() & 0xff;
        if (size > 128) {
            int lengthLength = size - 128;
            byte[] lengthData = new byte[lengthLength];
            byteBuf.readBytes(lengthData);
            size = unsignedInt(lengthData);
        }
        Preconditions.checkArgument(size >= 0 && size <= byteBuf.readableBytes(),
                "Declared length " + size + " exceeds available bytes " + byteBuf.readableBytes());
        return size;
    }

    /**
     * Shifts left after every byte except the last: {0x01, 0x2C} gives 0x012C = 300, and an empty
     * array gives 0.
     */
    private static int unsignedInt(byte[] data) {
        int number = 0;
        for (int i = 0; i < data.length; i++) {
            number |= data[i] & 0xff;
            if (i < (data.length - 1)) {
                number <<= 8;
            }
        }
        return number;
    }



    /**
     * Returns a slice of exactly the SEQUENCE content and leaves the source at the next element.
     */
    public static ByteBuf readSequence(ByteBuf byteBuf) {
        byte startSequence = byteBuf.readByte();
        Preconditions.checkArgument(startSequence == 0x30, "LDAP sequence expected");
        int size = size(byteBuf);
        return byteBuf.readSlice(size);
    }

    public static ByteBuf writeSequence(ByteBufAllocator alloc, ByteBuf data) {
        ByteBuf pre = alloc.buffer();
        pre.writeByte(0x30);
        writeSize(pre, data.readableBytes());

        CompositeByteBuf composite = alloc.compositeBuffer();
        composite.addComponent(true, pre);
        composite.addComponent(true, data);
        return composite;

    }

    public static String readString(ByteBuf byteBuf) {
        byte type = byteBuf.readByte();
        Preconditions.checkArgument(type == 0x04, "Expected String type, found " + type);
        int size = size(byteBuf);
        return byteBuf.readCharSequence(size, CharsetUtil.UTF_8).toString();
    }

    /**
     * The content bytes are read as an unsigned big-endian number, so 02 02 00 C8 gives 200.
     */
    public static int readInteger(ByteBuf byteBuf) {
        byte type = byteBuf.readByte();
        Preconditions.checkArgument(type == 0x02, "Expected Integer type, found " + type);
        int size = size(byteBuf);
        byte[] data = new byte[size];
        byteBuf.readBytes(data);
        return unsignedInt(data);
    }

    public static boolean readBoolean(ByteBuf byteBuff) {
        byte type = byteBuff.readByte();
        Preconditions.checkArgument(type == 0x01, "Expected Boolean type, found " + type);
        byteBuff.skipBytes(1); // skip size 1
        // Any content byte other than 0xFF reads as false.
        return byteBuff.readByte() == (byte)0xff;
    }

    public static ByteBuf writeBoolean(ByteBufAllocator alloc,boolean value) {
        ByteBuf buffer = alloc.buffer();
        buffer.writeByte(0x01);
        buffer.writeByte(1);
        buffer.writeByte(value ? 255: 0);
        return buffer;
    }

    /**
     * Matches the single content byte against getValue of each constant of enumClass. A byte that
     * no constant has throws IllegalStateException.
     */
    public static <T extends Asn1Enum> T readEnum(ByteBuf byteBuff, Class<T> enumClass) {
        byte type = byteBuff.readByte();
        Preconditions.checkArgument(type == 0x0A, "Expected Enum type, found " + type);
        byteBuff.skipBytes(1); // skip size 1
        byte readByte = byteBuff.readByte();

        for (T enumValue: enumClass.getEnumConstants()) {
            if (enumValue.getValue() == readByte) {
                return enumValue;
            }
        }
        throw new IllegalStateException("Unkwnown " + enumClass.getName() + " for byte value " + readByte);
    }

    /**
     * The length counts UTF-8 bytes, not chars: "é" is written as 04 02 C3 A9.
     */
    public static void writeString(ByteBuf byteBuf, String value) {
        byteBuf.writeByte(0x04);
        byte[] charsetArray = value.getBytes(CharsetUtil.UTF_8);
        writeSize(byteBuf, charsetArray.length);
        byteBuf.writeBytes(charsetArray);
    }

    /**
     * Short form for lengths up to 127. From 128 on it writes 0x80 plus the byte count, then the
     * bytes big-endian: 300 becomes 0x82 0x01 0x2C.
     */
    public static void writeSize(ByteBuf byteBuf, int length) {
        if (length >= 128) {
            int bytes = numberOfBytes(length);
            byte[] data = new byte[bytes + 1];
            data[0] = (byte)(128 + bytes);
            // For 70000 (0x011170), bytes is 3, so the prefix is 0x83 and shifts of 16, 8 and 0
            // emit 01 11 70.
            int offset = (bytes - 1) * 8; // first byte offset;
            for (int i = 1; i < data.length; i++) {
                data[i] = (byte)(length >>> (offset == 1 ? 0 : offset));
                offset = offset - 8;
            }
            byteBuf.writeBytes(data);
        } else {
            byteBuf.writeByte(length);
        }
    }

    /**
     * Fills data from the last slot with the lowest byte, so numOfBytes 2 and 200 give 00 C8.
     * Bytes above numOfBytes are dropped.
     */
    public static void writeDecomposedInteger(ByteBuf byteBuf, int numOfBytes, int length) {
        byte[] data = new byte[numOfBytes];
        for (int i = data.length - 1; i >= 0; i--) {
            data[i] = (byte)(length & 0xFF);
            length >>= 8;
        }
        byteBuf.writeBytes(data);
    }

    /**
     * The do-while gives at least 1: both 0 and 255 give 1, and 256 gives 2.
     */
    private static int numberOfBytes(int number) {
        int n = 0;
        do {
            n++;
            number >>= 8;
        } while(number != 0);
        return n;
    }

    /**
     * A null value is written as an empty string, 04 00.
     */
    public static ByteBuf writeString(ByteBufAllocator alloc, String value) {
        ByteBuf buffer = alloc.buffer();
        if (value == null) {
            writeString(buffer, "");
        } else {
            writeString(buffer, value);
        }
        return buffer;
    }

    /**
     * Writes the same SEQUENCE header as writeSequence, but over several buffers joined in order.
     * With no contents the result is 30 00.
     */
    public static ByteBuf writeContainer(ByteBufAllocator alloc, ByteBuf ... contents) {
        CompositeByteBuf containerComposite = alloc.compositeBuffer();
        for (ByteBuf content: contents) {
            containerComposite.addComponent(true, content);
        }
        CompositeByteBuf composite = alloc.compositeBuffer();
        ByteBuf pre = alloc.buffer();
        pre.writeByte(0x30);
        writeSize(pre, containerComposite.readableBytes());
        return composite.addComponent(true, pre).addComponent(true, containerComposite);

    }


    /**
     * Each string becomes an OCTET STRING, with null written as empty, inside a SET (0x31).
     */
    public static ByteBuf writeSet(ByteBufAllocator alloc, List<String> values) {
        ByteBuf[] set = new ByteBuf[values.size()];
        for (int i = 0; i < set.length; i++) {
            set[i] = writeString(alloc, values.get(i));
        }
        return writeSet(alloc, set);
    }

    public static ByteBuf writeSet(ByteBufAllocator alloc, ByteBuf ... set) {
        CompositeByteBuf setComposite = alloc.compositeBuffer();
        for (ByteBuf content: set) {
            setComposite.addComponent(true, content);
        }
        CompositeByteBuf composite = alloc.compositeBuffer();
        ByteBuf pre = alloc.buffer();
        pre.writeByte(0x31);
        writeSize(pre, setComposite.readableBytes());
        return composite.addComponent(true, pre).addComponent(true, setComposite);
    }

    /**
     * Every element of the SET must be an OCTET STRING, or readString throws. The input 31 00
     * gives an empty immutable list.
     */
    public static List<String> readStringSet(ByteBuf byteBuf) {
        byte startSequence = byteBuf.readByte();
        Preconditions.checkArgument(startSequence == 0x31, "LDAP Set expected");
        int size = size(byteBuf);
        ByteBuf content = byteBuf.readSlice(size);
        ImmutableList.Builder<String> builder = ImmutableList.builder();
        while (content.isReadable()) {
            builder.add(Asn1.readString(content));
        }
        return builder.build();
    }

    /**
     * ORs the application class 0x40 into code, so 0x23 gives tag 0x63. With no contents, code
     * 0x02 gives just 42 00.
     */
    public static ByteBuf writeApplication(int code, ByteBufAllocator alloc, ByteBuf ... contents) {
        CompositeByteBuf setComposite = alloc.compositeBuffer();
        for (ByteBuf content: contents) {
            setComposite.addComponent(true, content);
        }
        CompositeByteBuf composite = alloc.compositeBuffer();
        ByteBuf pre = alloc.buffer();
        pre.writeByte(0x40 | code);
        writeSize(pre, setComposite.readableBytes());
        return composite.addComponent(true, pre).addComponent(true, setComposite);
    }

    /**
     * Writes the minimal content length: 300 becomes 02 02 01 2C. A leading zero byte keeps a
     * top bit from reading as negative: 200 becomes 02 02 00 C8.
     */
    public static ByteBuf writeInteger(ByteBufAllocator alloc, int intValue) {
        ByteBuf buffer = alloc.buffer();
        buffer.writeByte(0x02);
        int numberOfBytes = numberOfBytes(intValue);
        // Shifting by numberOfBytes * 8 - 1 picks the top bit of the highest byte to be written,
        // and one byte is added if that bit is set. For 200, 200 >>> 7 is 1, so 200 takes two
        // bytes.
        numberOfBytes += (intValue >>> (numberOfBytes * 8 - 1)) & 1;
        buffer.writeByte(numberOfBytes);
        writeDecomposedInteger(buffer, numberOfBytes, intValue);
        return buffer;
    }

    /**
     * Always writes three bytes (tag 0x0A, length 1, then the value), which is the only form
     * readEnum reads.
     */
    public static ByteBuf writeEnum(ByteBufAllocator alloc, byte value) {
        ByteBuf buffer = alloc.buffer();
        buffer.writeByte(0x0A);
        writeSize(buffer, 1);
        buffer.writeByte(value);
        return buffer;
    }
}
