// Stand-in for the platform's join of two DataSets: the key pairs and the fields wanted, made a query by finish().
package kd.bos.algo;

public interface JoinDataSet {

    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
