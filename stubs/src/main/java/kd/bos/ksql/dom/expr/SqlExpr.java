// Stand-in for the platform's parsed SQL expression: its text as written (a column's name for a column).
package kd.bos.ksql.dom.expr;

public class SqlExpr {

    private final String orgValue;

    public SqlExpr(String orgValue) {
        this.orgValue = orgValue;
    }

    public String getOrgValue() {
        return orgValue;
    }
}
