// Stand-in for the platform's conditional value of a conversion rule (JSON): the value by condition, item by item.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class CRValByConditions {

    public List<CRValByCondition> items = new ArrayList<>();

    public List<CRValByCondition> getItems() {
        return items;
    }
}
