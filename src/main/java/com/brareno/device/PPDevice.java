package com.brareno.device;

import android.content.Context;

import com.brareno.device.internal.PPDeviceImpl;

public interface PPDevice {

    class Factory {
        private volatile static PPDevice instance = null;

        public static PPDevice getInstance() {
            if (instance == null) {
                synchronized (PPDevice.class) {
                    if (instance == null)
                        instance = new PPDeviceImpl();
                }
            }

            return instance;
        }
    }

    /**
     * My Device 의 udid를 요청한다.
     * 단말기 고유의 정보를 이용하여 생성된다.
     *
     * @return MyDevice 의 UDID
     */
    public String getUdid();

    /**
     * device 상에서 제공하는 정보를 전달한다.
     * "udid" : UDID
     * "phone" : Phone Number
     */
    public String getInfoFromDevice(String itemKey);

    /**
     * 디바이스에서 SMS 모듈 사용 가능 여부 확인
     */
    public boolean checkSmsEnable(Context ctx);
}
