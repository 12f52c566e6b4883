// Stand-in for the platform's SQL-tool result column: its name and JDBC type.
package kd.bos.base.sql.formplugin;

public class Column {

    private String name;
    private int cType;

    public void setName(String name) {
        this.name = name;
    }

    public void setcType(int cType) {
        this.cType = cType;
    }
}
