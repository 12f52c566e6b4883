/*
 * Reads a plan scheme by number and converts its dimension and key indicator entries into the
 * common PlanScheme model. When several records share the number, only the first loaded one is
 * used. Dimension names come from the display names of same-named fields on the plan template
 * entity. Each key indicator carries its formula, aggregation type, unit precision and the ids of
 * its data source configurations.
 */
package kd.mpscmm.msplan.business.planscheme;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.common.planscheme.model.DsConfig;
import kd.mpscmm.common.planscheme.model.Keyindicator;
import kd.mpscmm.common.planscheme.model.PlanDimension;
import kd.mpscmm.common.planscheme.model.PlanScheme;

public class PlanSchemeHelper {

    /**
     * 按编码读取计划方案：维度（名称取计划模板上同名字段的名称）及关键数据（含公式、单位精度、数据源配置）。
     *
     * @return 计划方案，不存在时返回null
     */
    public static PlanScheme getPlanScheme(String planSchemeNumber) {
        // Loads only the id and the two entry collections used below.
        DynamicObject[] schemes = BusinessDataServiceHelper.load("msplan_planscheme", "id,dimentry,kientry",
                new QFilter[]{new QFilter("number", "=", planSchemeNumber)});
        if (schemes.length == 0) {
            return null;
        }
        // Template metadata is read once and then looked up for each dimension by field name.
        Map<String, IDataEntityProperty> tplFields = EntityMetadataCache.getDataEntityType("msplan_plantemplate").getAllFields();
        List<PlanDimension> dimensions = new ArrayList<>(8);
        for (DynamicObject entry : schemes[0].getDynamicObjectCollection("dimentry")) {
            PlanDimension dimension = new PlanDimension();
            dimension.setNumber(entry.getString("dimension"));
            IDataEntityProperty field = tplFields.get(dimension.getNumber());
            // Falls back to the dimension number when the template has no such field or the field
            // has no display name.
            dimension.setName(field == null || field.getDisplayName() == null ? dimension.getNumber() : field.getDisplayName().toString());
            dimension.setDimDisplayProp(entry.getString("dimdisplayprop"));
            dimensions.add(dimension);
        }
        List<Keyindicator> keyindicators = new ArrayList<>(8);
        for (DynamicObject entry : schemes[0].getDynamicObjectCollection("kientry")) {
            DynamicObject ki = entry.getDynamicObject("keyindicator");
            Keyindicator keyindicator = new Keyindicator();
            keyindicator.setId(ki.getLong("id"));
            keyindicator.setNumber(ki.getString("number"));
            keyindicator.setType(ki.getString("type"));
            keyindicator.setAggtype(ki.getString("aggtype"));
            keyindicator.setFormula(ki.getString("formula"));
            DynamicObject unit = ki.getDynamicObject("unit");
            // With no unit the precision stays null, which the PrecisionResolver contract treats
            // as no rounding.
            keyindicator.setPrecision(unit == null ? null : unit.getInt("precision"));
            List<DsConfig> dsConfigs = new ArrayList<>(4);
            for (DynamicObject ds : ki.getDynamicObjectCollection("dsentry")) {
                DsConfig dsConfig = new DsConfig();
                // Only the id is filled; the other DsConfig properties are left unset here.
                dsConfig.setId(ds.getLong("dsconfig_id"));
                dsConfigs.add(dsConfig);
            }
            keyindicator.setDsConfigs(dsConfigs);
            keyindicators.add(keyindicator);
        }
        PlanScheme planScheme = new PlanScheme();
        planScheme.setPlanDimensions(dimensions);
        planScheme.setKeyindicators(keyindicators);
        return planScheme;
    }
}
