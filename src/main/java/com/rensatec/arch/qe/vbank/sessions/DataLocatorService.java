package com.rensatec.arch.qe.vbank.sessions;

import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;
import com.jsoniter.output.JsonStream;

import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.NoArgsConstructor;

/**
 * This service helps to locate in JSON the location of certain session data. It extracts a value from that location,
 * and writes a substitution value into it
 */
@NoArgsConstructor
public class DataLocatorService {

    private final InternalLogger log = InternalLoggerFactory.getInstance(getClass());

    /**
     * Tries to get an {@link Any} on a {@link JsonIterator}'s {@link Any} data given an specific path.
     * If the locator is not found, or the data is null or an empty string, a null {@link Any} will be
     * returned
     *
     * @param data    data from where the locator expression should be extracted
     * @param locator a locator in the data
     * @return An {@link Any} with the located data as a string, or a null {@link Any} if the {@code data} is null
     * or empty, or the locator doesn't match in {@code data}.
     */
    public Any getValueFromPath(Any data, String locator) {
        try {
            log.debug(String.format("getLocatorValue: %s", locator));
            String jsonString = JsonStream.serialize(data);
            if (jsonString.equals("\"\"") || jsonString.equals("''") || jsonString.equals("null")) {
                return Any.wrapNull();
            }
            String value = Objects.toString(JsonPath.parse(jsonString).read(locator), null);
            return Any.wrap(value);
        } catch (PathNotFoundException e) {
            log.debug(String.format("Cannot find for locator: %s", locator));
        }
        return Any.wrapNull();
    }

    /**
     * Tries to write the substitution session data (received from the proxy server) into the
     * {@code data} into the {@code locator}.
     * If there is not {@link PathNotFoundException} thrown, a new {@link Any} will be created
     * with the resultant value and returned.
     * If the path is not found, the original {@code data} will be returned.
     *
     * @param data            the backend response data where the value needs to be inserted
     * @param locator         the location in the data
     * @param valueToInsert   the session data obtained from the proxy server that should be used as a substitution
     *                        in the {@code data}
     * @return the resultant {@link Any}.
     */
    public Any writeValueIntoPath(Any data, String locator, String valueToInsert) {
        try {
            String jsonString = JsonStream.serialize(data);
            String transformedJson;
            // the root locator replaces the whole JSON, so we don't process it
            if (locator.equals("$")) {
                transformedJson = valueToInsert;
            } else {
                transformedJson = JsonPath.parse(jsonString).set(locator, valueToInsert).jsonString();
            }
            log.debug(String.format("writeValueIntoPath transformed json: %s", transformedJson));
            return JsonIterator.deserialize(transformedJson);
        } catch (PathNotFoundException e) {
            log.debug(String.format("Cannot set locator: %s", locator));
        }
        return data;
    }

    /**
     * Removes the leading ':' from the items in the passed List of FQ backend session locators that start with it.
     * @param backendSessionLocators the list of locators
     * @return the list of locators without the leading ':'
     */
    public List<String> getLocatorsWithoutColon(List<String> backendSessionLocators) {
        return backendSessionLocators.stream().map(s -> s.startsWith(":") ? s.substring(1) : s).collect(Collectors.toList());
    }
}
