// Stand-in for the host platform: makes DataSets from rows the code appends.
package kd.bos.algo;

public class Algo {
    public static Algo create(String algoKey) {
        return new Algo();
    }

    /** One DataSet of the rows of all inputs, in order (the inputs give the same fields). */
    public DataSet createDataSet(Input[] inputs) {
        DataSet all = null;
        for (Input input : inputs) {
            DataSet ds = input.read();
            all = all == null ? ds : all.union(ds);
        }
        return all;
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
