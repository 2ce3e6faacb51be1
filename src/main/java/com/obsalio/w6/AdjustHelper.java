/*
 * Maps game milestones to Adjust event tokens and sends them through the Adjust SDK. onCreate
 * first loads AdjustData.xls from the app assets into two maps from category code to token, one
 * for each store column. It then configures and starts Adjust with the given app token, secret and
 * environment. Each public report method builds a category string and looks up the token for the
 * stored platform_type through getAdjustData. It hands that token to an updateEvent variant, which
 * drops the event when the token is empty. All state is static, so the instance from getInstance
 * only gives access to the report methods.
 */
package com.obsalio.w6;

import android.content.Context;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.xzg.x3dgame.lib.LogHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class AdjustHelper {

    private static final String TAG = "AdjustHelper";

    /**
     * Non-null once onCreate or getInstance has run; onCreate treats a non-null value as already
     * initialised.
     */
    private static AdjustHelper instance;

    /**
     * Values for platform_type; they choose which token column getAdjustData reads.
     */
    public static final int TYPE_GOOGLE = 0;
    public static final int TYPE_ONESTORE = 1;

    /**
     * Application context set by onCreate; getWorkbook opens the asset through it.
     */
    private static Context mContext;
    private static int platform_type;

    /**
     * Read from the app's assets folder; the text after the last dot picks the workbook format in
     * getWorkbook.
     */
    private static final String excelFileName = "AdjustData.xls";

    /**
     * Header texts that readExcel looks for in row 0 to locate each column.
     */
    private static final String categoryKey = "category_code";
    private static final String googleTokenKey = "google_token";
    private static final String onestoreTokenKey = "onestore_token";


    /**
     * Column indexes found by readExcel. A header that is absent leaves its index at 0, so that
     * column's reads come from the first column.
     */
    private static int categoryPos = 0;
    private static int googleTokenPos = 0;
    private static int onestoreTokenPos = 0;

    /**
     * Category code to token, one map per store. Both stay null until readExcel gets a workbook,
     * and getAdjustData checks for that.
     */
    private static Map googleTokenMap;
    private static Map onestoreTokenMap;

    /**
     * Returns the shared instance, creating a bare one and logging an error if none exists.
     * onCreate returns early whenever instance is set, so calling this before onCreate means
     * onCreate never loads the table or starts Adjust.
     */
    public static AdjustHelper getInstance() {
        if (instance == null) {
            Log.e(
                    TAG,
                    "The instance of class AdjustHelper"
                            + " has not been created! Call AdjustHelper.onCreate(Context) first !"
            );
            instance = new AdjustHelper();
        }
        return instance;
    }

    /**
     * Loads the token table before starting Adjust, so reports made right after this call find
     * their tokens. isDebugMode selects the sandbox or production environment, and the secret id
     * and four info parts go unchanged to setAppSecret.
     */
    public static void onCreate(Context context, String adjustToken, int platformType,
                                Boolean isDebugMode, long adjustSecret, long info1, long info2,
                                long info3, long info4) {
        if (instance != null) {// 已初始化
            return;
        }
        instance = new AdjustHelper();
        // Must be set before readExcel, which opens the asset through this context.
        mContext = context;
        platform_type = platformType;

        // 读取数据
        readExcel(excelFileName);

        LogHelper.i(
                TAG,
                "adjustToken=" + adjustToken + "&platformType=" + platformType + "&isDebugMode="
                        + isDebugMode
        );

        String environment =
                isDebugMode ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig adjustConfig = new AdjustConfig(mContext, adjustToken, environment);
        adjustConfig.setAppSecret(adjustSecret, info1, info2, info3, info4);
        // Verbose logging applies in both environments.
        adjustConfig.setLogLevel(LogLevel.VERBOSE);
        Adjust.onCreate(adjustConfig);
    }

    /**
     * Reached from MainApplication's lifecycle callbacks on every activity resume.
     */
    public static void onResume() {
        Adjust.onResume();
    }

    /**
     * Reached from MainApplication's lifecycle callbacks on every activity pause.
     */
    public static void onPause() {
        Adjust.onPause();
    }

    /**
     * 读取excel表数据来配置所有初始数据。
     *
     * @param fileName excel表文件名
     */
    private static void readExcel(String fileName) {
        Workbook wb = getWorkbook(fileName);
        // With no workbook (missing asset, I/O error or a name not ending in xls), both maps stay
        // null, so every lookup yields "" and no event is sent.
        if (wb == null) {
            return;
        }

        // A missing cell reads as blank, so its token is "" and no event is sent for it.
        wb.setMissingCellPolicy(Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
        // Only the first sheet is read.
        Sheet sheet = wb.getSheetAt(0);
        int lastRowNum = sheet.getLastRowNum();

        Row firstRow = sheet.getRow(0); // 读取注释行
        int totalColumn = firstRow.getPhysicalNumberOfCells();//设置总列数

        // 读取注释行key
        for (int i = 0; i < totalColumn; i++) {
            Cell cell = firstRow.getCell(i); // 读取注释行中key所在列
            String cellValue = cell.getStringCellValue();

            // A header that matches no key is ignored; if a key appears in two columns, the
            // rightmost one wins.
            switch (cellValue) {
                case categoryKey:
                    categoryPos = i;
                    break;
                case googleTokenKey:
                    googleTokenPos = i;
                    break;
                case onestoreTokenKey:
                    onestoreTokenPos = i;
                    break;
            }
        }

        Log.e("Test","categoryPos=" + categoryPos + "&googleTokenPos=" + googleTokenPos + "&onestoreTokenPos=" + onestoreTokenPos);

        googleTokenMap = new HashMap();
        onestoreTokenMap = new HashMap();

        // Starts at row 0, so the header row is stored too, under the key "category_code". Empty
        // rows are skipped. If a category repeats, the later row overwrites the earlier one.
        for (int row = 0; row <= lastRowNum; row++) {
            Row pRow = sheet.getRow(row);

            if (pRow == null) {
                continue;
            }

            // Forcing the string type lets numeric cells, such as a category typed as a number, be
            // read with getStringCellValue instead of throwing.
            pRow.getCell(categoryPos).setCellType(Cell.CELL_TYPE_STRING);
            pRow.getCell(googleTokenPos).setCellType(Cell.CELL_TYPE_STRING);
            pRow.getCell(onestoreTokenPos).setCellType(Cell.CELL_TYPE_STRING);

            String category = pRow.getCell(categoryPos).getStringCellValue();
            String googleToken = pRow.getCell(googleTokenPos).getStringCellValue();
            String onestoreToken = pRow.getCell(onestoreTokenPos).getStringCellValue();

            googleTokenMap.put(category, googleToken);
            onestoreTokenMap.put(category, onestoreToken);
        }
    }

    /**
     * Returns null unless the extension is "xls" and the asset opens and parses. For example,
     * "AdjustData.xls" gives "xls"; a name with no dot gives lastIndexOf -1, so the whole name is
     * compared.
     */
    private static Workbook getWorkbook(String fileName) {
        Workbook wb = null;
        String fileType = fileName.substring(fileName.lastIndexOf(".") + 1);

        InputStream is = null;
        try {
            is = mContext.getAssets().open(fileName);

            if ("xls".equals(fileType)) {
                wb = new HSSFWorkbook(is);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Null after any caught failure; readExcel then leaves the maps unset.
        return wb;
    }

    /***
     *
     * @param category 上报token所对应Excel表中category_code，如：vip_5，tutorial_complete等。
     * @return 对应于excel表中的token
     */
    private static String getAdjustData(String category) {

        // Stays "" when the maps were never built, the category has no row, or platform_type is
        // neither TYPE_GOOGLE nor TYPE_ONESTORE.
        String token = "";

        // platform_type picks the map, and a category missing from it gives null, which
        // Objects.toString turns into "". For example, reportVip with level 12 looks up "vip_12"
        // and gets "" when the sheet has no such row.
        if (googleTokenMap != null && platform_type == TYPE_GOOGLE) {
            token = Objects.toString(googleTokenMap.get(category), "");
        } else if (onestoreTokenMap != null && platform_type == TYPE_ONESTORE) {
            token = Objects.toString(onestoreTokenMap.get(category), "");
        }

        return token;
    }

    /**
     * Logs the token even when it is empty, then skips tracking, so the log shows which reports
     * had no sheet row.
     */
    private static void updateEvent(String eventToken) {
        LogHelper.i(TAG, "Adjust: token->" + eventToken);
        if ("".equals(eventToken)) {
            return;
        }

        AdjustEvent adjustEvent = new AdjustEvent(eventToken);
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * Same as the one-argument form, but attaches guid as a callback parameter named "guid".
     */
    private static void updateEvent(String eventToken, String guid) {
        LogHelper.i(TAG, "Adjust: token->" + eventToken);
        if ("".equals(eventToken)) {
            return;
        }

        AdjustEvent adjustEvent = new AdjustEvent(eventToken);
        adjustEvent.addCallbackParameter("guid", guid);
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * Revenue is tagged KRW whatever the platform, and productId serves both as the lookup
     * category in reportPayment and as the order id here.
     */
    private static void updatePayEvent(String eventToken, String productId, double amount) {
        LogHelper.i(TAG, "Adjust: token->" + eventToken);
        if ("".equals(eventToken)) {
            return;
        }
        AdjustEvent adjustEvent = new AdjustEvent(eventToken);
        adjustEvent.setRevenue(amount, "KRW");//货币代号
        adjustEvent.setOrderId(productId);//异常订单去重订单号

        Adjust.trackEvent(adjustEvent);
    }

    /*
     * 以下对外接口示例：
     */

    public void reportRoleLevel(String guid, int level) {//角色等级达到指定数值
        // The category is "Lv." plus the level; for example, level 30 looks up "Lv.30".
        updateEvent(getAdjustData("Lv." + level), guid);
    }

    public void reportPayment(String productId, double amount) {//支付（上报 商品ID，支付金额）
        // The product id itself is the sheet category, so each product needs its own row to be
        // reported.
        updatePayEvent(getAdjustData(productId), productId, amount);
    }

    public void reportAppStart() {//游戏启动
        // Called from GamePlatformSdk._Qdinit and carries no guid.
        updateEvent(getAdjustData("appstart"));
    }

    public void reportFirstCharge(String guid) {//游戏充值界面充值
        updateEvent(getAdjustData("first_charge"), guid);
    }

    public void reportVip(String guid, int level) {//vip等级达到指定数值
        // For example, level 5 looks up "vip_5".
        updateEvent(getAdjustData("vip_" + level), guid);
    }

    /**
     * 完成新手指引
     *
     * @param guid 用户ID
     */
    public void reportTutorial(String guid) {
        updateEvent(getAdjustData("tutorial_complete"), guid);
    }

    public void reportLoginFirst(String guid) {//首次登录
        // GamePlatformSdk._QdsetUserInfo chooses between this and reportLoginAgain by whether the
        // level is 1.
        updateEvent(getAdjustData("login_first"), guid);
    }

    public void reportLoginAgain(String guid) {//再登录（除首次登录）
        updateEvent(getAdjustData("login_re"), guid);
    }

}
