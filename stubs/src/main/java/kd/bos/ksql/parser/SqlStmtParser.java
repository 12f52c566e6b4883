// Stand-in for the platform's SQL parser: JSqlParser parses the statement; a plain SELECT's items become the parsed forms
// the module reads (binary expressions with their sides, anything else as its text, a column as its name).
package kd.bos.ksql.parser;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.exception.ParserException;

public class SqlStmtParser {

    private final String sql;

    public SqlStmtParser(String sql) {
        this.sql = sql;
    }

    public SqlSelect select() {
        try {
            SqlSelect select = new SqlSelect();
            for (SelectItem<?> item : ((PlainSelect) CCJSqlParserUtil.parse(sql)).getSelectItems()) {
                select.selectList.add(new SqlSelectItem(expr(item.getExpression())));
            }
            return select;
        } catch (JSQLParserException | ClassCastException e) {
            throw new ParserException(e.getMessage(), e);
        }
    }

    private static SqlExpr expr(Expression e) {
        if (e instanceof BinaryExpression) {
            BinaryExpression b = (BinaryExpression) e;
            return new SqlBinaryOpExpr(e.toString(), expr(b.getLeftExpression()), expr(b.getRightExpression()));
        }
        return new SqlExpr(e instanceof Column ? ((Column) e).getColumnName() : e.toString());
    }
}
