/*
 * Request-status response holding a flag set, an OTMA reason code, and return and reason codes;
 * IMSResponse.isRequestStatusMessage recognizes it through its interface.
 */
package com.rensatec.arch.qe.vbank.ims.domain;

import java.util.Set;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class DefaultRequestStatusMessageResponse implements RequestStatusMessageResponse {
  public static final String REQUEST_STATUS_MESSAGE = "*REQSTS*";

  @Getter
  private final Set<RSMFlag1> flag1;
  @Getter
  private final short otmaReasonCode;
  /**
   * Boxed, but the constructor takes an int, so this is never null.
   */
  @Getter
  private final Integer returnCode;
  @Getter
  private final Integer reasonCode;

  public DefaultRequestStatusMessageResponse(final Set<RSMFlag1> flag1, final short otmaReasonCode, final int returnCode, final int reasonCode) {
    this.flag1 = flag1;
    this.otmaReasonCode = otmaReasonCode;
    this.returnCode = returnCode;
    this.reasonCode = reasonCode;
  }

  /**
   * A null flag1 set makes this throw NullPointerException; an empty set gives false.
   */
  public boolean requiresAck() {
    return flag1.contains(RSMFlag1.ACK_REQUIRED);
  }
}
