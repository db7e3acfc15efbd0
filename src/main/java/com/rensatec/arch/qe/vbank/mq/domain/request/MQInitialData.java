/*
 * Models a fixed-layout initial-data segment that is built with defaults, built for a named
 * channel and queue manager, or decoded from a Netty buffer, and then written back by encode. The
 * two building constructors choose capability, size, heartbeat and identifier values by whether
 * the header's struct is a TSHStruct. The decoding constructor and encode walk the fields in the
 * same order. The one exception is the trailing 48-byte identifier, which encode always rebuilds
 * from the queue manager name and the current time.
 */
package com.rensatec.arch.qe.vbank.mq.domain.request;

import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageReply;
import com.rensatec.arch.qe.vbank.mq.domain.base.TSHStruct;
import com.google.common.base.Strings;

import io.netty.buffer.ByteBuf;
import io.netty.util.CharsetUtil;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Fluent accessors name each getter after its field, so calls in encode such as structId() read
 * these fields directly.
 */
@Accessors(fluent = true)
public class MQInitialData extends MQMessageReply {

	@Getter private String structId;
	@Getter private byte fapLeevel;
	@Getter private byte capFlag1;
	@Getter private byte eCapFlag1;
	@Getter private byte iniErrFlg1;
	@Getter private short reserverd;
	@Getter private short maxMsgBtch;
	@Getter private int maxTrSize;
	@Getter private int maxMsgSize;
	@Getter private int seqWrapVal;
	@Getter @Setter private String channelName;
	@Getter private byte capFlag2;
	@Getter private byte eCapFlag2;
	@Getter private short ccsid;
	@Getter @Setter private String qMgrName;
	@Getter private int hbInterval;
	@Getter private short eflLength;
	@Getter private byte iniErrFlg2;
	@Getter private byte reserved1;
	@Getter private short hdrpCprsLst;
	@Getter private byte[] msgCprsLst;
	@Getter private short reserved2;
	@Getter private int sslKeyRst;
	@Getter private int convBySkt;
	@Getter private byte capFlag3;
	@Getter private byte eCapFlag3;
	@Getter private short reserverd3;
	@Getter private int processId;
	@Getter private int threadId;
	@Getter private int traceId;
	@Getter @Setter private String prodId;
	@Getter private String mqmId;

	/**
	 * Builds an instance that holds only defaults. channelName, qMgrName and prodId stay null, so
	 * they must be set through their setters before encode, because encode calls trim on each of
	 * them.
	 */
	public MQInitialData(MQMessageHeader mqMessageHeader) {
		super(mqMessageHeader);
		this.structId = Strings.padEnd("ID",4, ' ');
		this.fapLeevel = (byte) 0x0a;
		this.capFlag1 = (byte) 0x26;
		this.eCapFlag1 = (byte) 0x00;
		this.iniErrFlg1 = (byte) 0x00;
		this.reserverd = (short) 0x00; 
		this.maxMsgBtch = (short) 0x00; 
		this.seqWrapVal = 0;
		this.channelName = null;
		this.eCapFlag2 = (byte) 0x00;
		this.ccsid = (short) 819; 
		this.qMgrName = null;   
		this.eflLength = (short) 106;
		this.iniErrFlg2 = (byte) 0x00;
		this.reserved1 = (byte) 0x00; 
		this.hdrpCprsLst = (short) 255; 
		// The compression list is 16 bytes: 0 in the first slot and -1 (0xFF) in the other 15.
		byte[] msgCprsLstAux = new byte[16];
		msgCprsLstAux[0]=0;
		for (int i = 1; i < msgCprsLstAux.length; i++) {
			msgCprsLstAux[i]= (byte) -1;
		}
		this.msgCprsLst = msgCprsLstAux;
		this.reserved2 = (short) 0x00;
		this.sslKeyRst = 0x00;
		this.convBySkt = 10; // Initial conversion buffer size = 10
		this.capFlag3 = (byte) 0x00;
		this.eCapFlag3 = (byte) 0x00;
		this.reserverd3 = (short) 0x00; 
		this.processId = 0;
		this.threadId = 0;
		this.traceId = 1; // Trace level
		this.prodId = null;
		this.maxTrSize = 32758;
		// The header's struct type decides the last four fields. A TSHStruct gets the larger
		// message size, heartbeat 1 and a padded fixed identifier; any other struct gets the
		// smaller size, heartbeat 300 and a null identifier.
		if (mqMessageHeader.struct() instanceof TSHStruct) {
			this.capFlag2 = (byte) 0x51;
			this.maxMsgSize = 104857600;
			this.hbInterval = 1;
			this.mqmId = Strings.padEnd("CHANNED_DATA", 48, ' ');    
		}else {
			this.capFlag2 = (byte) 0x00;
			this.maxMsgSize = 4194304;
			this.hbInterval = 300;
			this.mqmId = null;    
		}
	}

