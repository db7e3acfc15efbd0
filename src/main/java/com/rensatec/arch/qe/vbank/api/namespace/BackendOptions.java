/*
 * Lists backend options and parses their names ignoring case.
 */
package com.rensatec.arch.qe.vbank.api.namespace;

public enum BackendOptions {
  CLOSE;

  public static BackendOptions parse(String value) {
    for (BackendOptions option : BackendOptions.values()) {
      if (value.equalsIgnoreCase(option.name())) {
        return option;
      }
    }
    // Unmatched names yield null, not an exception.
    return null;
  }
}
