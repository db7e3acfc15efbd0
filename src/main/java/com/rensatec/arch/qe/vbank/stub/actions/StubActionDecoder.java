/*
 * Decodes a stub action from JSON by probing which key the value carries and handing it to the
 * matching action type. Keys are tested in a fixed order and the first one present decides, so a
 * value holding both findOne and find becomes a find-one action.
 */
package com.rensatec.arch.qe.vbank.stub.actions;

import com.rensatec.arch.qe.vbank.stub.actions.close.CloseConnectionStubAction;
import com.rensatec.arch.qe.vbank.stub.actions.delay.DelayStubAction;
import com.rensatec.arch.qe.vbank.stub.actions.find.FindOneStubAction;
import com.rensatec.arch.qe.vbank.stub.actions.find.FindStubAction;
import com.rensatec.arch.qe.vbank.stub.actions.ret.DataReturnStubAction;
import com.rensatec.arch.qe.vbank.stub.actions.ret.NoneReturnStubAction;
import com.rensatec.arch.qe.vbank.stub.actions.ret.ReturnStubAction;
import com.rensatec.arch.qe.vbank.stub.actions.ret.ReturnStubActionDecoder;
import com.rensatec.arch.qe.vbank.stub.actions.update.UpdateStubAction;
import com.rensatec.arch.qe.vbank.stub.actions.variable.VariablesStubAction;
import com.rensatec.arch.qe.vbank.stub.binding.LiteralBinding;
import com.jsoniter.JsonIterator;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;
import com.jsoniter.spi.Decoder;

import java.io.IOException;
import java.util.Collections;

public class StubActionDecoder implements Decoder {

    private static final String RETURN_STUB = "return";

    @Override
    public Object decode(JsonIterator json) throws IOException {
        // Reads the whole value once so each key can then be probed on the parsed tree.
        Any any = json.readAny();
        if(any.get("findOne").valueType()!=ValueType.INVALID) {
            return any.as(FindOneStubAction.class);
        } else if(any.get("find").valueType()!=ValueType.INVALID) {
            return any.as(FindStubAction.class);
        } else if(any.get("variables").valueType()!=ValueType.INVALID) {
            return any.as(VariablesStubAction.class);
        } else if(any.get(RETURN_STUB).valueType()!=ValueType.INVALID) {
            // A null return yields an action that returns nothing, with an empty binding map.
            if(any.get(RETURN_STUB).valueType()==ValueType.NULL) {
                return new NoneReturnStubAction(ReturnStubActionDecoder.binding(Collections.emptyMap()));
            } else if(any.get(RETURN_STUB).valueType()==ValueType.BOOLEAN) {
                return new DataReturnStubAction(ReturnStubActionDecoder.binding(Collections.emptyMap()), new LiteralBinding(any.get(RETURN_STUB)));
            }
            // Any other return value is decoded as a ReturnStubAction.
            return any.get(RETURN_STUB).as(ReturnStubAction.class);
        } else if(any.get("delay").valueType()!=ValueType.INVALID) {
            return any.as(DelayStubAction.class);
        } else if(any.get("update").valueType()!=ValueType.INVALID) {
            return any.as(UpdateStubAction.class);
        } else if(any.valueType()==ValueType.STRING && any.toString().equals("close")) {
            return new CloseConnectionStubAction();
        }
        // Unrecognised actions complete immediately
        return (StubAction) ctx->ctx.done();
    }

}
