// Stand-in for the simplyti API path pattern (not served by any registry), written from this project's callers.
package com.simplyti.service.api.builder;

import com.google.common.collect.ImmutableMap;
import com.google.re2j.Pattern;

import java.util.Map;
import java.util.regex.Matcher;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * A path template such as /accounts/{id}: each {name} matches one path segment and is captured
 * in its own group; the rest of the template is a regular expression.
 */
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode(of = "template")
public class PathPattern {

	private static final java.util.regex.Pattern PARAM = java.util.regex.Pattern.compile("\\{([^/}]+)\\}");

	private final String template;
	private final Pattern pattern;
	private final Map<String, Integer> pathParamNameToGroup;

	private PathPattern(String template, Pattern pattern, Map<String, Integer> pathParamNameToGroup) {
		this.template = template;
		this.pattern = pattern;
		this.pathParamNameToGroup = pathParamNameToGroup;
	}

	public static PathPattern build(String template) {
		ImmutableMap.Builder<String, Integer> groups = ImmutableMap.builder();
		StringBuilder regex = new StringBuilder();
		Matcher matcher = PARAM.matcher(template);
		int group = 0;
		while (matcher.find()) {
			groups.put(matcher.group(1), ++group);
			matcher.appendReplacement(regex, "([^/]+)");
		}
		matcher.appendTail(regex);
		return new PathPattern(template, Pattern.compile(regex.toString()), groups.build());
	}

	@Override
	public String toString() {
		return template;
	}

}
