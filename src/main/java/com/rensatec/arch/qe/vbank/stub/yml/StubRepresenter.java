package com.rensatec.arch.qe.vbank.stub.yml;

import java.math.BigDecimal;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.introspector.BeanAccess;
import org.yaml.snakeyaml.introspector.PropertyUtils;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class StubRepresenter extends Representer {

    public StubRepresenter(DumperOptions options) {
        super(options);
        PropertyUtils propUtils = new PropertyUtils();
        propUtils.setAllowReadOnlyProperties(true);
        // Field access together with read-only properties lets beans without setters be dumped
        // straight from their fields.
        propUtils.setBeanAccess(BeanAccess.FIELD);

        // BigDecimal values are written with the YAML int tag, or the float tag when they have a
        // fraction.
        this.representers.put(BigDecimal.class, data -> representScalar(((BigDecimal) data).scale() > 0 ? Tag.FLOAT : Tag.INT, data.toString()));
        this.setPropertyUtils(propUtils);
    }
}
