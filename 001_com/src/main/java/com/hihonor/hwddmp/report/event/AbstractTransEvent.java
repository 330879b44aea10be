/*
 * Base for transfer statistics events: subclasses average samples into DelayEventBean buckets with
 * getAvg, build one lazily created HiEventExProxy in toHiEvent, and report() hands the object to
 * HiView before clearing the buckets with reset.
 */
package com.hihonor.hwddmp.report.event;

import com.hihonor.hwddmp.ddmpdfx.HiEventExProxy;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.report.DelayEventBean;
import com.hihonor.hwddmp.report.TransEventRecorder;

/**
 * 抽象基类
 **/
public abstract class AbstractTransEvent implements HiEventExProxy.ReportableProxy {
    /**
     * HiEvent缓存
     */
    private HiEventExProxy mEvent = null;

    /**
     * 累加求平均值
     *
     * @param bean  时延
     * @param delay 新的时延
     */
    protected void getAvg(DelayEventBean bean, int delay) {
        // 增量方式计算滑动平均值
        bean.delay += (delay - bean.delay) / (bean.times + 1.0);
        bean.times++;
    }

    /**
     * 增加类型时延
     *
     * @param delay 时延
     * @param type  类型
     */
    public abstract void addDelay(int delay, int type);

    /**
     * 增加时延
     *
     * @param recorder 传输记录
     */
    public abstract void addDelay(TransEventRecorder recorder);

    /**
     * 参数重置
     */
    protected abstract void reset();

    /**
     * 获取上报事件，首次调用时创建
     */
    protected HiEventExProxy getHiEventBean(ReportEvent.ReportType eventName) {
        // The proxy is built from the first eventName only; later calls return it unchanged, and
        // reset() leaves it in place.
        if (mEvent == null) {
            mEvent = new HiEventExProxy(eventName.getDfxCode());
        }
        return mEvent;
    }

    /**
     * HiView上报
     */
    public void report() {
        HiEventExProxy.reportHiView(this);
        // Clearing after reporting makes the next report cover only samples added since this one.
        reset();
    }
}
