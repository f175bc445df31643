/*
 * Serves as the public entry point for the scale SDK. It initializes from an encrypted config,
 * given as a file path, a URI or raw content, and reports the phone's Bluetooth state. It also
 * turns measured weight and resistances into body-composition data. Each initSdk variant checks
 * its inputs in the same order (callback, appId, source, BLE support), stores each failure in the
 * shared static CUR_STATUS and reports it through the callback. It then either decodes the config
 * on the calling thread or hands a file path to InitTask. The two scale-data builders both unpack
 * an hmac string into JSON and accept data only if it matches; which builder may run depends on
 * whether SdkConfig has resistance encryption enabled.
 */
package com.qn.device.out;
import android.content.Context;
import android.text.TextUtils;
import com.qingniu.qnble.scanner.BleScanManager;
import com.qingniu.qnble.utils.BleUtils;
import com.qingniu.scale.model.BleScale;
import com.qingniu.scale.model.BleScaleData;
import com.qingniu.scale.model.BleUser;
import com.qn.device.bean.FileData;
import com.qn.device.config.QNConfigManager;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNResultCallback;
import com.yl.pack.YLPacker;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import internal.ApiAsyncTask;
import internal.SdkHelper;
import internal.SdkConfig;
import internal.SdkLog;
import internal.FileDataParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对外API，初始化SDK，生成和计算体脂数据等
 */
public class QNBleApi implements QNUnit {
    /**
     * Static and shared by every instance; while it is false, readAuthDeviceInfoList reports
     * ERROR_NOT_INIT_SDK and returns null.
     */
    static boolean isInitApiSuc = false;
    /**
     * Last status shared by all init paths: each rejected initSdk step overwrites it before
     * invoking the callback, and it starts as not-initialized.
     */
    static CheckStatus CUR_STATUS = CheckStatus.ERROR_NOT_INIT_SDK;
    private final Context mContext;
    private final SdkHelper sdkHelper;
    private String mAppId;
    /**
     * Callback handed from initSdk to InitTask; it is set before the task starts so doInBackground
     * can read it, and onPostExecute clears it.
     */
    private QNResultCallback mCommonListener;
    /**
     * Returned as-is by the OTA backup getters, together with mBleUser below.
     */
    private BleScale mBleScale;
    private BleUser mBleUser;


    /**
     * 延迟加载实例
     */
    private static class HolderClass {
        private static QNBleApi instance = null;

