/*
 * Field keys of the serial-number main file entity, plus code values for its status and its
 * uniqueness scope. SNBillConfigHelper compares invorg and lotnumber with the column names in the
 * main-file entry of a configuration.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator.sn;

public class SNMainFileConsts {
    public static final String KEY_SNMAINFILE = "bd_snmainfile";//序列号主档数据实体
    public static final String MATERIAL = "material";//序列号对应的物料
    public static final String SN_STATUS = "snstatus";//序列号状态
    public static final String INV_ORG = "invorg";
    public static final String LOTNUMBER = "lotnumber";

    /**
     * Status codes are single-letter strings and are compared with equals.
     */
    public static final String SN_STATUS_PENDING_IN_INV = "A";//待入库

    public static final String SN_STATUS_IN_INV = "B";//库存内

    public static final String SN_STATUS_PENDING_OUT_INV = "C";//待出库

    public static final String SN_STATUS_OUT_INV = "D";//出库


    public static final String SN_STATUS_TRANS_OUT_INV = "E";//调出在途

    /**
     * Scope codes. They are string values, compared with equals.
     */
    public static final String UNQ_INVORG = "1";//组织内唯一

    public static final String UNQ_MATERIAL = "2";//物料内唯一

    public static final String UNQ_LOT = "3";//批号内唯一
}
