/*
 * Unchecked exception that carries no message or cause of its own.
 */
package com.rensatec.arch.qe.vbank.stub.exception;

public class NoBackendFoundException extends RuntimeException {

}
