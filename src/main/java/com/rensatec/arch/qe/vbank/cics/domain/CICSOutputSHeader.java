/*
 * Member-less marker interface for output headers, such as PS10OutputHeader.
 */
package com.rensatec.arch.qe.vbank.cics.domain;

public interface CICSOutputSHeader {

}
