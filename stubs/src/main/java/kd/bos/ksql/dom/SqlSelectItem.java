// Stand-in for the platform's parsed select item: its expression.
package kd.bos.ksql.dom;

import kd.bos.ksql.dom.expr.SqlExpr;

public class SqlSelectItem {

    public SqlExpr expr;

    public SqlSelectItem(SqlExpr expr) {
        this.expr = expr;
    }
}
