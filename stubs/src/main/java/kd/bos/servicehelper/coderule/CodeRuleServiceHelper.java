// Stand-in for the platform's code rules: no code rule is set up here, so no number is given (null).
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    public static String getNumber(String entityNumber, DynamicObject dataObject, String orgId) {
        return null;
    }
}
