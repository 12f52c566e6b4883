// Stand-in for the platform's part in starting this module: reads a JSON script, loads its data, runs its steps
// the way the platform reaches the module, and prints each step's result as JSON.
package kd.bos.runner;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.function.Function;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mq.MQFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.service.upgrade.IUpgradeService;

public class ScriptRunner {

    private static final DBRoute ROUTE = DBRoute.of("scm");

    public static void main(String[] args) throws Exception {
        int code = 0;
        try {
            for (Object result : run(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8))) {
                System.out.println(JSON.toJSONString(result, SerializerFeature.WriteMapNullValue,
                        SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteDateUseDateFormat,
                        SerializerFeature.WriteNonStringKeyAsString));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            code = 1;
        }
        System.exit(code);
    }

    /** Runs a script and returns one result per step: the step itself with its result or error. */
    public static List<Object> run(String script) throws Exception {
        JSONObject root = JSON.parseObject(script, Feature.OrderedField);
        JSONObject data = root.getJSONObject("data");
        if (data != null) {
            for (Object sql : data.getJSONArray("sql") == null ? new JSONArray() : data.getJSONArray("sql")) {
                DB.execute(ROUTE, (String) sql);
            }
            JSONObject entities = data.getJSONObject("entities") == null ? new JSONObject() : data.getJSONObject("entities");
            for (String entity : entities.keySet()) {
                MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
                List<DynamicObject> objs = new ArrayList<>();
                for (Object row : entities.getJSONArray(entity)) {
                    objs.add(toObject(type, (JSONObject) row));
                }
                SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
            }
        }
        List<Object> results = new ArrayList<>();
        JSONArray steps = root.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            Map<String, Object> out = new LinkedHashMap<>(step);
            try {
                out.put("result", toJson(runStep(step)));
            } catch (Throwable e) {
                Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                out.put("error", cause.getClass().getName() + ": " + cause.getMessage());
            }
            results.add(out);
        }
        return results;
    }

    private static Object runStep(JSONObject step) throws Exception {
        if (step.containsKey("sql")) {
            return DB.execute(ROUTE, step.getString("sql"));
        }
        if (step.containsKey("query")) {
            return query(step.getString("query"));
        }
        if (step.containsKey("print")) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(step.getString("print"));
            return ORM.load(type, ORM.queryPks(type, null, null, -1));
        }
        if (step.containsKey("upgrade")) {
            IUpgradeService service = (IUpgradeService) newInstance(step.getString("upgrade"));
            JSONArray a = step.getJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args");
            return service.afterExecuteSqlWithResult(a.getString(0), a.getString(1), a.getString(2), a.getString(3));
        }
        if (step.containsKey("task")) {
            JobInfo job = new JobInfo();
            job.setTaskClassname(step.getString("task"));
            job.setParams(step.containsKey("params") ? step.getJSONObject("params") : new JSONObject());
            job.setRunByUserId(RequestContext.get().getCurrUserId());
            job.setRunByOrgId(RequestContext.get().getOrgId());
            return JobClient.await(JobClient.dispatch(job));
        }
        if (step.containsKey("publish")) {
            Object message = step.containsKey("type")
                    ? convert(step.get("message"), Class.forName(step.getString("type"))) : step.get("message");
            return MQFactory.get().createSimplePublisher(step.getString("region"), step.getString("publish"))
                    .publish(message).get();
        }
        if (step.containsKey("service")) {
            String app = step.getString("app") == null ? "msplan" : step.getString("app");
            Object service = DispatchServiceHelper.service(app, step.getString("service"));
            Object[] args = arguments(method(service.getClass(), step.getString("method"), step.getJSONArray("args")),
                    step.getJSONArray("args"));
            return DispatchServiceHelper.invokeBizService(step.getString("cloud") == null ? "mpscmm" : step.getString("cloud"),
                    app, step.getString("service"), step.getString("method"), args);
        }
        if (step.containsKey("event")) {
            List<String> ids = new ArrayList<>();
            step.getJSONArray("ids").forEach(id -> ids.add(String.valueOf(id)));
            return ((IEventServicePlugin) newInstance(step.getString("event"))).handleEvent(
                    new EntityEvent(ID.genLongId(), step.getString("entity"), step.getString("operation"), ids));
        }
        if (step.containsKey("call")) {
            return call(Class.forName(step.getString("call")), step.getString("method"), step.getJSONArray("args"));
        }
        throw new IllegalArgumentException("unknown step " + step.keySet());
    }

    /** Calls the public method of that name and argument count; an instance method on a new instance. */
    private static Object call(Class<?> clazz, String methodName, JSONArray args) throws Exception {
        Method m = method(clazz, methodName, args);
        return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : newInstance(clazz.getName()), arguments(m, args));
    }

    /** The script's arguments converted to the method's parameter types. */
    private static Object[] arguments(Method m, JSONArray args) {
        Type[] types = m.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = convert(args.get(i), types[i]);
        }
        return values;
    }

    private static Method method(Class<?> clazz, String methodName, JSONArray args) throws NoSuchMethodException {
        int count = args == null ? 0 : args.size();
        for (Method m : clazz.getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == count) {
                return m;
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + methodName + " with " + count + " arguments");
    }

    /** Converts a script value to a parameter type: a DynamicObject is named by {entity, id} and loaded; a Function is null. */
    public static Object convert(Object arg, Type type) {
        if (arg == null || type == Function.class || type instanceof ParameterizedType
                && ((ParameterizedType) type).getRawType() == Function.class) {
            return null;
        }
        if (type == DynamicObject.class) {
            JSONObject ref = (JSONObject) arg;
            return BusinessDataServiceHelper.loadSingle(ref.get("id"), ref.getString("entity"));
        }
        if (type == DynamicObject[].class) {
            JSONArray refs = (JSONArray) arg;
            DynamicObject[] objs = new DynamicObject[refs.size()];
            for (int i = 0; i < objs.length; i++) {
                objs[i] = (DynamicObject) convert(refs.get(i), DynamicObject.class);
            }
            return objs;
        }
        Object value = JSON.parseObject(JSON.toJSONString(arg), type);
        return type == int.class || type == Integer.class ? value : longs(value);
    }

    /** Whole numbers in maps and lists become Longs, as ids are in a call from another part of the platform. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object longs(Object v) {
        if (v instanceof Map) {
            ((Map) v).replaceAll((k, e) -> longs(e));
        } else if (v instanceof List) {
            ((List) v).replaceAll(ScriptRunner::longs);
        }
        return v instanceof Integer ? (Object) ((Integer) v).longValue() : v;
    }

    /** An object of the type from a script row: entries are lists of rows, references are ids. */
    public static DynamicObject toObject(DynamicObjectType type, JSONObject row) {
        DynamicObject obj = new DynamicObject(type);
        for (String key : row.keySet()) {
            DynamicProperty prop = type.getProperty(key);
            Object v = row.get(key);
            if (prop instanceof DynamicCollectionProperty) {
                for (Object item : (JSONArray) v) {
                    obj.getDynamicObjectCollection(key).add(toObject(((DynamicCollectionProperty) prop).getItemType(), (JSONObject) item));
                }
                continue;
            }
            String fieldType = prop == null ? "" : prop.getFieldType();
            if (v != null && "date".equals(fieldType)) {
                v = v instanceof Number ? new Date(((Number) v).longValue()) : TypeUtils.castToDate(v);
            } else if (v != null && "decimal".equals(fieldType)) {
                v = new BigDecimal(v.toString());
            } else if (v instanceof Number && "long".equals(fieldType)) {
                v = ((Number) v).longValue();
            }
            obj.set(key, v);
        }
        return obj;
    }

    /** A result as plain JSON values: objects as maps of their properties (references by id), DataSets as rows. */
    public static Object toJson(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Object p : o.getDynamicObjectType().getProperties()) {
                DynamicProperty prop = (DynamicProperty) p;
                map.put(prop.getName(), toJson(o.get(prop instanceof BasedataProp ? prop.getName() + "_id" : prop.getName())));
            }
            return map;
        }
        if (v instanceof DataSet) {
            List<Object> rows = new ArrayList<>();
            for (Row row : (DataSet) v) {
                Map<String, Object> map = new LinkedHashMap<>();
                ((DataSet) v).getRowMeta().toMap(row, map);
                rows.add(map);
            }
            return rows;
        }
        if (v instanceof Object[] && !(v instanceof String[])) {
            v = java.util.Arrays.asList((Object[]) v);
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) v) {
                list.add(toJson(item));
            }
            return list;
        }
        if (v instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                map.put(e.getKey(), toJson(e.getValue()));
            }
            return map;
        }
        return v;
    }

    private static Object newInstance(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private static List<Map<String, Object>> query(String sql) {
        return DB.query(ROUTE, sql, rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int c = 1; c <= meta.getColumnCount(); c++) {
                    row.put(meta.getColumnLabel(c).toLowerCase(), rs.getObject(c));
                }
                rows.add(row);
            }
            return rows;
        });
    }
}
