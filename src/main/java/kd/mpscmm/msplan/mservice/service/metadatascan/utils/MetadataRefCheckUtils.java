/*
 * Scans metadata diffs for changes to dynamic objects and reports which entities in apps of the
 * MPSCMM and MMC clouds may need their reference properties reviewed. For each diff whose number
 * contains .dym, it takes the entity number before the first dot, resolves its id, and reads the
 * metadata of every entity in those clouds. An entity is reported when it has basedata fields
 * pointing at that id and one of their reference property names contains a changed field name
 * taken from the diff description. Each entity is checked inside its own try block, so one
 * unreadable entity is logged and the scan goes on.
 */
package kd.mpscmm.msplan.mservice.service.metadatascan.utils;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.RefProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MetadataRefCheckUtils {

	private static final Log logger = LogFactory.getLog(MetadataRefCheckUtils.class);

	public static String checkRefMetadata(List<Map<String, Object>> diffMetas) {
		StringBuilder builder = new StringBuilder();
		// 检查引用元数据变化是否需要手动更新应用下的动态对象
		for (Map<String, Object> diffMeta : diffMetas) {
			// String.valueOf turns a missing value into the text null, so a diff without a number
			// is skipped and one without a desc yields no changed fields.
			String number = String.valueOf(diffMeta.get("number"));
			String desc = String.valueOf(diffMeta.get("desc"));
			List<String> alterFields = findAlterFields(desc);
			if (number.contains(".dym")) {
				// 仅处理动态对象的基础属性变化，不考虑其他情形
				String mainentity = number.split("\\.")[0];
				// For a number such as xx_bill.dym, this resolves the id of xx_bill, which
				// basedata fields are then compared against.
				String idByNumber = MetadataDao.getIdByNumber(mainentity, MetaCategory.Entity);
				// The query does not depend on the diff entry, so the same entity list is fetched
				// again for every .dym diff.
				QFilter filter = new QFilter("bizappid.bizcloud.number", "in",
						Lists.newArrayList(new String[] { "MPSCMM", "MMC" }));
				DynamicObjectCollection objects = QueryServiceHelper.query("bos_entityobject",
						"id,name,bizappid.number,number", filter.toArray());
				Set<String> numbers = objects.stream().map(o -> o.getString("number")).collect(Collectors.toSet());
				// Collectors.toMap throws IllegalStateException on a duplicate entity number; that
				// exception is outside the per-entity try and ends the whole call.
				Map<String, String> namemap = objects.stream()
						.collect(Collectors.toMap(o -> o.getString("number"), o -> o.getString("name")));
				Map<String, String> appmap = objects.stream()
						.collect(Collectors.toMap(o -> o.getString("number"), o -> o.getString("bizappid.number")));
				for (String entitynumber : numbers) {
					try {
						EntityMetadata entityMetadata = (EntityMetadata) MetadataDao
								.readMeta(MetadataDao.getIdByNumber(entitynumber, MetaCategory.Entity), MetaCategory.Entity);
						// 检查实体是否包含基础资料类型且基础资料实体为更新的目标实体
						boolean hasRefField = entityMetadata.getItems().stream().anyMatch(e -> {
							boolean match = false;
							if (e instanceof BasedataField) {
								BasedataField basedataField = (BasedataField) e;
								if (Objects.nonNull(basedataField.getBaseEntityId())) {
									// getBaseEntityId is null-checked first, so basedata fields
									// without a target entity never match.
									match = basedataField.getBaseEntityId().equals(idByNumber);
								}
							}
							return match;
						});
						// The any-match check only decides whether the matching fields need to be
						// collected; the filter below applies the same test.
						if (hasRefField) {
							List<EntityItem<?>> refFields = entityMetadata.getItems().stream().filter(e -> {
								boolean match = false;
								if (e instanceof BasedataField) {
									BasedataField basedataField = (BasedataField) e;
									if (Objects.nonNull(basedataField.getBaseEntityId())) {
										match = basedataField.getBaseEntityId().equals(idByNumber);
									}
								}
								return match;
							}).collect(Collectors.toList());
							// 判断基础资料字段引用属性是否包含更新属性
							HashMap<Object, Object> fieldRefProps = refFields.stream().collect(HashMap::new, (m1, e) -> {
								if (e instanceof BasedataField) {
									BasedataField basedataField = (BasedataField) e;
									List<RefProp> refProps = basedataField.getRefProps();
									// Matching uses substring containment, so a changed field name
									// appears in both the property name and a longer one, such as
									// fullname.
									if (alterFields.stream().anyMatch(a -> refProps.stream().anyMatch(r -> r.getName().contains(a)))) {
										List<String> propNames = refProps.stream().map(p -> p.getName()).collect(Collectors.toList());
										m1.put(basedataField.getKey(), Joiner.on(",").join(propNames));
									}
								}
							}, (m2, m1) -> {
								m2.putAll(m1);
							});
							if (!fieldRefProps.isEmpty()) {
								// 元数据（%1$s）字段（%2$s）发生变化，请评估是否对应用（%3$s）下元数据（%4$s）字段（%5$s）的引用属性产生影响。
								String formatstr = ResManager.loadKDString("元数据（%1$s）字段（%2$s）发生变化，请评估是否对应用（%3$s）下元数据（%4$s）字段（%5$s）的引用属性产生影响。",
										"MetadataRefCheckUtils_1", "mpscmm-msplan-mservice",
										new Object[0]);
								// The five placeholders are filled in order: changed metadata
								// number, changed fields, owning app number, affected entity
								// number, and affected field keys.
								String result = String.format(formatstr, number, Joiner.on(",").join(alterFields),
										appmap.get(entitynumber), entitynumber, Joiner.on(",").join(fieldRefProps.keySet()));
								builder.append(result);
							}
						}
					} catch (Exception e) {
						// Exceptions are caught per entity, logged, and the loop continues with
						// the next entity.
						logger.error(e.getMessage(), e);
					}
				}
			}
		}
		// Messages are appended with no separator, and the result is an empty string when nothing
		// was found.
		return builder.toString();
	}

	private static List<String> findAlterFields(String desc) {
		List<String> ls = new ArrayList<>();
		// The reluctant match takes the text between each opening parenthesis and the next closing
		// one; for example, "changed (name) and (code)" gives name and code.
		Pattern pattern = Pattern.compile("\\((.*?)\\)");
		Matcher matcher = pattern.matcher(desc);
		while (matcher.find()) {
			String match = matcher.group(1);
			ls.add(match);
		}
		return ls;
	}

}
