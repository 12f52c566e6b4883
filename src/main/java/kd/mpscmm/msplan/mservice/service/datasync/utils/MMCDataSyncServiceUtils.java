/*
 * Decides, for each data setting of a version, which history entry its data should come from,
 * where 0 means sync the data again. Setting ids are read from the version's setting rows, and the
 * ids already synced are taken from the active history entry (activestatus A) and, if given, from
 * a retry entry. With an explicit retry set, those settings get 0, and each other current setting
 * reuses the retry entry first, the active entry second, and otherwise 0. Without one, each
 * current setting is resynced when its issync flag is set, and otherwise reuses the active entry
 * if that entry holds it.
 */
package kd.mpscmm.msplan.mservice.service.datasync.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.CollectionUtils;

/**
 * 基础资料同步辅助类工具
 */
public class MMCDataSyncServiceUtils {

    /**生成本次版本同步版本明细*/
    public static Map<Long, Long> genSyncDataVersionMap(DynamicObject dataVer, Set<Long> settings, Long hisEntryid) {

        Map<Long, Long> sysnDetailMap = new HashMap<>(2);

        DynamicObjectCollection hisEntrys = dataVer.getDynamicObjectCollection("hisentity");
        DynamicObjectCollection settingEntrys = dataVer.getDynamicObjectCollection("entryentity");

        //当前版的所有配置id，该配置生效的Map，即是否进行数据
        Set<Long> curSettingIds = settingEntrys.stream().map(s->s.getLong("settings.id")).collect(Collectors.toSet());
        // Collectors.toMap throws IllegalStateException if two setting rows share the same
        // settings id.
        Map<Long, Boolean> issyncMap = settingEntrys.stream().collect(Collectors.toMap(s->s.getLong("settings.id"), s->s.getBoolean("issync")));
        //生效版本中各配置已同步数据
        DynamicObject activeHisEntry = hisEntrys.stream().filter(h->h.getString("activestatus").equals("A")).findFirst().orElse(null);
        Set<Long> acSettingIds = new HashSet<>(2);
        if (activeHisEntry != null) {
            DynamicObjectCollection subEntrys = activeHisEntry.getDynamicObjectCollection("subentryentity");
            Set<Long> hissettingIds = subEntrys.stream().map(s->s.getLong("hissettings.id")).collect(Collectors.toSet());
            acSettingIds.addAll(hissettingIds);
        }
        //指定重试版本中各配置已同步数据
        Set<Long> aptSettingIds = new HashSet<>(2);
        // The retry entry is looked up only for a positive id; a null or non-positive id leaves
        // aptSettingIds empty, so only the active entry can be reused.
        if (hisEntryid != null && hisEntryid > 0) {
            DynamicObject hisEntry = hisEntrys.stream().filter(h->h.getLong("id") == hisEntryid).findFirst().orElse(null);
            if (hisEntry != null) {
                DynamicObjectCollection subEntrys = hisEntry.getDynamicObjectCollection("subentryentity");
                Set<Long> hissettingIds = subEntrys.stream().map(s->s.getLong("hissettings.id")).collect(Collectors.toSet());
                aptSettingIds.addAll(hissettingIds);
            }
        }

        //处理待同步数据配置：存在指定的重试配置时，仅处理指定的那些，其它配置状态均有可能不处理
        if (CollectionUtils.isNotEmpty(settings)) {

            //指定重试配置初始设为历史版本0
            for (Long setting : settings) {
                // Settings named for retry are always resynced, even ids that do not appear among
                // the current setting rows.
                sysnDetailMap.put(setting, 0L);
            }

            //其它配置同步数据
            Set<Long> collect = curSettingIds.stream().filter(c -> !settings.contains(c)).collect(Collectors.toSet());
            for (Long setting : collect) {
                // The order sets precedence: with settings {10}, current {10,20,30}, retry entry
                // holding 20 and active entry holding 20 and 30, the result is 10→0, 20→retry id,
                // 30→active id.
                if (aptSettingIds.contains(setting)) {
                    //重试版本存在该配置，其它配置生效版本
                    sysnDetailMap.put(setting, hisEntryid);
                } else if (acSettingIds.contains(setting)) {
                    //生效版存在该配置，其它配置生效版本
                    sysnDetailMap.put(setting, activeHisEntry == null ? 0 : activeHisEntry.getLong("id"));
                } else {
                    //生效版不存在该配置，其它配置重新同步数据
                    sysnDetailMap.put(setting, 0L);
                }
            }
        } else {
            //首次同步数据，或重新同步数据
            if (CollectionUtils.isNotEmpty(curSettingIds)) {
                for (Long setting : curSettingIds) {
                    //按各个配置的是否进行数据处理单据数据
                    if (issyncMap.containsKey(setting)) {
                        // A setting marked issync is resynced; an unmarked one reuses the active
                        // entry only when that entry already synced it, so the page still shows
                        // data instead of an empty set.
                        if (issyncMap.get(setting)) {
                            sysnDetailMap.put(setting, 0L);
                        } else {
                            //当前版本不进行同步，为避免同步数据在服务中页面上展示不全，按生效版本使用数据
                            if (acSettingIds.contains(setting)) {
                                sysnDetailMap.put(setting, activeHisEntry == null ? 0 : activeHisEntry.getLong("id"));
                            } else {
                                sysnDetailMap.put(setting, 0L);
                            }
                        }
                    } else {
                        sysnDetailMap.put(setting, 0L);
                    }
                }
            }
        }

        // When there are no setting rows and no retry set, the map comes back empty.
        return sysnDetailMap;
    }

}
