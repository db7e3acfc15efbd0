/*
 * Lower-cases the whole key when it starts with "headers." (case-sensitive), so
 * "headers.Content-Type" becomes "headers.content-type"; other keys pass through.
 */
package com.rensatec.arch.qe.vbank.http.stub.adapter;

import com.rensatec.arch.qe.vbank.stub.match.ProtocolMatchKeyAdapter;

public class HttpMatchKeyAdapter implements ProtocolMatchKeyAdapter {
    
    @Override
    public String adapt(String key) {
        if(key.startsWith("headers.")) {
            return key.toLowerCase();
        }else {
            return key;
        }
    }

}
