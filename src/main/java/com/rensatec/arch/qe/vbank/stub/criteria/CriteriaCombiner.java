/*
 * Chooses how CombinedCriteria joins its children's Where results.
 */
package com.rensatec.arch.qe.vbank.stub.criteria;

public enum CriteriaCombiner {
    OR, AND
}
