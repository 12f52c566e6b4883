// Stand-in for the PDM application's configured-product list service, a plain answer: configured BOMs (by feature or by
// variant material) are not modelled here, so every query succeeds with no config BOM keys.
package kd.bos.servicehelper.apps.pdm;

import com.alibaba.fastjson.JSONObject;

public class proConfigListQueryService {

    public JSONObject getBatchProdConfigListByFeature(String params) {
        return noConfigBoms();
    }

    public JSONObject getBatchProdConfigListByVarMat(String params) {
        return noConfigBoms();
    }

    private static JSONObject noConfigBoms() {
        JSONObject result = new JSONObject();
        result.put("status", "success");
        result.put("data", "{\"configIdKeyList\": []}");
        return result;
    }
}
