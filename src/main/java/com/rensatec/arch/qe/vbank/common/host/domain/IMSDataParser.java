/*
 * Converts host messages between a ByteBuf and maps: parse yields header, body and caller-supplied
 * extra data, while writeHeader and write emit the same layout. Header fields are fixed-width text
 * whose names and lengths come from HostHeaders.HEADERS for the header type. Body fields are each
 * framed by a 0x01 byte, a three-digit index and a three-digit subindex. Parsing moves one reader
 * index through the prefix, the header and the body, in that order.
 */
package com.rensatec.arch.qe.vbank.common.host.domain;

import com.rensatec.arch.qe.vbank.common.host.contract.IndexFieldDescription;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;

import io.netty.buffer.ByteBuf;
import io.netty.util.CharsetUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class IMSDataParser {

	private IMSDataParser() {}
	
	/**
	 * Returns null when the buffer is too short or the type is unknown. header() is evaluated
	 * before body(), and both advance the same reader index. An additionalData key of header or
	 * body makes build() throw, because ImmutableMap rejects duplicate keys.
	 */
	public static Map<String,Object> parse(Map<?,IndexFieldDescription> fields, ByteBuf msg, Map<String,Object> additionalData){
		// QP02 messages carry no transaction code before the header type, so "QP02" stands at offset 1
		if(msg.isReadable(5) && msg.toString(msg.readerIndex()+1, 4, CharsetUtil.UTF_8).equals("QP02")) {
			String headerName = msg.slice(msg.readerIndex()+1, 4).toString(CharsetUtil.UTF_8);
			if(HostHeaders.HEADERS.containsKey(headerName)) {
				return ImmutableMap.<String,Object>builder()
						.put("header", header(msg.skipBytes(5),headerName))
						.put("body", body(fields,msg))
						.putAll(additionalData)
						.build();
			}
		}else {
			// writeHeader puts the transaction code and a space first. An eight-character code
			// therefore places the type at offsets 9 to 12 and the header fields from offset 13.
			if(msg.isReadable(13)) {
				String headerName = msg.slice(msg.readerIndex()+9, 4).toString(CharsetUtil.UTF_8);
				if(HostHeaders.HEADERS.containsKey(headerName)) {
					return ImmutableMap.<String,Object>builder()
							.put("header", header(msg.skipBytes(13),headerName))
							.put("body", body(fields,msg))
							.putAll(additionalData)
							.build();
				}
			}
		}
		return null;
	}

	/**
	 * Reads each field as length bytes, in the map's iteration order, so that order must match the
	 * wire layout.
	 */
	private static Map<String,Object> header(ByteBuf content, String headerName)  {
		ImmutableMap.Builder<String, Object> builder = ImmutableMap.<String, Object>builder().put("type", headerName);
		Map<String, Integer> fields = HostHeaders.HEADERS.get(headerName);
		fields.forEach((name,length)->{
			String value = content.readCharSequence(length,CharsetUtil.UTF_8).toString();
			builder.put(name, value);
		});
		return builder.build();
	}
	
	/**
	 * Fields whose description has nested entries are collected into lists of maps. A subindex
	 * that does not increase, or another list field, starts a new item, so subindices 1,2,1,2 give
	 * two items.
	 */
	private static Map<String,Object> body(Map<?,IndexFieldDescription> inputFields, ByteBuf content)  {
		Map<String, Object> builder = new HashMap<>();
		Map<String, Object> currentListItem = null;
		int currentItemSubindex = 0;
		int currentListIndex = -1;
		while(content.isReadable()) {
			byte b = content.readByte();
			// Each field: 0x01, 3-digit index, 3-digit subindex, value up to the next 0x01 or 0xff
			if(b==0x01) {
				int index = Integer.parseInt(content.readCharSequence(3,CharsetUtil.UTF_8).toString());
				int subIndex = Integer.parseInt(content.readCharSequence(3,CharsetUtil.UTF_8).toString());
				// forEachByte scans without moving the reader index and returns the position of
				// the next 0x01 or 0xff, or -1 if neither follows; a field with -1 is not stored.
				int endIndex = content.forEachByte((byte b2)->{
					return b2!=0x01&&b2!=(byte)0xff;
				});
				if(endIndex!=-1) {
					String value = value(content,endIndex);
					// The lookup key is the boxed int index, so the description map must be keyed
					// by Integer for a field to be found. Fields with unknown indices are read and
					// discarded.
					IndexFieldDescription field = inputFields.get(index);
					if(field!=null) {
						if(field.nested()==null) {
							builder.put(field.name(), value);
						}else {
							if(currentListItem==null||subIndex<=currentItemSubindex||index!=currentListIndex) {
								currentListItem = new HashMap<>();
								addListItem(builder, field, currentListItem);
								currentListIndex=index;
							}
							currentListItem.put(field.nested().get(subIndex).name(), value);
							currentItemSubindex=subIndex;
						}
					}
				}
			}
		}
		return builder;
	}

	private static void addListItem(Map<String, Object> builder, IndexFieldDescription field, Map<String, Object> currentListItem) {
		if(builder.containsKey(field.name())) {
			((List<Map<String, Object>>)builder.get(field.name())).add(currentListItem); 
		}else {
			List<Map<String,Object>> list = new ArrayList<>();
			list.add(currentListItem);
			builder.put(field.name(), list);
		}
	}

	/**
	 * Reads up to but not including endIndex, which leaves the delimiter for the body loop. Empty
	 * text becomes null.
	 */
	private static String value(ByteBuf content, int endIndex) {
		String value = content.readCharSequence(endIndex-content.readerIndex(),CharsetUtil.UTF_8).toString();
		if(value.isEmpty()) {
			return null;
		}
		return value;
	}

	/**
	 * Writes the prefix that parse expects, then every field of the header type. Each value comes
	 * from protocolData's headers when set there, otherwise from the defaults below. An unknown
	 * type throws UnsupportedOperationException naming it.
	 */
	public static void writeHeader(ByteBuf buffer, String transactionCode, Any input, Any protocolData, boolean hasContent) {
		String headerType = input.get("header").get("type").toString();
		Map<String, Integer> headerFields = HostHeaders.HEADERS.get(headerType);
		if(headerFields==null) throw new UnsupportedOperationException(headerType);
		Any header = input.get("header");
		if(!headerType.equalsIgnoreCase("QP02")) {
			buffer.writeCharSequence(transactionCode, CharsetUtil.UTF_8);
		}
		buffer.writeCharSequence(" ", CharsetUtil.UTF_8);
		buffer.writeCharSequence(headerType, CharsetUtil.UTF_8);		
		Any outputSpecifiedHeaders = MoreObjects.firstNonNull(protocolData.<Any>get("headers"), Any.wrapNull());
		headerFields.forEach((name,length)->writeHeader(buffer,hasContent, headerType,name,length,outputSpecifiedHeaders.<Any>get(name),header));
	}
	
	/**
	 * Defaults are written as shown and are not fitted to the field length. Example: autorizacion
	 * draws a number below 1000000000, so 42 is written as 000000042.
	 */
	private static void writeHeader(ByteBuf buffer, boolean hasContent, String headerType, String name, Integer length, Any value, Any incomingHeaders) {
		if(value.valueType()!=ValueType.INVALID) {
			writeHeader(buffer,value,length);
		}else {
			if(name.equals("versionAutorizacion")) {
				buffer.writeCharSequence("00", CharsetUtil.UTF_8);
			}else if(name.equals("autorizacion")) {
				buffer.writeCharSequence(Strings.padStart(Integer.toString(new Random().nextInt(1000000000)),9,'0'), CharsetUtil.UTF_8);
			}else if(name.equals("tipoSalidaDatos")) {
				buffer.writeCharSequence(hasContent?"01":"00", CharsetUtil.UTF_8);
			}else if(name.equals("codigoRetorno")) {
				if(headerType.equals("AA03")) {
					buffer.writeCharSequence(" ", CharsetUtil.UTF_8);
				}else {
					writeNumber(buffer,0,length);
				}
			}else {
				buffer.writeCharSequence(incomingHeaders.get(name).toString(), CharsetUtil.UTF_8);
			}
		}
	}

	/**
	 * Numbers are zero-padded on the left and other values space-padded on the right; only the
	 * first length characters are kept. For example, 12345 in three places gives 123, and AB in
	 * four places gives AB followed by two spaces.
	 */
	private static void writeHeader(ByteBuf buffer, Any any, Integer length) {
		if(any.valueType()==ValueType.NUMBER) {
			writeNumber(buffer, any.toInt(), length);
		}else {
			writeString(buffer, any.toString(), length);
		}
	}

	private static void writeString(ByteBuf buffer, String string, Integer length) {
		buffer.writeCharSequence(Strings.padEnd(string, length, ' ').substring(0, length),CharsetUtil.UTF_8);
	}

	/**
	 * Pass a negative parent at the top level. Array elements are written as objects against the
	 * nested descriptions, with this field's index as parent. Null or absent values write an empty
	 * field, which parse reads back as null.
	 */
	public static void write(ByteBuf buffer,Any data,Collection<IndexFieldDescription> fieldDescs, int parent) {
		Map<String,Any> fields = data.asMap();
		fieldDescs.forEach(field->{
			Any value = fields.get(field.name());
			if(value!=null) {
				if(value.valueType()==ValueType.ARRAY) {
					value.asList().forEach(item->write(buffer, item, field.nested().values(),field.index()));
				}else if(value.valueType()==ValueType.NULL) {
					write(buffer,field,"",parent);
				}else {
					write(buffer,field,value.object(),parent);	
				}
			}else {
				write(buffer,field,"",parent);
			}			
		});
	}
	
	/**
	 * Nested under field 12, field 3 writes 0x01, 012, 003 and then its text; at the top level,
	 * field 7 writes 007 then 000. No terminator is added, because the next 0x01 ends the value.
	 */
	private static void write(ByteBuf buffer, IndexFieldDescription desc, Object field, int parent) {
		buffer.writeByte(0x01);
		writeIndex(buffer, parent>-1?parent:desc.index());
		writeIndex(buffer, parent>-1?desc.index():0);
		buffer.writeCharSequence(field.toString(), CharsetUtil.UTF_8);
	}

	private static void writeIndex(ByteBuf buff, Integer index) {
		buff.writeCharSequence(Strings.padStart(index.toString(), 3, '0'), CharsetUtil.UTF_8);
	}

	private static void writeNumber(ByteBuf buffer, int i, Integer length) {
		buffer.writeCharSequence(Strings.padStart(Integer.toString(i), length, '0').substring(0, length),CharsetUtil.UTF_8);
	}

}
