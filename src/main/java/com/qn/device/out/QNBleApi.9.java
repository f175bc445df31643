/*
 * Exposes scale SDK operations that report their outcome through a CheckStatus code and message
 * passed to a QNResultCallback. Switching users matches a body-composition algorithm from the
 * user's shape and goal, then lets the device and user settings override it before handing the
 * user to the VA manager service. Identify-weight updates are routed to one of three scale
 * services depending on the connected device's kind. A background task loads SDK settings from a
 * file path and consumes the shared pendingCallback, which must be set before the task runs.
 */
package com.qn.device.out;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import com.qingniu.scale.measure.ble.va.ScaleVAManagerService;
import com.qingniu.scale.model.BleUser;
import com.qingniu.scale.wsp.ble.ScaleNewWspService;
import com.qingniu.scale.wsp.ble.ScaleWspBleService;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNResultCallback;
import java.lang.ref.WeakReference;

import nit.AlgorithmHelper;
import nit.ApiAsyncTask;
import nit.BleApiHelper;
import nit.QNLogger;
import nit.SdkConfig;

public class QNBleApi implements QNUnit {

    private final BleApiHelper helper;
    private final Context context;
    private QNUser currentUser;
    private QNBleDevice bleDevice;
    private QNBleKitchenDevice kitchenDevice;
    private QNResultCallback pendingCallback;

    /**
     * Starts as ERROR_NOT_INIT_SDK and is shared by all instances; a failed algorithm match in
     * switchUserScaleUser overwrites it with ERROR_USER_SHAPE_GOAL_TYPE.
     */
    static CheckStatus initStatus = CheckStatus.ERROR_NOT_INIT_SDK;


    private static class InstanceHolder {

        private static QNBleApi instance;

        /**
         * Creates the instance only when none exists, so a later call with another context keeps
         * the first instance and its context.
         */
        private static void createInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }

    }

    /**
     * 切换user用户
     *
     * @param qnUser 要更新的用户信息
     * @param cb     切换回调结果
     */
    public void switchUserScaleUser(QNUser qnUser, QNResultCallback cb) {
        CheckStatus status;

        if (bleDevice != null) {
            // The device's user-scale flag is passed along so the BleUser matches how this device
            // manages users.
            BleUser bleUser = qnUser.toBleUser(qnUser, bleDevice.isUserScale());
            int algorithm = AlgorithmHelper.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
            // A result of -1 means no algorithm fits the shape and goal pair; the callback gets
            // the error and nothing is sent to the scale.
            if (algorithm == -1) {
                cb.onResult((initStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE).getCode(), initStatus.getMsg());
                QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectUserScaleDevice--匹配算法失败:" + initStatus.getMsg());
                return;
            } else {
                // Overrides apply in order, and the last match wins. For example, a matched 10
                // with device default 3 and no valid selfhood gives 3; a valid selfhood replaces
                // that; a device default of 1 forces 1 over both.
                if (algorithm == 0 || algorithm == 10) {
                    algorithm = bleDevice.getDefaultAlgorithm();
                }
                if (qnUser.isSelfhoodValid()) {
                    algorithm = qnUser.getSelfhood();
                }
                if (bleDevice.getDefaultAlgorithm() == 1) {
                    algorithm = 1;
                }
                QNLogger.info("QNBleApi-qnsdkX-2.26.3", "切换到用户 " + qnUser);
                QNLogger.info("QNBleApi-qnsdkX-2.26.3", "fmf: " + SdkConfig.fmf);
                QNLogger.info("QNBleApi-qnsdkX-2.26.3", "switchUserScaleUser--秤类型:" + bleDevice.getDeviceType());
                QNLogger.info("QNBleApi-qnsdkX-2.26.3", "switchUserScaleUser--DecoderDeviceType:" + bleDevice.getDecoderDeviceType());
                // The athlete type feeds the conversion, so the stored algorithm can differ from
                // the logged selection.
                bleUser.setAlgorithm(AlgorithmHelper.convertAlgorithm(bleUser.getAthleteType(), algorithm));
                QNLogger.info("QNBleApi-qnsdkX-2.26.3", "switchUserScaleUser--使用算法:" + algorithm + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());
                // 支持八电极的秤固定使用算法 7
                if (bleDevice.isSupportEightElectrodes()) {
                    bleUser.setAlgorithm(7);
                }
                // A false return from switchUser is reported as ERROR_DEVICE_TYPE, the same code
                // used when no device is set.
                if (ScaleVAManagerService.getInstance(context).switchUser(bleUser)) {
                    status = CheckStatus.OK;
                } else {
                    status = CheckStatus.ERROR_DEVICE_TYPE;
                }
            }
        } else {
            status = CheckStatus.ERROR_DEVICE_TYPE;
        }
        cb.onResult(status.getCode(), status.getMsg());
    }

    /**
     * 更新用户身份识别时使用的体重数据
     *
     * @param weight 更新用户id的体重
     * @param cb     成功回调
     */
    public void updateUserScaleIdentifyWeight(double weight, QNResultCallback cb) {
        // Both a current user and a device are required; if either is missing, the callback
        // receives ERROR_DEVICE_TYPE.
        boolean status = currentUser != null && bleDevice != null;
        if (status) {
            boolean identified = false;
            // Device kinds are checked as VA, then old WSP, then new WSP; a device matching none
            // leaves identified false and reports ERROR_DEVICE_TYPE.
            if (bleDevice.isVaScale()) {
                identified = ScaleVAManagerService.getInstance(context).identifyWeight(weight);
            } else if (bleDevice.isOldWspScale()) {
                identified = ScaleWspBleService.identifyWeight(context, weight);
            } else if (bleDevice.isNewWspScale()) {
                identified = ScaleNewWspService.identifyWeight(context, weight);
            }
            status = identified;
        }
        CheckStatus result = CheckStatus.OK;
        if (!status) {
            result = CheckStatus.ERROR_DEVICE_TYPE;
        }
        cb.onResult(result.getCode(), result.getMsg());
    }


    /**
     * Runs initSdkFromFile off the caller's thread using the pendingCallback of the referenced
     * instance. It clears that callback after finishing, so each run needs a freshly set callback.
     */
    private static class FileDecodeTask extends ApiAsyncTask<String, Integer, Void, QNBleApi> {

        public FileDecodeTask(QNBleApi ref) {
            super(ref);
        }

        @Override
        protected void onPreExecute(QNBleApi ref) {

        }

        @Override
        protected Void doInBackground(QNBleApi ref, String... params) {
            String path = params[0];
            // 检查参数的合法性
            if (!TextUtils.isEmpty(path) && ref.pendingCallback != null) {
                ref.initSdkFromFile(params[0], false, ref.pendingCallback);
            } else {
                QNLogger.error("QNAsyncTask", "doInBackground中数据异常:" + path);
            }
            return null;
        }

        @Override
        protected void onPostExecute(QNBleApi ref, Void result) {
            ref.pendingCallback = null;

        }
    }

    private static class ContextHandler extends Handler {

        /**
         * Holding the context weakly keeps this handler from keeping the context alive.
         */
        private final WeakReference<Context> contextRef;

        public ContextHandler(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextRef.get();
        }
    }

}