	/**
	 * Each argument is trimmed and then padded to its width (20, 48 and 12), so a null argument
	 * throws NullPointerException. padEnd never truncates, so a longer value keeps its full
	 * length.
	 */
	public MQInitialData(MQMessageHeader mqMessageHeader, String channelName, String qMrgName,
			String prodId) {
		super(mqMessageHeader);
		this.structId = Strings.padEnd("ID",4, ' ');
		this.fapLeevel = (byte) 0x0a;
		this.capFlag1 = (byte) 0x26;
		this.eCapFlag1 = (byte) 0x00;
		this.iniErrFlg1 = (byte) 0x00;
		this.reserverd = (short) 0x00; 
		this.maxMsgBtch = (short) 0x00; 
		this.seqWrapVal = 0;
		this.channelName = Strings.padEnd(channelName.trim(), 20, ' ');
		this.eCapFlag2 = (byte) 0x00;
		this.ccsid = (short) 819; 
		this.qMgrName = Strings.padEnd(qMrgName.trim(), 48, ' ');   
		this.eflLength = (short) 106;
		this.iniErrFlg2 = (byte) 0x00;
		this.reserved1 = (byte) 0x00; 
		this.hdrpCprsLst = (short) 255; // Header Compression List
		byte[] msgCprsLstAux = new byte[16];
		msgCprsLstAux[0]=0;
		for (int i = 1; i < msgCprsLstAux.length; i++) {
			msgCprsLstAux[i]= (byte) -1;
		}
		this.msgCprsLst = msgCprsLstAux;
		this.reserved2 = (short) 0x00;
		this.sslKeyRst = 0x00;
		this.convBySkt = 10; // Initial conversion buffer size = 10
		this.capFlag3 = (byte) 0x00;
		this.eCapFlag3 = (byte) 0x00;
		this.reserverd3 = (short) 0x00; 
		this.processId = 0;
		this.threadId = 0;
		this.traceId = 1; // Trace level
		this.prodId = Strings.padEnd(prodId.trim(), 12, ' ');
		this.maxTrSize = 32758;
		if (mqMessageHeader.struct() instanceof TSHStruct) {
			this.capFlag2 = (byte) 0x51;
			this.maxMsgSize = 104857600;
			this.hbInterval = 1;
			this.mqmId = Strings.padEnd("CHANNED_DATA", 48, ' ');    
		}else {
			// For a header that is not a TSHStruct, the identifier is the trimmed queue manager
			// name, an underscore and the current local time, padded to 48. For example, "QM1"
			// yields "QM1_" followed by the formatted time and trailing spaces.
			DateTimeFormatter pattern = DateTimeFormatter.ofPattern("yyy-MM-dd_HH.mm.ss");
			this.capFlag2 = (byte) 0x00;
			this.maxMsgSize = 4194304;
			this.hbInterval = 300;
			this.mqmId = Strings.padEnd(qMgrName.trim() + "_" + LocalDateTime.now().format(pattern), 48, ' ');    
		}
	}

