package com.example.WriteLogLib.Model;

/**
 * m_date may be null when the server request or parse fails.
 */
public interface LoadDataListener {
    /**
     * 加载完成才能使用
     * @param Name  方法名
     * @param Params    方法参数
     * @param m_date    封装好的
     * @param isRefresh 为true时是服务器返回的数据，为false时是本地缓存数据
     */
    void loadComplete(String Name,String Params,M_Date m_date,boolean isRefresh);
}
