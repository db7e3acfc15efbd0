/*
 * Splits an inbound byte stream into whole BER-encoded elements, the form LDAP messages take. The
 * overridden length reader handles both BER length forms and counts any extra length bytes, so the
 * superclass cuts frames from the tag byte through the end of the content.
 */
package com.rensatec.arch.qe.vbank.ldap;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.nio.ByteOrder;

public class Asn1FrameDecoder extends LengthFieldBasedFrameDecoder{

	
	public Asn1FrameDecoder(int maxFrameLength) {
		// Length field at offset 1, nominal length 1, no adjustment, nothing stripped, so each
		// frame keeps its tag and length bytes.
		super(maxFrameLength,1,0,1,0);
	}
	
	@Override
	protected Object decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
        if(in.readableBytes()>=2) {
            return super.decode(ctx, in);
        }
        return null;
    }
	
	// BER length: short form is the byte itself, long form gives the number of following length bytes
	@Override
    protected long getUnadjustedFrameLength(ByteBuf buf, int offset, int length, ByteOrder order) {
        int index=buf.readerIndex();
        buf.skipBytes(1);
        int size = buf.readByte() & 0xFF;
        // Example: 30 82 01 00 gives lengthLength 2 and value 256, so 258 is returned and the
        // frame is 2 + 258 = 260 bytes.
        if(size>128) {
            int lengthLength = size - 128;
            
            // Returning lengthLength makes the frame longer than the bytes on hand, so the
            // superclass waits for more data.
            if(buf.readableBytes()<lengthLength) {
                buf.readerIndex(index);
                return lengthLength;
            }
            
            byte[] lengthData = new byte[lengthLength];
            buf.readBytes(lengthData);
            
            // The reader index is restored so the superclass still takes the frame from its tag
            // byte.
            buf.readerIndex(index);
            
            return (long) unsignedInt(lengthData) + lengthLength;
        }else {
            buf.readerIndex(index);
            return size;
        }
    }
	
    /**
     * Big-endian unsigned value of the length bytes, capped at Integer.MAX_VALUE so a huge length
     * stays positive.
     */
    private static int unsignedInt(byte[] data) {
    	
    	long number=0;
    	
    	for(int i=0; i<data.length ; i++) {
    		
    		number=(number<<8) | (data[i] & 0xFF);
    		
    		if(number>Integer.MAX_VALUE) {
    			return Integer.MAX_VALUE;
    		}
    		
    	}
    	
        return (int) number;
    }

	
	
}
