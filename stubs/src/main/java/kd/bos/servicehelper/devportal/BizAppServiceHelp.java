// Stand-in for the developer portal's app look-up: the number of a stored app (bos_devportal_bizapp), or null.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {

    public static String getAppNumByAppId(String appId) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "number", new QFilter[]{new QFilter("id", "=", appId)});
        return app == null ? null : app.getString("number");
    }
}
