// Stand-in for the platform's DataSet row layout: its fields, looked up by name without regard to case.
package kd.bos.algo;

import java.util.Map;

public class RowMeta {

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    public int getFieldIndex(String name, boolean throwIfAbsent) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (throwIfAbsent) {
            throw new IllegalArgumentException("field " + name + " not in the DataSet");
        }
        return -1;
    }

    public Field getField(String name) {
        return getField(name, true);
    }

    public Field getField(String name, boolean throwIfAbsent) {
        int i = getFieldIndex(name, throwIfAbsent);
        return i < 0 ? null : fields[i];
    }

    public Field getField(int index) {
        return fields[index];
    }

    public void toMap(Row row, Map<String, Object> map) {
        for (int i = 0; i < fields.length; i++) {
            map.put(fields[i].getName(), row.get(i));
        }
    }
}
