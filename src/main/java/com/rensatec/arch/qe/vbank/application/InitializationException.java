/*
 * Unchecked exception carrying a message and its underlying cause.
 */
package com.rensatec.arch.qe.vbank.application;

public class InitializationException extends RuntimeException {

  public InitializationException(String msg, Throwable e) {
    super(msg, e);
  }

}
