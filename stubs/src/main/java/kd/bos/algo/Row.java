// Stand-in for the platform's DataSet row: values by index or by field name, converted to the getter's type.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

public class Row {

    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public String getString(int index) {
        return (String) DataType.convertValue(DataType.StringType, get(index));
    }

    public String getString(String field) {
        return (String) DataType.convertValue(DataType.StringType, get(field));
    }

    public Long getLong(int index) {
        return (Long) DataType.convertValue(DataType.LongType, get(index));
    }

    public Long getLong(String field) {
        return (Long) DataType.convertValue(DataType.LongType, get(field));
    }

    public Integer getInteger(int index) {
        return (Integer) DataType.convertValue(DataType.IntegerType, get(index));
    }

    public Integer getInteger(String field) {
        return (Integer) DataType.convertValue(DataType.IntegerType, get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return (BigDecimal) DataType.convertValue(DataType.BigDecimalType, get(field));
    }

    public Boolean getBoolean(String field) {
        return (Boolean) DataType.convertValue(DataType.BooleanType, get(field));
    }

    public Date getDate(String field) {
        Object v = DataType.convertValue(DataType.DateType, get(field));
        return v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : (Date) v;
    }

    public Timestamp getTimestamp(String field) {
        return (Timestamp) getDate(field);
    }
}
