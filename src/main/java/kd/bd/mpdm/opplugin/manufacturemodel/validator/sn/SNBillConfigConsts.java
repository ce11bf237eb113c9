/*
 * Field keys of the bill serial-number rule configuration entity and of its entry collections,
 * plus code values stored in some of those fields. SNBillConfigHelper reads configuration objects
 * through these keys. It takes flag and column fields from the header, per-operation services from
 * the operate entry, and source columns for organization and lot number from the main-file entry.
 * Field mappings come from the track and track-value entries.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator.sn;

public class SNBillConfigConsts {

    public static final String KEY_SNBILLCONFIG = "sbs_snbillconfig";// 单据序列号规则配置数据实体
    public static final String NUMBER = "number";  //   单据编号
    public static final String SRCBILLOBJ = "srcbillobj";  //   来源数据实体
    public static final String SRCBILLENTRY = "srcbillentry";  //   来源数据实体分录
    public static final String ENABLE = "enable";  //   启用

    public static final String MASTERFILETYPE = "masterfiletype";  //   主数据类型
    public static final String BILLFILTER = "billfilter";  //   单据过滤条件

    /**
     * Header fields that getCfgOpeAttrMap copies for any operation. invflu holds one of the
     * INVFLU_ codes below, and the yes/no fields are read with getBoolean.
     */
    public static final String INVFLU = "invflu";  //   库存处理方式
    public static final String ISTRAN = "istran";  //   是否虚单
    public static final String SNREQBILL = "snreqbill";  //   必须序列号
    public static final String OCCUPYMOVE = "occupymove";  //   自动分配序列号
    public static final String MATERIALCOL = "materialcol";  //    物料字段模型字段编码
    public static final String MATERIAL_MASTER_COL = "materialmastercol";     //  物料主数据字段模型字段编码
    public static final String SNBASEQTYCOL = "snbaseqtycol";  //   序列号基本数量来源编码
    /**
     * Stored as a comma-wrapped list of status codes. getSnstatus splits it into a set.
     */
    public static final String SNSTATUS = "snstatus";  //   序列号可用状态
    public static final String GENSN = "gensn";  //   自动生成序列号
    public static final String ALLOWEMPTY = "allowempty";  //   允许空序列号
    public static final String ALLOWSPLIT = "allowsplit";  //   允许输入重复序列号拆单
    public static final String ENTER_LAYOUT = "enterlayout";  //    序列号录入方式

    /**
     * Per-operation entry. operate is compared for exact equality with the requested operation.
     * snservices holds a comma-wrapped list in the same form as snstatus.
     */
    public static final String OPERATEENTRY = "operateentry";  //  服务操作
    public static final String OPERATE = "operate";  //  操作类型
    public static final String SNSERVICES = "snservices";  //   序列号服务

    /**
     * Main-file mapping entry. snmainfcol is compared with SNMainFileConsts field names to find
     * the bill column that feeds that main-file field.
     */
    public static final String SNMAINFENTRY = "snmainfentry";  //   序列号主档字段
    public static final String SNMAINFCOL = "snmainfcol";  //   序列号字段名
    public static final String SNMAINFSRCBILLCOL = "snmainfsrcbillcol";  //   单据字段名

    /**
     * Track entry. sntrackcol is the key of the maps built by getSNTrackMaps and
     * getSNTrackColNames. The colno fields fill the inner maps of getSNTrackColNames.
     */
    public static final String SNTRACKENTRY = "sntrackentry";  //   序列号追踪
    public static final String SNTRACKCOLNO = "sntrackcolno";  //   序列号追踪字段编码
    public static final String SNTRACKCOL = "sntrackcol";  //   序列号追踪字段
    public static final String SNTRACKSRCBILLCOLNO = "sntracksrcbillcolno";  //   单据字段编码
    public static final String SNTRACKSRCBILLCOL = "sntracksrcbillcol";  //   单据字段

    /**
     * Track-value entry, read the same way as the track entry by getSNTrackValMaps and
     * getSNTrackValColNames.
     */
    public static final String SNTRKVALENTRY = "sntrkvalentry";  //   序列号值赋值
    public static final String SNTRKVALCOLNO = "sntrkvalcolno";  //   序列号字段编码
    public static final String SNTRKVALCOL = "sntrkvalcol";  //   序列号字段名
    public static final String SNTRKVALSRCBILLCOLNO = "sntrkvalsrcbillcolno";  //   单据字段编码
    public static final String SNTRKVALSRCBILLCOL = "sntrkvalsrcbillcol";  //   单据字段


    /**
     * Code values stored in the invflu field. They are compared as strings.
     */
    public static final String INVFLU_ADD = "1";  //库存处理方式入库
    public static final String INVFLU_SUB = "2";  //库存处理方式出库

    public static final String INVFLU_TRAN = "3";//库存处理方式调拨

    public static final String SNSERVICE_SUBMIT = "1";//序列号服务提交

    public static final String SNGENPOINT_ONLYPRE = "1";//生成时点，只生成
    public static final String SNGENPOINT_IN = "2";//生成时点，入库应用
    public static final String SNGENPOINT_OUT = "3";//生成时点，出库应用
}
