// Stand-in for the platform's boolean DataSet field type.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BooleanType extends DataType {

    public BooleanType() {
        super("Boolean");
    }
}