	/**
	 * Reads the fields strictly in encode's order, because each field starts where the previous
	 * one ends. String fields are read as fixed byte counts and keep their padding spaces.
	 */
	public MQInitialData(MQMessageHeader mqMessageHeader, ByteBuf buffer) {
		super(mqMessageHeader);
		this.structId = buffer.readCharSequence(4,CharsetUtil.UTF_8).toString();
		this.fapLeevel = buffer.readByte();
		this.capFlag1 = buffer.readByte();
		this.eCapFlag1 = buffer.readByte();
		this.iniErrFlg1 = buffer.readByte();
		this.reserverd = buffer.readShort();
		this.maxMsgBtch = buffer.readShort();
		this.maxTrSize = buffer.readInt();
		this.maxMsgSize = buffer.readInt();
		this.seqWrapVal = buffer.readInt();
		this.channelName = buffer.readCharSequence(20,CharsetUtil.UTF_8).toString();
		this.capFlag2 = buffer.readByte();
		this.eCapFlag2 = buffer.readByte();
		this.ccsid = buffer.readShort();
		this.qMgrName = buffer.readCharSequence(48,CharsetUtil.UTF_8).toString();
		this.hbInterval = buffer.readInt();
		this.eflLength = buffer.readShort();
		this.iniErrFlg2 = buffer.readByte();
		this.reserved1 = buffer.readByte();
		this.hdrpCprsLst = buffer.readShort();
		byte[] msgCprsLstAux = new byte[16];
		// readBytes fills all 16 slots, so at least 16 readable bytes must remain or Netty throws
		// IndexOutOfBoundsException.
		buffer.readBytes(msgCprsLstAux);
		this.msgCprsLst = msgCprsLstAux;
		this.reserved2 = buffer.readShort();
		this.sslKeyRst = buffer.readInt();
		this.convBySkt = buffer.readInt();
		this.capFlag3 = buffer.readByte();
		this.eCapFlag3 = buffer.readByte();
		this.reserverd3 = buffer.readShort();
		this.processId = buffer.readInt(); 
		this.threadId = buffer.readInt(); 
		this.traceId = buffer.readInt(); 
		this.prodId = buffer.readCharSequence(12,CharsetUtil.UTF_8).toString();
		this.mqmId = buffer.readCharSequence(48,CharsetUtil.UTF_8).toString();
		// The reads above take 208 bytes, and skipping the rest leaves the buffer fully consumed
		// for the caller.
		buffer.skipBytes(buffer.readableBytes());//Los bytes restantes no se utilizan
	}

	/**
	 * The channel, queue manager and product id are trimmed and padded again on each call. For
	 * ASCII text no longer than their widths, they come out as exactly 20, 48 and 12 bytes.
	 */
	@Override
	public void encode(ByteBuf in) {
		DateTimeFormatter pattern = DateTimeFormatter.ofPattern("yyy-MM-dd_HH.mm.ss");
		in.writeCharSequence(structId(), CharsetUtil.UTF_8);
		in.writeByte(fapLeevel());
		in.writeByte(capFlag1());
		in.writeByte(eCapFlag1());
		in.writeByte(iniErrFlg1());
		in.writeShort(reserverd());
		in.writeShort(maxMsgBtch());
		in.writeInt(maxTrSize());
		in.writeInt(maxMsgSize());
		in.writeInt(seqWrapVal());
		in.writeCharSequence(Strings.padEnd(channelName().trim(), 20, ' '), CharsetUtil.UTF_8);
		in.writeByte(capFlag2());
		in.writeByte(eCapFlag2());
		in.writeShort(ccsid());
		in.writeCharSequence(Strings.padEnd(qMgrName().trim(), 48, ' '), CharsetUtil.UTF_8);
		in.writeInt(hbInterval());
		in.writeShort(eflLength());
		in.writeByte(iniErrFlg2());
		in.writeByte(reserved1());
		in.writeShort(hdrpCprsLst()); // Header Compression List
		in.writeBytes(msgCprsLst());
		in.writeShort(reserved2);
		in.writeInt(sslKeyRst); // Receiver SSL Key Reset Count
		in.writeInt(convBySkt); //Initial conversion buffer size
		in.writeByte(capFlag3);
		in.writeByte(eCapFlag3);
		in.writeShort(reserverd3);
		in.writeInt(processId);
		in.writeInt(threadId);
		in.writeInt(traceId);
		in.writeCharSequence(Strings.padEnd(prodId().trim(), 12, ' '),CharsetUtil.UTF_8);
		// This writes a fresh value built at call time rather than the mqmId field, so two encodes
		// of the same instance can differ.
		in.writeCharSequence(Strings.padEnd(qMgrName().trim() + "_" + LocalDateTime.now().format(pattern), 48, ' '),CharsetUtil.UTF_8);

	}
}
