// Stand-in for the host platform: rows queried from an entity, as an Algo input.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrmInput implements Input {
    private final String algoKey;
    private final String entity;
    private final String select;
    private final QFilter[] filters;

    public OrmInput(String algoKey, String entity, String select, QFilter[] filters) {
        this.algoKey = algoKey;
        this.entity = entity;
        this.select = select;
        this.filters = filters;
    }

    @Override
    public DataSet read() {
        return QueryServiceHelper.queryDataSet(algoKey, entity, select, filters, null);
    }
}
