/*
 * Blocks unshut on pom_mftorder rows that have been fully split. For each selected row whose
 * planned base quantity does not exceed the total split base quantity, it adds an error naming the
 * bill number and the 1-based row position.
 */
package kd.bd.mpdm.opplugin.manutemplet;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class OrderUnshutTplValidator extends AbstractValidator {

	/**
	 * do check
	 */
	@Override
	public void validate() {
		String selectRowStr = this.getOption().getVariableValue("operateOption");
		Map<String, List<String>> selectRowMap = AtomServiceUtilsOp.getBillSelectRowInfoMap(selectRowStr);
		ExtendedDataEntity[] entities = getDataEntities();
		String entityId = "pom_mftorder";
		// The entity type of the first bill decides for the whole batch, and other entity types
		// pass without checks.
		if (entities.length > 0 && entityId.equals(entities[0].getDataEntity().getDynamicObjectType().getName())) {
			for (ExtendedDataEntity entity : entities) {
				DynamicObject orderObj = entity.getDataEntity();
				String billno = orderObj.getString("billno");
				Set<Long> billEntryIds = AtomServiceUtilsOp.findBillEntryIds(selectRowMap, billno);

				DynamicObjectCollection treeEntry = orderObj.getDynamicObjectCollection("treeentryentity");
				int size = treeEntry.size();
				for (int i = 0; i < size; i++) {
					DynamicObject entry = treeEntry.get(i);
					// Only directly selected rows are checked here; child rows are not.
					if (billEntryIds.contains(entry.getLong("id"))) {
						BigDecimal planqty = entry.getBigDecimal("planbaseqty");
						BigDecimal totalSplitBaseqty = entry.getBigDecimal("totalsplitbaseqty");
						// A planned quantity of 100 with 100 split compares as 0 and raises the
						// error; with 60 split it compares as 1 and the row passes.
						if (planqty.compareTo(totalSplitBaseqty) <= 0) {
							addErrorMessage(entity, String.format(ResManager.loadKDString("生产工单%1$s第%2$s行已全部分割改制成功，不允许反关闭。", "OrderUnshutTplValidator_1", "bd-mpdm-opplugin", new Object[0]), billno, i + 1));
						}
					}
				}
			}
		}
	}

}
