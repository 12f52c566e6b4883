// Stand-in for the platform's multilingual text field (kept in a <table>_l table); no metadata file declares one.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class MuliLangTextField extends EntityItem<Object> {

    public MuliLangTextField(String key) {
        super(key);
    }
}
