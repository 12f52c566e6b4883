// Stand-in for the platform's DataSet field types: one per kind of column value.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.datatype.BooleanType;

public class DataType {

    public static final DataType LongType = new DataType("Long");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType StringType = new DataType("String");
    public static final DataType DateType = new DataType("Date");
    public static final DataType TimestampType = new DataType("Timestamp");
    public static final DataType BooleanType = new BooleanType();
    public static final DataType AnyType = new DataType("Any");

    private final String name;

    protected DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The type of a JDBC column type (java.sql.Types). */
    public static DataType of(int sqlType) {
        switch (sqlType) {
            case java.sql.Types.BIGINT:
                return LongType;
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
            case java.sql.Types.TINYINT:
                return IntegerType;
            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
            case java.sql.Types.DOUBLE:
            case java.sql.Types.FLOAT:
            case java.sql.Types.REAL:
                return BigDecimalType;
            case java.sql.Types.BOOLEAN:
            case java.sql.Types.BIT:
                return BooleanType;
            case java.sql.Types.DATE:
                return DateType;
            case java.sql.Types.TIMESTAMP:
            case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
                return TimestampType;
            case java.sql.Types.VARCHAR:
            case java.sql.Types.CHAR:
            case java.sql.Types.CLOB:
                return StringType;
            default:
                return AnyType;
        }
    }

    public static Object convertValue(DataType type, Object value) {
        if (value == null) {
            return null;
        }
        if (type == LongType || type == IntegerType) {
            long v = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
            return type == LongType ? (Object) v : (Object) (int) v;
        }
        if (type == BigDecimalType) {
            return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
        }
        if (type == StringType) {
            return value.toString();
        }
        if (type == BooleanType) {
            return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
        }
        if ((type == DateType || type == TimestampType) && value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
