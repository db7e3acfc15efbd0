/*
 * Default methods classify a response by its runtime type instead of a stored kind field.
 */
package com.rensatec.arch.qe.vbank.ims.domain;

public interface IMSResponse {
  default boolean isCompleteStatusMessage() {
    return this instanceof CompleteStatusMesssageResponse;
  }

  default boolean isRequestStatusMessage() {
    return this instanceof RequestStatusMessageResponse;
  }
}
