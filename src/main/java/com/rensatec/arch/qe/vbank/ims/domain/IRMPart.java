/*
 * Immutable holder for the fields of an IMS request header part. Lombok's builder creates it, and
 * fluent getters read each field under its own name, such as imsLength() or clientId().
 */
package com.rensatec.arch.qe.vbank.ims.domain;

import java.util.EnumSet;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

@Builder
@Getter
@Accessors(fluent = true)
public class IRMPart {

	private final Short imsLength;

	private final ArchitecturalLevel architecturalLevel;

	private final EnumSet<F0> f0;

	private final String messageId;

	private final Short nakReasonCode;

	private final Short reserved;

	private final EnumSet<F5> f5;

	private final Byte timeout;

	private final SocketConnectionType socketConnectionType;

	private final EncodingSchema encodingSchema;

	private final String clientId;

}