        /**
         * Creates the instance only on the first call; later calls keep the existing instance and
         * ignore the new context.
         */
        private static void init(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * 获取当前的系统蓝牙状态
     *
     * @return 对应的{@link QNBLEState}的序号
     */
    public int getCurSystemBleState() {
        QNBLEState bleState;
        // Checks run in priority order: no BLE hardware gives Unsupported before permission is
        // looked at, and missing permission gives Unauthiorized before the adapter is queried.
        if (!BleUtils.isSupportBLE(mContext)) {
            bleState = QNBLEState.Unsupported;
        } else if (!BleUtils.hasBlePermission(mContext)) {
            bleState = QNBLEState.Unauthiorized;
        } else {
            // Unknown is the fallback kept if reading the adapter throws, because the catch leaves
            // bleState untouched.
            bleState = QNBLEState.Unknown;
            try {
                if (BleUtils.getBluetoothAdapter(mContext).isEnabled()) {
                    bleState = QNBLEState.PoweredOn;
                } else {
                    bleState = QNBLEState.PoweredOff;
                }
            } catch (Exception n) {
                // do nothing
            }
        }
        // Callers get the enum position, not the enum, so the order of the QNBLEState constants is
        // part of what this method returns.
        return bleState.ordinal();
    }

    /**
     * 获取SDK配置的config，未配置时返回新的QNConfig
     *
     * @return QNConfig
     */
    public QNConfig getConfig() {
        QNConfig config = QNConfigManager.getInstance().getQNConfig();
        // Falls back to a fresh default QNConfig when the manager holds none, so callers never
        // receive null.
        return config == null ? new QNConfig() : config;
    }

    /**
     * 启用阻抗加密时，请使用此方法生成scaleData，而不能使用{@link #generateScaleData(QNUser, String, double, int, int, int, String, Date)} 方法
     *
     * @param user           用户信息
     * @param r50Kcal        公共电阻1
     * @param r500Kcal       公共电阻2
     * @param hmac           hmac信息
     * @param resultCallback 结果回调
     * @return 返回处理后获得的体脂数据
     */
    public QNScaleData recalculateScaleData(QNUser user, int r50Kcal, int r500Kcal, String hmac, QNResultCallback resultCallback) {
        // Starts as OK and is replaced by the first failure; the single onResult at the end
        // reports it, while the success path reports and returns early, so the callback fires once
        // per call.
        CheckStatus bleState = CheckStatus.OK;
        // Only allowed when resistance encryption is on; generateScaleData covers the unencrypted
        // case.
        if (!SdkConfig.isResistanceEncrypted()) {
            SdkLog.log("QNBleApi-qnsdkX-2.26.3", "未启用阻抗加密时不能使用此方法!");
            bleState = CheckStatus.SHOULD_ENABLE_RES_ENCRYPT;
        } else {
            QNScaleStoreData storeData = new QNScaleStoreData();
            String decode = YLPacker.unpack(hmac);
            // A null result from YLPacker.unpack is reported as INVALIDATE_HMAC in the else
            // branch.
            if (decode != null) {
                try {
                    JSONObject hmacObj = new JSONObject(decode);
                    // model_id, weight, measure_time and both resistances are required: the
                    // org.json getters throw JSONException when a key is missing, which the catch
                    // turns into INVALIDATE_HMAC. heart_rate falls back to 0 through optInt, and
                    // mac, category and user_scale_flag are read only if present.
                    String hModel_id = hmacObj.getString("model_id");
                    Double hWeight = hmacObj.getDouble("weight");
                    Object hMeasureObject = hmacObj.get("measure_time");
                    int hResistance_50 = hmacObj.getInt("resistance_50");
                    int hResistance_500 = hmacObj.getInt("resistance_500");
                    int hHeartRate = hmacObj.optInt("heart_rate");
                    String mac = "";
                    if (hmacObj.has("mac"))
                        mac = hmacObj.getString("mac");
                    int hCategoryCode = 0;
                    if (hmacObj.has("category"))
                        hCategoryCode = hmacObj.getInt("category");
                    int hUserScaleFlag = 0;
                    if (hmacObj.has("user_scale_flag"))
                        hUserScaleFlag = QNUtils.getIntMaybeBoolean(hmacObj, "user_scale_flag");
                    Date measureDate;
                    // measure_time may be a formatted string or a count of seconds; for example,
                    // 1234 becomes new Date(1234000) because Date takes milliseconds. An
                    // unparseable string throws ParseException, which is caught below as
                    // INVALIDATE_HMAC.
                    if (hMeasureObject instanceof String) {
                        String hMeasure = (String) hMeasureObject;
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        measureDate = simpleDateFormat.parse(hMeasure);
                    } else {
                        Long timeStamp = Long.valueOf(hMeasureObject.toString());
                        measureDate = new Date(timeStamp * 1000);
                    }
                    // An empty model_id is rejected because it is later used to build the
                    // QNBleDevice.
                    if (TextUtils.isEmpty(hModel_id)) {
                        SdkLog.log("QNBleApi-qnsdkX-2.26.3", "设备型号为空");
                        bleState = CheckStatus.INVALIDATE_HMAC;
                    } else {
                        BleScaleData bleScaleData_50 = new BleScaleData();
                        // Both caller resistances must pass the calibration call against the hmac
                        // weight, and a zero from either counts as failed validation. The ||
                        // short-circuits, so r500Kcal is not checked once r50Kcal already fails.
                        if (bleScaleData_50.calcCalibrationPublicResistance(hWeight, r50Kcal) == 0
                                || bleScaleData_50.calcCalibrationPublicResistance(hWeight, r500Kcal) == 0) {
                            SdkLog.log("QNBleApi-qnsdkX-2.26.3", "校验失败");
                            bleState = CheckStatus.DATA_VALIDATION_FAILED;
                        } else {
                            // Recovers resistances from the caller's values and the hmac weight,
                            // then requires each to lie within 0.5 of the hmac resistance; for
                            // example, 500.3 against 500 passes while 500.6 fails.
                            double revert50 = bleScaleData_50.calcDecryptPublicResistance(hWeight, r50Kcal);
                            double revert500 = bleScaleData_50.calcDecryptPublicResistance(hWeight, r500Kcal);
                            if (Math.abs(revert50 - hResistance_50) > 0.5 || Math.abs(revert500 - hResistance_500) > 0.5) {
                                SdkLog.log("QNBleApi-qnsdkX-2.26.3", "阻抗不一致");
                                bleState = CheckStatus.DATA_VALIDATION_FAILED;
                            } else {
                                // The stored data is built from hmac values only (model, mac,
                                // weight, resistances, heart rate, time); r50Kcal and r500Kcal
                                // serve only for the check above.
                                QNBleDevice qnBleDevice = new QNBleDevice();
                                qnBleDevice = qnBleDevice.initWithModelAndMac(hModel_id, mac);
                                storeData.setUser(user);
                                storeData.setWeight(hWeight);
                                storeData.setInnerResistance50(hResistance_50);
                                storeData.setInnerResistance500(hResistance_500);
                                storeData.setHeartRate(hHeartRate);
                                storeData.setCategoryCode(hCategoryCode);
                                storeData.setMeasureTime(measureDate);
                                storeData.setUserScaleFlag(hUserScaleFlag);
                                storeData.setBleDevice(qnBleDevice);
                                bleState = CheckStatus.OK;
                                resultCallback.onResult(bleState.getCode(), bleState.getMsg());
                                return storeData.generateScaleData();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception raised while parsing or validating, including JSONException
                    // and ParseException, ends as INVALIDATE_HMAC.
                    e.printStackTrace();
                    bleState = CheckStatus.INVALIDATE_HMAC;
                    SdkLog.log("QNBleApi-qnsdkX-2.26.3", "解析hmac出错");
                }
            } else {
                bleState = CheckStatus.INVALIDATE_HMAC;
                SdkLog.log("QNBleApi-qnsdkX-2.26.3", "hmac 不合法，无法进行解析");
            }
        }
        resultCallback.onResult(bleState.getCode(), bleState.getMsg());
        return null;
    }

    /**
     * 未启用阻抗加密时，请使用此方法生成scaleData
     *
     * @param user        用户信息
     * @param measureTime 上传时间
     * @param weight      测量体重
     * @param r50Kcal     公共电阻1
     * @param r500Kcal    公共电阻2
     * @param heartRate   心率信息
     * @param hmac        服务器返回的称重数据验证码
     * @return 返回处理后获得的体脂数据
     */
    public QNScaleData generateScaleData(QNUser user, String modeId, double weight, int r50Kcal, int r500Kcal, int heartRate, String hmac, Date measureTime) {
        // Refuses to run when resistance encryption is on and returns null without any callback;
        // recalculateScaleData handles that case.
        if (SdkConfig.isResistanceEncrypted()) {
            SdkLog.log("QNBleApi-qnsdkX-2.26.3", "启用阻抗加密时不能使用此方法!");
            return null;
        }
        QNScaleStoreData storeData = new QNScaleStoreData();
        // hmac 校验
        String decode = YLPacker.unpack(hmac);
        // Without an unpacked hmac nothing can be checked, so no data is produced.
        if (decode == null) {
            SdkLog.log("QNBleApi-qnsdkX-2.26.3", "hmac 不合法，无法进行解析");
            return null;
        }

        // Declared outside the try so that mac, hCategoryCode and hUserScaleFlag read from the
        // hmac stay visible after it, where they are stored.
        String hModel_id;
        Double hWeight;
        Object hMeasureObject;
        int hResistance_50;
        int hResistance_500;
        int hHeartRate;
        String mac;
        int hCategoryCode;
        int hUserScaleFlag;

        try {
            JSONObject hmacObj = new JSONObject(decode);
            hModel_id = hmacObj.getString("model_id");
            hWeight = hmacObj.getDouble("weight");
            hMeasureObject = hmacObj.get("measure_time");
            hResistance_50 = hmacObj.getInt("resistance_50");
            hResistance_500 = hmacObj.getInt("resistance_500");
            // heart_rate defaults to 0, so a caller passing heartRate 0 matches an hmac that lacks
            // the key; a missing required key throws JSONException and the catch returns null.
            hHeartRate = hmacObj.optInt("heart_rate");
            mac = "";
            if (hmacObj.has("mac"))
                mac = hmacObj.getString("mac");
            hCategoryCode = 0;
            if (hmacObj.has("category"))
                hCategoryCode = hmacObj.getInt("category");
            hUserScaleFlag = 0;
            if (hmacObj.has("user_scale_flag"))
                hUserScaleFlag = QNUtils.getIntMaybeBoolean(hmacObj, "user_scale_flag");
            // The caller's weight may differ from the hmac weight by at most 0.5; for example,
            // 60.0 against 60.4 passes, while 60.6 returns null.
            double limit = 0.50D;
            if (Math.abs(hWeight - weight) > limit) {
                SdkLog.log("QNBleApi-qnsdkX-2.26.3", "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }
            String tvMeasureTime;
            // The caller's time is rendered in the same form the hmac uses, so the two can be
            // compared as text.
            if (hMeasureObject instanceof String) {
                // 字符串
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // SimpleDateFormat uses the device's default time zone, so the formatted string
                // must equal measure_time as written in that zone.
                tvMeasureTime = sdf.format(measureTime);

            } else {
                // 整型
                long time = measureTime.getTime() / 1000;
                // Integer division drops the milliseconds, e.g. getTime() 1234567 gives "1234", so
                // only whole seconds have to match.
                tvMeasureTime = String.valueOf(time);
            }
            if (!String.valueOf(hMeasureObject).equalsIgnoreCase(tvMeasureTime)) {
                SdkLog.log("QNBleApi-qnsdkX-2.26.3", "上传时间不一致,measureTime=" + tvMeasureTime + ",hMeaureTime=" + hMeasureObject);
                return null;
            }
            // The model must be non-empty and equal modeId exactly, since the device below is
            // built from modeId rather than the hmac model.
            if (TextUtils.isEmpty(hModel_id) || !hModel_id.equals(modeId)) {
                SdkLog.log("QNBleApi-qnsdkX-2.26.3", "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + hModel_id + "modeId： " + modeId);
                return null;
            }

            if (hHeartRate != heartRate) {
                SdkLog.log("QNBleApi-qnsdkX-2.26.3", "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            }
            double tolerance = 0.5;
            // Both operands are ints, so the 0.5 tolerance in effect demands that each resistance
            // equals its hmac value exactly.
            if (Math.abs(r50Kcal - hResistance_50) > tolerance || Math.abs(r500Kcal - hResistance_500) > tolerance) {
                SdkLog.log("QNBleApi-qnsdkX-2.26.3", "阻抗不一致,resistance=" + r50Kcal + ",hResistance_50=" + hResistance_50);
                SdkLog.log("QNBleApi-qnsdkX-2.26.3", "阻抗不一致,secResistance=" + r500Kcal + ",hResistance_500=" + hResistance_500);
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            SdkLog.log("QNBleApi-qnsdkX-2.26.3", "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }
        // Unlike recalculateScaleData, the result uses the caller's model, weight, heart rate and
        // time; only category and user scale flag come from the hmac.
        QNBleDevice qnBleDevice = new QNBleDevice();
        qnBleDevice = qnBleDevice.initWithModelAndMac(modeId, mac);
        storeData.setUser(user);
        storeData.setWeight(weight);
        // Inner resistances are derived from the two readings and rounded half-up. For example,
        // r50Kcal 500 with r500Kcal 450 gives 1350-750 = 600 and 750-450 = 300, while r50Kcal 501
        // gives 598.5 -> 599 and 301.5 -> 302. Going through String.valueOf hands BigDecimal the
        // short decimal form of the double.
        storeData.setInnerResistance50(new BigDecimal(String.valueOf(r500Kcal * 3 - r50Kcal * 1.5)).setScale(0, RoundingMode.HALF_UP).intValue());
        storeData.setInnerResistance500(new BigDecimal(String.valueOf(r50Kcal * 1.5 - r500Kcal)).setScale(0, RoundingMode.HALF_UP).intValue());

        storeData.setHeartRate(heartRate);
        storeData.setCategoryCode(hCategoryCode);
        storeData.setMeasureTime(measureTime);
        storeData.setUserScaleFlag(hUserScaleFlag);
        storeData.setBleDevice(qnBleDevice);
        return storeData.generateScaleData();
    }

    /**
     * 传入用户对象、地区和体重，进行体质推算
     * @param user 用户信息
     * @param weight 测量体重
     * @param measureTime 上传时间
     */
    public QNScaleData physiqueCalculation(QNUser user, int zoneId, double weight, Date measureTime) {
        // Returns null, without a callback, when the loaded configuration does not allow physique
        // estimation.
        if (!SdkConfig.isPhysiqueSupported()) {
            SdkLog.log("QNBleApi-qnsdkX-2.26.3", "当前配置不支持体质推算");
            return null;
        }
        BleUser bleUser1 = user.convertToBleUser(user, false);
        // Only weight and measure time are set on this data; the user supplies height, age, gender
        // and athlete type in the next call.
        BleScaleData fatScaleData = new BleScaleData();
        fatScaleData.setWeight(weight);
        fatScaleData.setMeasureTime(measureTime);

        // 亚洲地区取8，其他地区取1
        int areaCode = zoneId == QNAreaType.AreaTypeAsia.getCode() ? 8 : 1;
        // Area code 8 is used for Asia and 1 for every other zone, together with the static
        // protein adjustment from BleScaleData.
        fatScaleData.initWithSecAthlete(areaCode, bleUser1.getHeight(), bleUser1.calcAge(),
                bleUser1.getGender(),
                bleUser1.getAthleteType(),
                BleScaleData.getAdjustProtein());
        QNScaleData scaleData = new QNScaleData().convertDataWithPhysiqueCalculation(fatScaleData);

        return scaleData;
    }

    /**
     * 获取OTA备份的BleScale
     */
    public BleScale getOtaBackUpBleScale() {
        return mBleScale;
    }

    /**
     * 获取OTA备份的BleUser
     */
    public BleUser getOtaBackUpUser() {
        return mBleUser;
    }

    /**
     * 获取有权限读取的型号
     *
     * @param resultCallback 回调
     * @return 含"update_time_stamp"及内部型号到型号的映射，未初始化时返回null
     */
    public Map<String, String> readAuthDeviceInfoList(QNResultCallback resultCallback) {
        CheckStatus bleState;
        // 未初始化就调用此方法
        if (!isInitApiSuc) {
            // Records the not-initialized status globally as well as reporting it to the caller.
            CUR_STATUS = CheckStatus.ERROR_NOT_INIT_SDK;
            SdkLog.log("QNBleApi-qnsdkX-2.26.3", "readAuthDeviceInfoList 还未初始化就调用了此方法");
            bleState = CUR_STATUS;
            resultCallback.onResult(bleState.getCode(), bleState.getMsg());
            return null;
        } else {
            Map<String, String> resMap = new HashMap<>();
            // The map mixes one metadata entry with the model table: key update_time_stamp holds
            // the config timestamp as text, and every other key is an internal model mapped to its
            // public model.
            resMap.put("update_time_stamp", String.valueOf(SdkConfig.updateTimeStamp));

            // Entries are put in list order, so a repeated internal model keeps the value of its
            // last occurrence.
            for (int i = 0; i < SdkConfig.models.size(); i++) {
                FileData.ModelsBean modelsBean = SdkConfig.models.get(i);
                resMap.put(modelsBean.getInternalModel(), modelsBean.getModel());
            }
            bleState = CheckStatus.OK;
            resultCallback.onResult(bleState.getCode(), bleState.getMsg());
            return resMap;
        }
    }


    /**
     * 初始化SDK
     *
     * @param appId     应用的appId
     * @param mFilePath 初始化的文件地址
     */

    public void initSdk(String appId, String mFilePath, QNResultCallback resultCallback) {
        // 如果回调为null
        if (resultCallback == null) {
            // Without a callback there is no way to report, so the call only logs and leaves
            // CUR_STATUS unchanged.
            SdkLog.log("QNBleApi-qnsdkX-2.26.3", "initSdk--callback为null");
            return;
        }
        // 如果初始化各个参数为null
        if (appId == null) {
            SdkLog.log("QNBleApi-qnsdkX-2.26.3", "initSdk--appId为null");
            CUR_STATUS = CheckStatus.ERROR_INVALIDATE_APP_ID;
            resultCallback.onResult(CUR_STATUS.getCode(), CUR_STATUS.getMsg());
            return;
        }
        if (mFilePath == null) {
            SdkLog.log("QNBleApi-qnsdkX-2.26.3", "initSdk--firstDataFile为null");
            CUR_STATUS = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(CUR_STATUS.getCode(), CUR_STATUS.getMsg());
            return;
        }
        // 检查手机设备是否支持蓝牙
        if (!BleUtils.isSupportBLE(mContext)) {
            CUR_STATUS = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            resultCallback.onResult(CUR_STATUS.getCode(), CUR_STATUS.getMsg());
            SdkLog.log("QNBleApi-qnsdkX-2.26.3", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        // 初始化参数都设好
        this.mAppId = appId;
        // The app id is also written to BleScanManager's static field before the file has been
        // read.
        BleScanManager.NOW_APP_ID = mAppId;
        // 异步读取初始化文件
        try {
            // The listener must be stored before execute, because doInBackground reads it from the
            // instance and skips loading when it is null.
            mCommonListener = resultCallback;
            // Loading runs asynchronously, so this method returns before the outcome is known; the
            // callback is passed on to initSdkFromFile by the task.
            new InitTask(this).execute(new String[]{mFilePath});
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.log("QNBleApi-qnsdkX-2.26.3", "读取文件数据异常：" + e);
            CUR_STATUS = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(CUR_STATUS.getCode(), CUR_STATUS.getMsg());
        }
        // Receivers are registered right after the task starts, whether or not loading later
        // succeeds, and also after the catch branch reports a failure.
        registerBleReceivers();
    }

    /**
     * 异步从文件加载初始化数据
     */
    private static class InitTask extends ApiAsyncTask<String, Integer, Void, QNBleApi> {

        /**
         * The base class keeps the QNBleApi and passes it back into each callback below.
         */
        public InitTask(QNBleApi bleApi) {
            super(bleApi);
        }

        @Override
        protected void onPreExecute(QNBleApi bleApi) {
        }

        @Override
        protected Void doInBackground(QNBleApi bleApi, String... params) {
            String basePath = params[0];
            // With an empty path or a listener that is already cleared, only a log is written and
            // the caller's callback is not invoked.
            if (!TextUtils.isEmpty(basePath) && bleApi.mCommonListener != null) {
                // The false argument is fixed here; the content-based initSdk overload is not used
                // on this path.
                bleApi.initSdkFromFile(params[0], false, bleApi.mCommonListener);
            } else {
                SdkLog.log("QNAsyncTask", "doInBackground中数据异常:" + basePath);
            }
            return null;
        }

        @Override
        protected void onPostExecute(QNBleApi bleApi, Void result) {
            // Dropping the listener after the background work ends stops the instance from keeping
            // the caller's callback.
            bleApi.mCommonListener = null;
        }

    }

    /**
     * 使用文件内容初始化SDK
     *
     * @param appId       应用的appId
     * @param fileContent 加密的初始化文件内容
     */
    public void initSdk(String appId, String fileContent, boolean isAssetsFile, QNResultCallback resultCallback) {
        // 如果传参为null
        if (resultCallback == null) {
            SdkLog.log("QNBleApi-qnsdkX-2.26.3", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            SdkLog.log("QNBleApi-qnsdkX-2.26.3", "initSdk--appId为null");
            CUR_STATUS = CheckStatus.ERROR_INVALIDATE_APP_ID;
            resultCallback.onResult(CUR_STATUS.getCode(), CUR_STATUS.getMsg());
            return;
        }
        // Unlike the path variant, empty content is rejected as well as null.
        if (TextUtils.isEmpty(fileContent)) {
            SdkLog.log("QNBleApi-qnsdkX-2.26.3", "initSdk--fileContent为null");
            CUR_STATUS = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(CUR_STATUS.getCode(), CUR_STATUS.getMsg());
            return;
        }

        // 检查手机设备是否支持蓝牙
        if (!BleUtils.isSupportBLE(mContext)) {
            CUR_STATUS = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            resultCallback.onResult(CUR_STATUS.getCode(), CUR_STATUS.getMsg());
            SdkLog.log("QNBleApi-qnsdkX-2.26.3", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        // 初始化参数都设好
        this.mAppId = appId;
        this.mCommonListener = resultCallback;
        String encodeFileData = fileContent;
        // Newlines are removed and surrounding whitespace trimmed, so content pasted with line
        // breaks can still be unpacked.
        encodeFileData = encodeFileData.replaceAll("\\n","").trim();
        // Unpacking and parsing run on the calling thread, so this overload finishes its checks
        // before returning.
        String decodeFileData = YLPacker.unpack(encodeFileData);
        SdkLog.log("QNBleApi-qnsdkX-2.26.3", "decodeFileData：" + decodeFileData);
        FileData fileData = FileDataParser.parse(decodeFileData);
        // A null parse result means the content did not yield a usable config.
        if (fileData == null) {
            SdkLog.log("QNBleApi-qnsdkX-2.26.3", "decodeFileData--解析出来的数据异常：" + decodeFileData);
            CUR_STATUS = CheckStatus.ERROR_INIT_FILE;
            resultCallback.onResult(CUR_STATUS.getCode(), CUR_STATUS.getMsg());
            return;
        }

        // The config's app id must match the caller's, ignoring case.
        if (!mAppId.equalsIgnoreCase(fileData.getAppId())) {
            CUR_STATUS = CheckStatus.ERROR_INVALIDATE_APP_ID;
            SdkLog.log("QNBleApi-qnsdkX-2.26.3", "decodeFileData--APPID异常：" + fileData.getAppId());
            resultCallback.onResult(CUR_STATUS.getCode(), CUR_STATUS.getMsg());
            return;
        }
        // An empty package list skips this check; otherwise the app's package name must appear
        // somewhere in that text.
        if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && !fileData.getPackageNameArray().contains(mContext.getPackageName())) {
            CUR_STATUS = CheckStatus.ERROR_PACKAGE_NAME;
            SdkLog.log("QNBleApi-qnsdkX-2.26.3", "decodeFileData--包名异常：");
            resultCallback.onResult(CUR_STATUS.getCode(), CUR_STATUS.getMsg());
            return;

        }

        // Config is applied only after every check passes, then finishInit receives the callback;
        // receivers are registered last and on no early-return path.
        SdkConfig.applyFileData(fileData);
        finishInit(resultCallback);
        registerBleReceivers();
    }

    /**
     * 使用文件URI初始化SDK
     *
     * @param appId        应用的appId
     * @param uri313Or3114 初始化文件的URI
     */
    public void initSdk(final String appId, final URI uri313Or3114, QNResultCallback resultCallback) {
        if (resultCallback == null) {
            SdkLog.log("QNBleApi-qnsdkX-2.26.3", "initSdk--callback为null");
            return;
        }
        // 如果初始化各个参数为null
        if (appId == null) {
            SdkLog.log("QNBleApi-qnsdkX-2.26.3", "initSdk--appId为null");
            CUR_STATUS = CheckStatus.ERROR_INVALIDATE_APP_ID;
            resultCallback.onResult(CUR_STATUS.getCode(), CUR_STATUS.getMsg());
            return;
        }
        if (uri313Or3114 == null) {
            SdkLog.log("QNBleApi-qnsdkX-2.26.3", "initSdk--uri为null");
            CUR_STATUS = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(CUR_STATUS.getCode(), CUR_STATUS.getMsg());
            return;
        }
        // 检查手机设备是否支持蓝牙
        if (!BleUtils.isSupportBLE(mContext)) {
            CUR_STATUS = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            resultCallback.onResult(CUR_STATUS.getCode(), CUR_STATUS.getMsg());
            SdkLog.log("QNBleApi-qnsdkX-2.26.3", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        // 初始化参数都设好
        this.mAppId = appId;
        // 异步读取初始化文件
        try {
            // java.io.File(URI) throws IllegalArgumentException for a URI that is not an absolute
            // file URI, which the catch reports as ERROR_ILLEGAL_ARGUMENT.
            String mFilePath = new File(uri313Or3114).getAbsolutePath();
            mCommonListener = resultCallback;
            new InitTask(this).execute(new String[]{mFilePath});
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.log("QNBleApi-qnsdkX-2.26.3", "uri异常：" + e);
            CUR_STATUS = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(CUR_STATUS.getCode(), CUR_STATUS.getMsg());
        }
        // As in the path variant, registration happens even when the URI was rejected in the
        // catch.
        registerBleReceivers();
    }
}
