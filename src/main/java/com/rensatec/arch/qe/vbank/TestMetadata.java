/*
 * Test identification that Jackson builds through the annotated constructor and exposes by fluent
 * getters.
 */
package com.rensatec.arch.qe.vbank;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
@Getter
public class TestMetadata {

	private final String featureName;
	private final String testName;
	private final String tagName;

	/**
	 * Parameters bind by property name, not position; testName comes first here, although the
	 * fields list featureName first.
	 */
	@JsonCreator
	public TestMetadata(@JsonProperty("testName") String testName, @JsonProperty("featureName") String featureName, @JsonProperty("tagName") String tagName) {
		this.featureName = featureName;
		this.testName = testName;
		this.tagName = tagName;
	}

}
