// Stand-in for the host platform: builds the QFilter of a stored filter on an entity's fields.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        qFilter = null;
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            if (row.getFieldName() == null || row.getFieldName().isEmpty()) {
                throw new IllegalArgumentException("a filter row of " + entityType.getName() + " names no field");
            }
            String cp = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase();
            List<Object> values = row.getValue();
            Object value = cp.endsWith("in") ? values : values == null || values.isEmpty() ? null : values.get(0);
            QFilter f = new QFilter(row.getFieldName(), cp, value);
            if (qFilter == null) {
                qFilter = f;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                qFilter.or(f);
            } else {
                qFilter.and(f);
            }
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
