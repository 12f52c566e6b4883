// Stand-in for the platform's part in starting this module: reads a JSON script, loads its data, runs its steps
// the way the platform reaches the module, and prints each step's result as JSON.
package kd.bos.runner;

import java.lang.reflect.Method;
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

import kd.bos.context.RequestContext;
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
                        SerializerFeature.DisableCircularReferenceDetect));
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
        }
        List<Object> results = new ArrayList<>();
        JSONArray steps = root.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            Map<String, Object> out = new LinkedHashMap<>(step);
            try {
                out.put("result", runStep(step));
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
        if (step.containsKey("call")) {
            return call(Class.forName(step.getString("call")), null, step.getString("method"), step.getJSONArray("args"));
        }
        throw new IllegalArgumentException("unknown step " + step.keySet());
    }

    /** Calls the public method of that name and argument count; an instance method on a new instance. */
    public static Object call(Class<?> clazz, Object target, String methodName, JSONArray args) throws Exception {
        int count = args == null ? 0 : args.size();
        for (Method m : clazz.getMethods()) {
            if (!m.getName().equals(methodName) || m.getParameterCount() != count) {
                continue;
            }
            Type[] types = m.getGenericParameterTypes();
            Object[] values = new Object[count];
            for (int i = 0; i < count; i++) {
                values[i] = convert(args.get(i), types[i]);
            }
            Object on = target != null || Modifier.isStatic(m.getModifiers()) ? target : newInstance(clazz.getName());
            return m.invoke(on, values);
        }
        throw new NoSuchMethodException(clazz.getName() + "." + methodName + " with " + count + " arguments");
    }

    /** Converts a script value to a parameter type. */
    public static Object convert(Object arg, Type type) {
        if (arg == null) {
            return null;
        }
        return JSON.parseObject(JSON.toJSONString(arg), type);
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
