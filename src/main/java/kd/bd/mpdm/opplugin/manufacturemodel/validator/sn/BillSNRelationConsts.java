/*
 * Field keys and a status code used to query the serial-number bill relation entity. The helper in
 * this package builds its select list and its filter from these keys.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator.sn;

public class BillSNRelationConsts {

    public static final String KEY_BILLSNREL = "sbs_billsnrelation";//序列号收发单据关系数据实体

    public static final String BILL_TYPE = "billtype";  //  业务单据单据类型
    public static final String ENTYRKEY = "entrykey";  //  业务单据序列号表体分录key
    public static final String BILL_ID = "billid";  //  序列号收发单据id
    public static final String SN_NUMBER = "snnumber";  //  序列号编码

    public static final String HANDLESTATUS_YES = "B";  //  已处理
}
