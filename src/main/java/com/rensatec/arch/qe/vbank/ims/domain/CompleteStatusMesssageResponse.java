/*
 * Holds the two flag sets of a complete-status response; IMSResponse.isCompleteStatusMessage
 * recognizes it by its type.
 */
package com.rensatec.arch.qe.vbank.ims.domain;

import java.util.Set;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class CompleteStatusMesssageResponse implements IMSResponse {
  public static final String COMPLETE_STATUS_MESSAGE = "*CSMOKY*";

  @Getter
  private final Set<CSMFlag1> flag1;
  @Getter
  private final Set<CSMPrlvlFlag> csmPrlvlFlags;

  /**
   * Stores the given sets without copying, so later changes made by the caller show through the
   * getters.
   */
  public CompleteStatusMesssageResponse(final Set<CSMFlag1> flag1, final Set<CSMPrlvlFlag> csmPrlvlFlags) {
    this.flag1 = flag1;
    this.csmPrlvlFlags = csmPrlvlFlags;
  }
}
