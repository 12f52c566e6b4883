/*
 * Drives MetadataRefCheckUtils.checkRefMetadata through ScriptRunner, over clouds, apps and
 * entities seeded in the script's data. Each call receives a list of changed metadata entries with
 * their properties in parentheses and returns a warning text naming the affected app, entity and
 * fields. An empty string means no field is affected. CALL formats one call step around a JSON
 * argument array.
 */
package kd.mpscmm.msplan.mservice.service.metadatascan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.runner.ScriptRunner;

class MetadataRefCheckUtilsTest {

    /**
     * %s takes the JSON array passed as the single argument; each String.format yields one script
     * step.
     */
    private static final String CALL = "{\"call\": \"kd.mpscmm.msplan.mservice.service.metadatascan.utils.MetadataRefCheckUtils\","
            + " \"method\": \"checkRefMetadata\", \"args\": [%s]}";

    @Test
    @SuppressWarnings("unchecked")
    void reportsTheFieldsOfModuleEntitiesThatCarryAChangedProperty() throws Exception {
        // App a1 belongs to cloud c1 (MPSCMM); the SQL step later moves every app to cloud c2, so
        // the fourth call sees only entities of another cloud.
        String script = "{\"data\": {\"entities\": {"
                + "\"bos_devportal_bizcloud\": [{\"id\": \"c1\", \"number\": \"MPSCMM\"}, {\"id\": \"c2\", \"number\": \"OTHER\"}],"
                + "\"bos_devportal_bizapp\": [{\"id\": \"a1\", \"number\": \"msplan\", \"bizcloud\": \"c1\"}],"
                + "\"bos_entityobject\": [{\"id\": \"test_dsbill\", \"number\": \"test_dsbill\", \"name\": \"单据\", \"bizappid\": \"a1\"},"
                + " {\"id\": \"msplan_ds_settings\", \"number\": \"msplan_ds_settings\", \"name\": \"配置\", \"bizappid\": \"a1\"}]}},"
                + "\"steps\": [" + String.format(CALL, "[{\"number\": \"bd_material.dym\", \"desc\": \"修改(name)\"},"
                + " {\"number\": \"bd_material.cr\", \"desc\": \"(name)\"}]") + ","
                + String.format(CALL, "[{\"number\": \"bd_material.dym\", \"desc\": \"(modifier)\"}]") + ","
                + "{\"sql\": \"UPDATE t_meta_bizapp SET fbizcloudid = 'c2'\"},"
                + String.format(CALL, "[{\"number\": \"bd_material.dym\", \"desc\": \"(name)\"}]") + "]}";
        // Results are indexed by step, the SQL step included, so the calls sit at 0, 1 and 3.
        List<Object> steps = ScriptRunner.run(script);
        // Both entries list name, yet only bd_material.dym appears in the warning, with
        // test_dsbill's material field as the one affected.
        assertEquals("元数据（bd_material.dym）字段（name）发生变化，请评估是否对应用（msplan）下元数据（test_dsbill）字段（material）的引用属性产生影响。",
                ((Map<String, Object>) steps.get(0)).get("result"));
        // a change of a property no field carries, and entities of another cloud, give no warning
        assertEquals("", ((Map<String, Object>) steps.get(1)).get("result"));
        assertEquals("", ((Map<String, Object>) steps.get(3)).get("result"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aFieldListingNoRefPropsCarriesTheNumberAndName() throws Exception {
        // the entity row is deleted at the end, so the other case does not see it
        List<Object> steps = ScriptRunner.run("{\"data\": {\"entities\": {"
                + "\"bos_devportal_bizcloud\": [{\"id\": \"c1\", \"number\": \"MPSCMM\"}],"
                + "\"bos_devportal_bizapp\": [{\"id\": \"a2\", \"number\": \"msplan\", \"bizcloud\": \"c1\"}],"
                + "\"bos_entityobject\": [{\"id\": \"msplan_consistency_record\", \"number\": \"msplan_consistency_record\","
                + " \"name\": \"记录\", \"bizappid\": \"a2\"}]}}, \"steps\": ["
                + String.format(CALL, "[{\"number\": \"bd_material.dym\", \"desc\": \"(number) and (name)\"}]") + ","
                + String.format(CALL, "[{\"number\": \"bd_material.dym\", \"desc\": \"(modifier)\"}]") + ","
                + "{\"sql\": \"DELETE FROM t_meta_entityobject WHERE fid = 'msplan_consistency_record'\"}]}");
        // The changed properties are listed in the order the desc gives them, comma-joined; this
        // entity reports three fields that refer to the material.
        assertEquals("元数据（bd_material.dym）字段（number,name）发生变化，请评估是否对应用（msplan）下元数据（msplan_consistency_record）"
                + "字段（product,mainmaterial,matchmaterial）的引用属性产生影响。", ((Map<String, Object>) steps.get(0)).get("result"));
        // A change to modifier alone affects no field of this entity, so the result is empty.
        assertEquals("", ((Map<String, Object>) steps.get(1)).get("result"));
    }
}
