// Stand-in for the developer portal's cloud look-up: the cloud of a stored app (bos_devportal_bizapp.bizcloud), or null.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizCloudServiceHelp {

    public static DynamicObject getBizCloudByAppID(String appId) {
        return QueryServiceHelper.queryOne("bos_devportal_bizapp", "bizcloud.number as number",
                new QFilter[]{new QFilter("id", "=", appId)});
    }
}
