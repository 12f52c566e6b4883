package kd.mpscmm.msplan.mservice.businessevent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.ScriptRunner;

/** consistent/consistent.json: verify steps 0-3, then each event plugin on bill 501 followed by a print of the records,
 * last an event of pom_mftorder, whose plan has no convert rule. */
@SuppressWarnings("unchecked")
class ConsistentRecordTest {

    private static List<Object> steps;

    @BeforeAll
    static void runScript() throws Exception {
        steps = ScriptRunner.run(new String(ConsistentRecordTest.class.getResourceAsStream("/consistent/consistent.json")
                .readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Object result(int step) {
        Map<String, Object> out = (Map<String, Object>) steps.get(step);
        assertEquals(null, out.get("error"));
        return out.get("result");
    }

    /** Bill 501's records after the event of that step: rule type/main/matching material/group/suppliers/status. */
    private static List<String> records(int eventStep) {
        result(eventStep);
        return ((List<Map<String, Object>>) result(eventStep + 1)).stream().filter(r -> r.get("sourcebillid").equals(501L))
                .map(r -> r.get("ruletype") + "/" + r.get("mainmaterial") + "/" + r.get("matchmaterial") + "/" + r.get("materialgroup")
                        + "/" + ((List<Map<String, Object>>) r.get("mulsupplier")).stream().map(s -> s.get("fbasedataid"))
                        .collect(Collectors.toList()) + "/" + r.get("billstatus"))
                .collect(Collectors.toList());
    }

    @Test
    void eachPluginReplacesTheBillsRecordsAndTheDeleteFormsOnlyDelete() {
        // A: of the rules of type 11 only the audited one whose materials are both in P's BOM; a second save replaces it
        assertEquals(List.of("11/102/103/null/[201, 202]/C"), records(4));
        assertEquals(List.of("11/102/103/null/[201, 202]/C"), records(6));
        assertEquals(List.of(), records(8));
        // B: type 12 keys on the materials only, so the rule without an org applies
        assertEquals(List.of("12/103/104/null/[203]/C"), records(10));
        assertEquals(List.of(), records(12));
        // C: the group's materials that are in P's BOM (104, not 109), with the entry's specified supplier
        assertEquals(List.of("13/104/null/71/[202]/C"), records(14));
        assertEquals(List.of(), records(16));
    }

    @Test
    void aPlanWithoutAConvertRuleOnlyReturnsTheEventId() {
        assertInstanceOf(Long.class, result(18));
        assertEquals(List.of(), records(18));
    }

    @Test
    void verifyReportsTheRowWhoseSupplierIsOutsideTheRecords() {
        List<IOperateInfo> errors = ((OperationResult) result(0)).getAllErrorOrValidateInfo();
        assertEquals(1, errors.size());
        OperateErrorInfo error = (OperateErrorInfo) errors.get(0);
        assertEquals("fail002/502/5022/2", error.getErrorCode() + "/" + error.getPkValue() + "/" + error.getEntryPkValue() + "/"
                + error.getRowIndex());
        assertEquals("销售订单“SO2”物料明细第2行，一致性校验失败，供应商“S3”，不在一致性记录表供应商范围内。", error.getMessage());
    }

    @Test
    void verifyWithoutASupplierInTheMappingFailsEachBillOnce() {
        List<IOperateInfo> errors = ((OperationResult) result(1)).getAllErrorOrValidateInfo();
        assertEquals(List.of("fail001/1"), errors.stream().map(e -> ((OperateErrorInfo) e).getErrorCode() + "/" + e.getPkValue())
                .collect(Collectors.toList()));
    }

    @Test
    void failHandleMethodOnlyForAConfiguredOperation() {
        assertEquals("stop", result(2));
        assertEquals("", result(3));
    }
}
