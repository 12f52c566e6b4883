package kd.mpscmm.msplan.mservice.service.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.runner.ScriptRunner;
import kd.bos.service.upgrade.UpgradeResult;

class UpgradeServicesTest {

    private static final String[] SERVICES = {"AlgoregisterUpgradeService", "BftransferMpsUpgradeService",
            "BillfieldtransferUpgradeService", "BusinessplanUpgradeService", "CalplanconfigUpgradeService",
            "MPSAssBusinessplanUpgradeService", "MsplanPriModelUpgradeServiceImpl", "OrderPoolAlgoregisterUpgradeService",
            "OrderPoolBusinessplanUpgradeService", "OrderPoolPriModelUpgradeService", "OrderPoolPriorityTypeUpgradeService",
            "PfcsCustomCfgUpgradeServiceImpl", "PmtsDeliveryBftransferUpgradeService", "ResourceregisterCfUpgradeService",
            "ScheduleplanDJUpgradeService"};

    @Test
    @SuppressWarnings("unchecked")
    void everyPresetLandsInTheUseRangeTable() throws Exception {
        StringBuilder steps = new StringBuilder();
        for (String service : SERVICES) {
            steps.append("{\"upgrade\":\"").append(UpgradeServicesTest.class.getPackage().getName()).append('.')
                    .append(service).append("\",\"args\":[\"1.0\",\"1\",\"scm\",\"msplan.sql\"]},");
        }
        steps.append("{\"query\":\"SELECT fentity, COUNT(*) n FROM t_bd_userange GROUP BY fentity\"}");
        List<Object> results = ScriptRunner.run("{\"steps\":[" + steps + "]}");
        for (int i = 0; i < SERVICES.length; i++) {
            Map<String, Object> step = (Map<String, Object>) results.get(i);
            assertTrue(((UpgradeResult) step.get("result")).isSuccess(), SERVICES[i]);
        }
        List<Map<String, Object>> counts = (List<Map<String, Object>>) ((Map<String, Object>) results
                .get(SERVICES.length)).get("result");
        Map<String, Long> byEntity = new java.util.HashMap<>();
        counts.forEach(r -> byEntity.put((String) r.get("fentity"), ((Number) r.get("n")).longValue()));
        assertEquals(10L, byEntity.get("msplan_algoregister"));
        assertEquals(2L, byEntity.get("msplan_businessplan"));
        assertTrue(byEntity.size() >= 10, byEntity.toString());
    }
}
