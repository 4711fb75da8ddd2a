/*
 * Keeps one event list per order id in a static map and creates the list on first request.
 * getTrackEventBean creates an empty event, appends it and returns it so the caller fills it in
 * place. getTrackEventBeansList hands back a snapshot of the list.
 */
package com.belleria.faceu.sdk.common.inf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 每个订单一份埋点列表及其业务码。getTrackEventBean 新建一条事件并加入列表。
 */
public class TrackEventList {

    private static final Map<String, TrackEventList> sInstances = new HashMap<>();

    private String mServiceCode;
    private final List<TrackEventBean> mTrackEventBeansList = new ArrayList<>();

    public static synchronized TrackEventList getInstance(String orderId) {
        TrackEventList instance = sInstances.get(orderId);
        if (instance == null) {
            instance = new TrackEventList();
            sInstances.put(orderId, instance);
        }
        return instance;
    }

    public String getServiceCode() {
        return mServiceCode;
    }

    public void setServiceCode(String serviceCode) {
        mServiceCode = serviceCode;
    }

    public synchronized TrackEventBean getTrackEventBean() {
        TrackEventBean bean = new TrackEventBean();
        mTrackEventBeansList.add(bean);
        return bean;
    }

    public synchronized List<TrackEventBean> getTrackEventBeansList() {
        // The copy is taken under the lock, so a caller can iterate it while other threads add
        // events; the beans in it are the same shared objects, not copies.
        return new ArrayList<>(mTrackEventBeansList);
    }
}
