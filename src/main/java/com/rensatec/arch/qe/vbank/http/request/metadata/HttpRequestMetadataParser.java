/*
 * Builds a metadata map from an HTTP request's headers. At present it only looks at Authorization:
 * a Basic credential that decodes to "user:password" form becomes an "auth" entry with username
 * and password.
 */
package com.rensatec.arch.qe.vbank.http.request.metadata;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;

import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpRequestMetadataParser {
    
    /**
     * matches() needs the whole header to be "Basic", one whitespace, then the encoded part.
     */
    private static final Pattern BASIC_AUTH=Pattern.compile("Basic\\s(.+)");
    /**
     * The username stops at the first colon and the password keeps the rest; "user:pa:ss" gives
     * username "user" and password "pa:ss".
     */
    private static final Pattern USERPASSWORD=Pattern.compile("([^:]+):(.+)");

    public Map<String,Object> parse(HttpRequest request){
        Map<String, Object> metadata = Maps.newHashMap();
        if(request.headers().contains(HttpHeaderNames.AUTHORIZATION)) {
            Map<String, String> value = authorization(request.headers().get(HttpHeaderNames.AUTHORIZATION));
            // Headers that are not Basic, or that lack a colon, add nothing, so the map may come
            // back empty.
            if(value!=null) {
                metadata.put("auth", value);
            }
        }
        return metadata;
    }

    private Map<String, String> authorization(String value) {
        Matcher basic=BASIC_AUTH.matcher(value);
        if(basic.matches()) {
            // Invalid Base64 makes the decoder throw IllegalArgumentException, which is not caught
            // here. The bytes are read with the platform default charset.
            Matcher userpassword=USERPASSWORD.matcher(new String(Base64.getDecoder().decode(basic.group(1))));
            if(userpassword.matches()) {
                return ImmutableMap.of("username", userpassword.group(1), "password", userpassword.group(2));
            }
        }
        return null;
    }
    

}
