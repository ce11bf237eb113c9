/*
 * Compares, for changed work order entries, the recomputed demand of each component line in the
 * linked stock bill with its net picked quantity, and reports lines picked beyond demand. validate
 * maps the change entity to its stock entity and gathers source entry ids from entries of change
 * type "B". It loads the matching stock bills in one call, keyed by order entry id, then walks
 * every entry again; any entry whose source id matches a loaded bill is checked. Whether anything
 * is reported depends on the bill's transaction type. Its isorderchangectrpick flag turns the
 * check on, orderchangectrpick "A" yields a warning, and "B" yields an error.
 */
package kd.bd.mpdm.opplugin.manuftech.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.enums.OperateEnum;
import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 变更明细明细校验领退补类型对应分录的需求量与已领已退已补比较，根据事务类型对应的变更后领料控制参数确定是否允许操作
 *
 */
public class OrderChgPickControlValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> selectors = new HashSet<>(8);
		selectors.add("treeentryentity.srcbillentryid");
		selectors.add("treeentryentity.baseqty");
		selectors.add("treeentryentity.seq");
		selectors.add("treeentryentity.changetype");
		return selectors;
	}

	@Override
	public void validate() {
		final String operateKey = this.getOperateKey();
		final ExtendedDataEntity[] dataEntitys = this.getDataEntities();
		// Only pom_xmftorder and prop_xmftorder map to a stock entity. Any other entity key makes
		// validate return without messages.
		String stockName = getStockName(getEntityKey());
		if (stockName == null) {
			return;
		}
		List<Long> srcbillentryids = new ArrayList<>(dataEntitys.length);
		for (ExtendedDataEntity dataEntity : dataEntitys) {
			DynamicObject xorder = dataEntity.getDataEntity();
			DynamicObjectCollection xorderEntrys = xorder.getDynamicObjectCollection("treeentryentity");
			xorderEntrys.forEach(k -> {
				// Only entries with a source entry id and change type "B" contribute to the stock
				// query. srcbillentryid holds the id as a string and is parsed with
				// Long.parseLong.
				if (StringUtils.isNotEmpty(k.getString("srcbillentryid"))
						&& "B".equals(k.getString("changetype"))) {
					srcbillentryids.add(Long.parseLong(k.getString("srcbillentryid")));
				}
			});
		}
		if (!srcbillentryids.isEmpty()) {
			DynamicObject[] stocks = BusinessDataServiceHelper.load(stockName, "id,billno,orderentryid,transactiontypeid,"
					+ "stockentry.id,stockentry.seq,stockentry.materialunitid,stockentry.wastagerateformula,stockentry.qtytype,"
					+ "stockentry.useratio,stockentry.qtynumerator,stockentry.qtydenominator,stockentry.standqty,stockentry.scraprate,"
					+ "stockentry.fixscrap,stockentry.actissueqty,stockentry.feedingqty,stockentry.rejectedqty,stockentry.overissuecontrl",
					new QFilter[] { new QFilter("orderentryid", "in", srcbillentryids) });
			// Each stock bill is keyed by its order entry id, using 0 when the bill has none. An
			// entry without a source id also maps to 0, and the srcBillEntryId check below
			// excludes that case.
			Map<Long, DynamicObject> stockMap = Arrays.stream(stocks).collect(Collectors.toMap(k -> {
				return k.getDynamicObject("orderentryid") != null ? k.getDynamicObject("orderentryid").getLong("id") : 0L;
			}, k -> k));
			for (ExtendedDataEntity dataEntity : dataEntitys) {
				DynamicObject xorder = dataEntity.getDataEntity();
				DynamicObjectCollection xorderEntrys = xorder.getDynamicObjectCollection("treeentryentity");
				for (DynamicObject xorderEntry : xorderEntrys) {
					long srcBillEntryId = StringUtils.isEmpty(xorderEntry.getString("srcbillentryid")) ? 0L
							: Long.parseLong(xorderEntry.getString("srcbillentryid"));
					DynamicObject stock = stockMap.get(srcBillEntryId);
					if (srcBillEntryId != 0L && stock != null) {
						DynamicObject transaction = stock.getDynamicObject("transactiontypeid");
						// A missing transaction type, or one with isorderchangectrpick false,
						// means this entry is not checked.
						if (isOperate(transaction)) {
							String orderChangeCtrPick = transaction.getString("orderchangectrpick");
							boolean isConsiderLoss = transaction.getBoolean("isconsiderloss");
							BigDecimal baseQty = xorderEntry.getBigDecimal("baseqty");
							DynamicObjectCollection stockEntrys = stock.getDynamicObjectCollection("stockentry");
							List<Integer> stockTipSeq = new ArrayList<>(stockEntrys.size());
							for (DynamicObject stockEntry : stockEntrys) {
								// Demand is recomputed by CreateStockUtils.reCalDemandQty from the
								// changed base quantity; isconsiderloss decides whether loss is
								// taken into account.
								BigDecimal demandQty = CreateStockUtils.reCalDemandQty(stockEntry, baseQty, isConsiderLoss);
								BigDecimal actIssueQty = stockEntry.getBigDecimal("actissueqty");
								BigDecimal feedingQty = stockEntry.getBigDecimal("feedingqty");
								BigDecimal rejectedQty = stockEntry.getBigDecimal("rejectedqty");
								// Net picked equals issued plus fed minus rejected. For example,
								// 10 issued, 2 fed and 3 rejected gives 9, so a demand of 8 is
								// flagged unless overissuecontrl is "A".
								BigDecimal allPickQty = actIssueQty.add(feedingQty).subtract(rejectedQty);
								String overissuecontrl = stockEntry.getString("overissuecontrl");
								if (demandQty.compareTo(allPickQty) < 0 && !"A".equals(overissuecontrl)) {
									stockTipSeq.add(stockEntry.getInt("seq"));
								}
							}
							if (!stockTipSeq.isEmpty()) {
								// Flagged line numbers are joined as "2, 5". The list is non-empty
								// here, so the empty fallback is not used.
								String stockSeqs = stockTipSeq.stream().map(String::valueOf).reduce((a, b) -> a + ", " + b)
										.orElse("");
								// "A" adds a warning asking whether to continue and "B" adds a
								// blocking error. Any other value reports nothing, even for
								// flagged lines.
								if ("A".equals(orderChangeCtrPick)) {
									// Placeholders are filled with the change entry seq, the stock
									// bill number, the flagged stock line numbers, and the
									// operation name from OperateEnum.
									String format = String.format(
											ResManager.loadKDString(
													"变更后第%1$s行分录对应组件清单“%2$s”第“%3$s”行分录的需求数量小于（领料-退料+补料数量），是否继续“%4$s”？",
													"OrderChgPickControlValidator_0", "bd-mpdm-opplugin",
													new Object[0]),
											xorderEntry.getInt("seq"),
											stock.getString("billno"), stockSeqs,
											OperateEnum.getValue(operateKey));
									this.addWarningMessage(dataEntity, format);
								} else if ("B".equals(orderChangeCtrPick)) {
									String format = String.format(
											ResManager.loadKDString(
													"变更后第%1$s行分录对应组件清单“%2$s”第“%3$s”行分录的需求数量小于（领料-退料+补料数量），不允许%4$s。",
													"OrderChgPickControlValidator_1", "bd-mpdm-opplugin",
													new Object[0]),
											xorderEntry.getInt("seq"),
											stock.getString("billno"), stockSeqs,
											OperateEnum.getValue(operateKey));
									this.addErrorMessage(dataEntity, format);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns false for a null transaction type; otherwise it returns the isorderchangectrpick
	 * flag.
	 */
	private boolean isOperate(DynamicObject transaction) {
		boolean isOperate = false;
		if (transaction != null) {
			isOperate = transaction.getBoolean("isorderchangectrpick");
		}
		return isOperate;
	}

	/**
	 * Unknown entity keys fall to the default branch and return null, which validate treats as
	 * nothing to check.
	 */
	private String getStockName(String orderChangeName) {
		String stockName = null;
		switch (orderChangeName) {
		case "pom_xmftorder":
			stockName = "pom_mftstock";
			break;
		case "prop_xmftorder":
			stockName = "prop_mftstock";
			break;
		default:break;
		}
		return stockName;
	}
}
