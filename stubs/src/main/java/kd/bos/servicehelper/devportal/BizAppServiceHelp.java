// Stand-in for the developer portal's app look-ups: the number of a stored app (bos_devportal_bizapp), or null; an entity's
// app is the prefix of its number.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {

    public static String getAppNumByAppId(String appId) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "number", new QFilter[]{new QFilter("id", "=", appId)});
        return app == null ? null : app.getString("number");
    }

    public static String getAppIdByFormNum(String formNum) {
        int i = formNum.indexOf('_');
        return i < 0 ? formNum : formNum.substring(0, i);
    }
}
