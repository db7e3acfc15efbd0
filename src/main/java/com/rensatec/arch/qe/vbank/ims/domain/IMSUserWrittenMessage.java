/*
 * Immutable value, built with the Lombok builder, holding the fields the encoder writes after the
 * IRM header. Builder fields left unset stay null. A null string is encoded as eight spaces, but a
 * null commitMode or messageType makes encode throw NullPointerException at getValue.
 */
package com.rensatec.arch.qe.vbank.ims.domain;

import java.util.EnumSet;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

@Builder
@Accessors(fluent = true)
public class IMSUserWrittenMessage {
  @Getter
  private final EnumSet<F1> f1;
  @Getter
  private final CommitMode commitMode;
  @Getter
  private final EnumSet<F3> f3flags;
  @Getter
  private final MessageType messageType;
  @Getter
  private final String transactionCode;
  @Getter
  private final String datastoreName;
  @Getter
  private final String logicalTerminal;
  @Getter
  private final String racfUserId;
  @Getter
  private final String racfGroupName;
  @Getter
  private final String racfPassword;
}
