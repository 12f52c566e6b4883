// Stand-in for the platform's parsed binary expression (a + b, a = b, ...): its two sides.
package kd.bos.ksql.dom.expr;

public class SqlBinaryOpExpr extends SqlExpr {

    public SqlExpr left;
    public SqlExpr right;

    public SqlBinaryOpExpr(String orgValue, SqlExpr left, SqlExpr right) {
        super(orgValue);
        this.left = left;
        this.right = right;
    }
}
