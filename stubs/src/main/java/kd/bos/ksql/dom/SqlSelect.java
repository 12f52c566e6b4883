// Stand-in for the platform's parsed SELECT: its select items.
package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;

public class SqlSelect {

    public List<SqlSelectItem> selectList = new ArrayList<>();
}
